/*
 * Runs the puzzle screen: it loads a level from ParseLevel into GameView, reacts to the view's
 * victory and move-count callbacks, and handles the Undo, Reset and Home buttons. Level progress
 * and the last played level go through the Settings singleton, sounds through the Music singleton,
 * and score reporting through GameCenterManager, which gets this activity's lifecycle calls passed
 * on to it. Banner and interstitial ads appear only while Settings reports advertising enabled.
 * Interstitials are offered after each level start, undo and reset, but a shared static timer
 * spaces them out.
 */
package com.melleria.manic.squares;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melleria.manic.R;
import com.melleria.manic.dialogs.FinishLevels;
import com.melleria.manic.gamecenter.GameCenterManager;
import com.melleria.manic.purchase.PurchaseManager;
import com.melleria.manic.squares.ObjectViews.BackGroundGrid;

public class MainActivity extends Activity implements OnClickListener, GameView.Listener {

    private static final String TAG = MainActivity.class.getName();
    /**
     * Static, so the interstitial spacing holds across activity instances; because it starts at
     * class load, no interstitial appears within the first delay window.
     */
    private static long mLastTimeAdShown = System.currentTimeMillis();
    /**
     * Gap in milliseconds needed between interstitial attempts; requestShowInterstitial raises it
     * by 60000 after each attempt, up to 240000.
     */
    private static long mDelayBetweenInterstitial = 60000;
    private GameView mGameView;
    /**
     * Passed to GameView.resetGame by the first startLevel call and then cleared, so every later
     * level starts with false.
     */
    private boolean isRecreatedActivity;
    private AdView mAdView;
    private InterstitialAd mAdmobInterstitial;
    private TextView mLevelNumber;
    private int mCurrentLevelNumber;
    private GameCenterManager mGameCenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features and fullscreen flags are set before super.onCreate and setContentView,
        // because window features must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Loaded before initViews, because initViews starts a level, and starting a level may try
        // to show this interstitial.
        loadAdmobInterstitial();

        Log.v(TAG, "onCreate savedInstance=" + (savedInstanceState == null));
        // A non-null bundle means the system recreated this activity from saved state.
        isRecreatedActivity = savedInstanceState != null;

        initViews();

        // Created here so onStart, onStop and onActivityResult can pass calls to it; those methods
        // do not check it for null.
        mGameCenter = new GameCenterManager(this);
        mGameCenter.onCreate();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Bound here and unbound in onDestroy, so the purchase service stays bound for the whole
        // life of the activity.
        PurchaseManager.instance().bindService(this);

