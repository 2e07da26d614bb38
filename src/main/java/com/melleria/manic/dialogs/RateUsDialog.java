/*
 * Shows a title-less rating prompt with yes and no buttons; choosing yes opens the app's store
 * page, records the rating in Settings and, when the ads variant was selected, also turns
 * advertising off and removes the banner from the hosting MainActivity.
 */
package com.melleria.manic.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.melleria.manic.R;
import com.melleria.manic.squares.MainActivity;
import com.melleria.manic.squares.Settings;

public class RateUsDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = RateUsDialog.class.getName();

    private TextView mMessageText;

    /**
     * Set only through setAdsMessage, and it must be set before the view is created, since
     * onCreateView reads it once to swap in the no-ads message text.
     */
    private boolean isAdsMessage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View v = inflater.inflate(R.layout.dialog_rate, null);
        v.findViewById(R.id.YesBt).setOnClickListener(this);
        v.findViewById(R.id.NoBt).setOnClickListener(this);

        if (isAdsMessage) {
            mMessageText = (TextView) v.findViewById(R.id.MessageDialog);
            mMessageText.setText(getResources().getString(R.string.rate_message_no_ads));
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.NoBt:
                dismiss();
                break;
            case R.id.YesBt:
                rate();
                break;
        }
    }

    private void rate() {
        Settings.openGooglePlayApp(getActivity().getPackageName(), getActivity());
        Settings.getInstance().setRateUs(getActivity());

        // The ads branch casts the host to MainActivity, so this variant needs that activity as
        // its host.
        if (isAdsMessage) {
            Settings.getInstance().disableAdvertise(getActivity());
            ((MainActivity) getActivity()).removeAdsBanner();
        }

        dismiss();
    }

    public void setAdsMessage() {
        isAdsMessage = true;
    }
}
