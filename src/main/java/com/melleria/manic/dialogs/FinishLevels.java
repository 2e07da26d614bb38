/*
 * Inflates a title-less dialog with a share button and a close button, both handled by one click
 * listener: share hands off to the host activity's share() and then, like close, dismisses the
 * dialog.
 */
package com.melleria.manic.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.melleria.manic.R;
import com.melleria.manic.squares.MainActivity;

/**
 * Shown after the last level: every level is done, and the game can be shared from here.
 */
public class FinishLevels extends DialogFragment implements View.OnClickListener {

    public static final String TAG = FinishLevels.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it happens here, before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.finish_levels, container, false);
        v.findViewById(R.id.shareButton).setOnClickListener(this);
        v.findViewById(R.id.closeButton).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        // The cast assumes the dialog is hosted by MainActivity; any other id, such as the close
        // button, skips straight to dismiss().
        if (view.getId() == R.id.shareButton) {
            ((MainActivity) getActivity()).share();
        }
        dismiss();
    }
}