        sendGoogleAnalyticsScreenView(R.string.gamePlayScreenPath);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGameCenter.onStart(this);
    }

    @Override
    protected void onStop() {
        mGameCenter.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        Music.instance().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        Music.instance().onResume();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        Music.instance().release();
        PurchaseManager.instance().unbindService(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Both managers see every result. A purchase flow may have turned ads off, so the banner
        // is hidden if Settings now reports them disabled.
        mGameCenter.onActivityResult(requestCode, resultCode, data);
        PurchaseManager.instance().onActivityResult(this,requestCode,resultCode,data);
        if (!Settings.getInstance().isAdvertiseEnabled(this)) {
            removeAdsBanner();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.Undo:
                undo();
                break;
            case R.id.btHome:
                showGridLevel();
                break;
            case R.id.Reset:
                reset();
                break;
            default:
                break;
        }
    }

    private void undo() {
        Music.instance().playSound(MainActivity.this, Music.SoundPack.BUTTON);
        mGameView.undo();
        requestShowInterstitial();
    }

    private void reset() {
        Music.instance().playSound(MainActivity.this, Music.SoundPack.BUTTON);
        // Re-parses the current level's asset and passes false for the recreated flag.
        mGameView.resetGame(new ParseLevel(MainActivity.this).getGameForLevel(mCurrentLevelNumber), false);
        requestShowInterstitial();
    }

    private void showGridLevel() {
        Music.instance().playSound(MainActivity.this, Music.SoundPack.BUTTON);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_to_top, R.anim.slide_to_bottom, R.anim.slide_to_top, R.anim.slide_to_bottom);
        // Both animation pairs cover entering and popping, and addToBackStack lets Back remove the
        // grid again.
        ft.addToBackStack(null);
        GridFragment f = GridFragment.newInstance(mCurrentLevelNumber);
        // The grid fragment is added only if none with its tag is attached, so repeated Home taps
        // do not stack copies.
        Fragment fr = getFragmentManager().findFragmentByTag(GridFragment.TAG);
        if (fr == null) {
            ft.add(android.R.id.content, f, GridFragment.TAG).commit();
        }
    }

    private void initViews() {
        findViewById(R.id.Undo).setOnClickListener(this);
        findViewById(R.id.Reset).setOnClickListener(this);
        findViewById(R.id.btHome).setOnClickListener(this);

        mGameView = (GameView) findViewById(R.id.gameView);
        mGameView.setListener(this);
        mGameView.setBackgroundGrid((BackGroundGrid) findViewById(R.id.background_grid));

        // The banner is requested only when ads are enabled, and onAdLoaded makes it visible once
        // an ad arrives; otherwise mAdView stays null and the null checks in the lifecycle methods
        // skip it.
        if (Settings.getInstance().isAdvertiseEnabled(MainActivity.this)) {
            mAdView = (AdView) this.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            removeAdsBanner();
        }

        mLevelNumber = (TextView) findViewById(R.id.levelNumber);
        mLevelNumber.setTypeface(Settings.getInstance().getRalewayThinTypeface(this));

        startLevel(Settings.getInstance().getLastPlayedLevel(this));
    }

    /**
     * Parses the level asset into a Game and hands it to GameView. It then saves the level as last
     * played so the next launch resumes here, offers an interstitial, and fills the label through
     * the level_number format string.
     */
    public void startLevel(int levelNumber) {
        mCurrentLevelNumber = levelNumber;
        mGameView.resetGame(new ParseLevel(MainActivity.this).getGameForLevel(mCurrentLevelNumber), isRecreatedActivity);
        isRecreatedActivity = false;
        Settings.getInstance().setLastPlayedLevel(levelNumber, MainActivity.this);
        requestShowInterstitial();
        mLevelNumber.setText(getString(R.string.level_number, mCurrentLevelNumber));
    }

    public void startNextLevel() {
        int nextLevelNumber = mCurrentLevelNumber + 1;
        // Levels run from 1 to Settings.COUNT_LEVELS. With 56 levels, winning level 56 gives 57,
        // which shows the finish dialog instead of starting a level.
        if (nextLevelNumber <= Settings.COUNT_LEVELS) {
            startLevel(nextLevelNumber);
        } else {
            showNoMoreLevels();
        }
    }

    private void showNoMoreLevels() {
        FinishLevels dialog = new FinishLevels();
        dialog.setStyle(DialogFragment.STYLE_NORMAL,
                android.R.style.Theme_Holo_Light_Dialog);
        dialog.show(getFragmentManager(), FinishLevels.TAG);
    }

    @Override
    public void onGameVictory(int movesCount) {
        // Marking the level solved also opens the next level before startNextLevel moves on. The
        // rate-us check then reads the updated states, so solving level 5 can trigger it.
        Settings.getInstance().changeLevelState(mCurrentLevelNumber, Settings.StateLevel.SOLVED, this);
        mGameCenter.onLevelCompleted(mCurrentLevelNumber, movesCount);
        startNextLevel();
        Settings.getInstance().requestShowRateUsDialog(MainActivity.this);
    }

    @Override
    public void onGameMovesCountChanged(int movesCount) {
        // Undo and Reset are enabled once at least one move has been made; a count of 0 disables
        // both.
        findViewById(R.id.Undo).setEnabled(movesCount > 0);
        findViewById(R.id.Reset).setEnabled(movesCount > 0);
    }

    public void share() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                getString(R.string.share_text));
        // The shared text is the store web URL followed by this package name.
        sendIntent
                .putExtra(
                        Intent.EXTRA_TEXT,
                        Settings.URL_WEB_APP + getPackageName());
        startActivity(Intent
                .createChooser(sendIntent, getString(R.string.app_name)));
    }

    public void removeAdsBanner() {
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
    }

    private void requestShowInterstitial() {
        if (Settings.getInstance().isAdvertiseEnabled(this) && mAdmobInterstitial != null) {
            try {
                // Worked example: the first attempt passes once 60000 ms have gone by, then the
                // gap grows to 120000, 180000 and 240000, where it stays. The timestamp and the
                // gap advance even when no ad is loaded, so the next attempt waits a full window.
                long delta = System.currentTimeMillis() - mLastTimeAdShown;
                if (delta >= mDelayBetweenInterstitial) {
                    mDelayBetweenInterstitial = Math.min(mDelayBetweenInterstitial + 60000, 240000);
                    mLastTimeAdShown = System.currentTimeMillis();
                    if (mAdmobInterstitial.isLoaded()) {
                        mAdmobInterstitial.show();
                        // An InterstitialAd object is shown only once, so a fresh one is created
                        // and loaded for the next window.
                        loadAdmobInterstitial();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void showAchievementsBoard() {
        if (null != mGameCenter) {
            mGameCenter.showAchievementsBoard();
        }
    }

    public void showLeaderBoard() {
        if (null != mGameCenter) {
            mGameCenter.showLeaderBoard();
        }
    }

    /**
     * Reports a screen view to the app tracker, with the screen name taken from the given string
     * resource.
     */
    public void sendGoogleAnalyticsScreenView(int screenPathId) {
        Tracker t = ((SquaresApp) getApplication()).getTracker(SquaresApp.TrackerName.APP_TRACKER);

        t.setScreenName(getString(screenPathId));

        t.send(new HitBuilders.AppViewBuilder().build());
    }

    private void loadAdmobInterstitial() {
        // Each call replaces the field with a new ad object and starts loading it; isLoaded stays
        // false until that load completes.
        mAdmobInterstitial = new InterstitialAd(this);
        mAdmobInterstitial.setAdUnitId(getString(R.string.admob_id_interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdmobInterstitial.loadAd(adRequest);
    }
}
