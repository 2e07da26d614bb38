/*
 * Shows the level-selection grid and the menu buttons around it. onCreateView reads the current
 * level number from the arguments, loads the level list from Settings, and hands it to
 * LevelAdapter, which shows closed levels as a disabled cross and highlights the current level.
 * Picking an open level asks MainActivity to start it and pops this fragment from the back stack.
 * The remaining buttons go back, open the achievements or leaderboard, open the store page, start
 * the no-ads purchase or toggle sound.
 */
package com.melleria.manic.squares;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melleria.manic.R;
import com.melleria.manic.purchase.PurchaseManager;

import java.util.ArrayList;

public class GridFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{

    /**
     * The level number goes into a field and into the arguments, which outlive a recreation. It is
     * used only to highlight the matching cell.
     */
    public static GridFragment newInstance(int levelNumber){
        GridFragment f = new GridFragment();

        f.mCurrentLevelNumber = levelNumber;
        Bundle args = new Bundle();
        args.putInt(LEVEL_NUMBER_KEY, levelNumber);
        f.setArguments(args);

        return f;
    }

    private static final String LEVEL_NUMBER_KEY = "levelNumber";

    private int mCurrentLevelNumber;
    private ArrayList<Settings.Level> mLevels;
    public static final String CROSS = "X";

    public static final String TAG = GridFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, " onCreateView");

        // Read from the arguments rather than the field, because only the arguments survive when
        // the fragment is recreated.
        mCurrentLevelNumber = getArguments().getInt(LEVEL_NUMBER_KEY);
        View view = inflater.inflate(R.layout.grid_view, container, false);

        GridView gridView = (GridView)view.findViewById(R.id.GridLevel);

        mLevels = Settings.getInstance().createLevelsList(getActivity());

        gridView.setAdapter(new LevelAdapter());
        gridView.setOnItemClickListener(this);

        View button = view.findViewById(R.id.backButton);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.achieveButton);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.leaderboardButton);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.rateButton);
        button.setOnClickListener(this);

        View vbt = view.findViewById(R.id.noAdsButton);

        // When ads are disabled the no-ads button is hidden and gets no click listener.
        if(!Settings.getInstance().isAdvertiseEnabled(getActivity())) {
            vbt.setVisibility(View.GONE);
        }
        else{
            view.findViewById(R.id.noAdsButton).setOnClickListener(this);
        }

        button = view.findViewById(R.id.volumeButton);
        button.setOnClickListener(this);
        ((ImageView)button).setImageResource( Settings.getInstance().isVolumeEnabled(view.getContext()) ? R.drawable.volume_on_button_selector : R.drawable.volume_off_button_selector);


        ((MainActivity)getActivity()).sendGoogleAnalyticsScreenView(R.string.levelsGridScreenPath);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // Closed levels are ignored here as well as disabled in getView.
        Settings.Level level = (Settings.Level)adapterView.getAdapter().getItem(pos);

        if(level != null && level.state != Settings.StateLevel.CLOSED){
            Music.instance().playSound(getActivity(), Music.SoundPack.BUTTON);
            ((MainActivity)getActivity()).startLevel(pos+1);
            getActivity().getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.backButton :{
                buttonSound();
                getActivity().getFragmentManager().popBackStack();
                break;
            }

            case R.id.leaderboardButton : {
                showLeaderBoard();
                break;
            }

            case R.id.achieveButton : {
                showAchieves();
                break;
            }

            case R.id.rateButton : {
                buttonSound();
                Settings.openGooglePlayApp(getActivity().getPackageName(), getActivity());
                // Records the rating request after the store page has been opened.
                Settings.getInstance().setRateUs(getActivity());
                break;
            }

            case R.id.noAdsButton:{
                noAds();
                break;
            }

            case R.id.volumeButton:{
                volumeOnOff();
                break;
            }
        }
    }

    private void noAds(){
        buttonSound();
        PurchaseManager.instance().purchaseItem(getActivity());
    }

    private void volumeOnOff(){

        // Needs the inflated view to update the button image, so nothing happens before
        // onCreateView or after the view is gone.
        if(getView() != null){

            Context ctx = getActivity();
            buttonSound();

            boolean isEnable = Settings.getInstance().isVolumeEnabled(ctx);

            // The new state is the inverse of the stored one, and the icon is updated to match it.
            Settings.getInstance().setVolumeState(ctx, !isEnable);
            ImageView volumeBt = (ImageView)getView().findViewById(R.id.volumeButton);
            volumeBt.setImageResource( !isEnable ? R.drawable.volume_on_button_selector : R.drawable.volume_off_button_selector);

            // When sound has just been switched on, the button sound plays a second time, after
            // the new state has been saved.
            if(!isEnable){
                buttonSound();
            }
        }
    }

    private void showAchieves(){
        buttonSound();
        ((MainActivity)getActivity()).showAchievementsBoard();
    }
    private void showLeaderBoard(){
        buttonSound();
        ((MainActivity)getActivity()).showLeaderBoard();
    }

    private void buttonSound(){
        Music.instance().playSound(getActivity(), Music.SoundPack.BUTTON);
    }
    /**
     * Reads the fragment's mLevels, so it must only be used once onCreateView has loaded that
     * list.
     */
    class LevelAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return mLevels.size();
        }

        @Override
        public Object getItem(int i) {
            return mLevels.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // inflate the item layout only when no view is recycled
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item, viewGroup, false);
            }

            Settings.Level level = (Settings.Level)getItem(i);

            TextView levelTxt = (TextView)view.findViewById(R.id.levelNumber);
            levelTxt.setTypeface(Settings.getInstance().getRalewayThinTypeface(viewGroup.getContext()));

            String levelText = level.state == Settings.StateLevel.CLOSED ? CROSS : String.valueOf(level.number);
            levelTxt.setText(levelText);

            // Disabling a closed level's cell keeps its selector from reacting to presses.
            view.setEnabled(level.state != Settings.StateLevel.CLOSED);
            // The background must be set in both cases, because a recycled view may still carry
            // the highlighted background.
            view.setBackgroundResource(level.number == mCurrentLevelNumber ? R.drawable.grid_item_back_selector_selected : R.drawable.grid_item_back_selector);
            return view;
        }
    }
}
