/*
 * Keeps game settings and saved player state in SharedPreferences behind a lazily created
 * singleton. Level states, the last played level and rate-us data use the activity-scoped
 * preferences from Activity.getPreferences. The ad and volume switches use the app-wide file named
 * by SQUARE_PREF_DEF, so any Context can read them. Level data is stored as the level number in
 * string form, used as a key to a StateLevel ordinal, and requestShowRateUsDialog combines those
 * states with a stored timestamp to decide when to ask for a rating.
 */
package com.melleria.manic.squares;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;

import com.melleria.manic.dialogs.RateUsDialog;

import java.util.ArrayList;
import java.util.Random;

public class Settings {

    public static final long MIN_PER_HOUR = 60;

    public static final long SEC_PER_MIN = 60;

    public static final long MSEC_PER_SEC = 1000;

    /**
     * Tried first by openGooglePlayApp; URL_WEB_APP is the browser fallback and also the share
     * link.
     */
    public static final String URL_MARKET_APP = "market://details?id=";

    public static final String URL_WEB_APP = "https://play.google.com/store/apps/details?id=";
    private static final String SQUARE_PREF_DEF = "squaresPrefDefault";
    private static final String ADVERTISE_ENABLED_KEY = "AdvertiseEnabled";
    private static final String RATE_US_KEY = "RateUs";

    private static final int LEVEL_FOR_RATE_US = 5;
    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, which is 12 hours between rate-us prompts.
     */
    private static final long TIME_INTERVAL_BETWEEN_RATE_US = MSEC_PER_SEC * SEC_PER_MIN * MIN_PER_HOUR * 12;
    private static final String RATE_US_LAST_TIME_KEY = "RateUsLastTime";
    private static final String VOLUME_ON = "Volume";
    /**
     * Cached statically, so the font file is read from assets only once per process.
     */
    private static Typeface typeface;
    /**
     * Highest level number; levels run from 1 up to this value.
     */
    public static int COUNT_LEVELS = 56;
    private static Settings mInstance;
    private static final String LAST_PLAYED_KEY = "LastPlayed";

    public static Settings getInstance() {
        if (mInstance == null) {
            mInstance = new Settings();
        }
        return mInstance;
    }

    /**
     * Level 1 is always reported OPENED, whatever is stored; other levels default to CLOSED when
     * nothing is saved, so a fresh install gives level 1 OPENED and levels 2 to 56 CLOSED.
     */
    public ArrayList<Level> createLevelsList(Activity act) {
        SharedPreferences sharedPref = act.getPreferences(Context.MODE_PRIVATE);
        ArrayList<Level> list = new ArrayList<Level>(COUNT_LEVELS);
        for (int i = 1; i <= COUNT_LEVELS; i++) {
            Level lvl;
            if (i == 1) {
                lvl = new Level(i, StateLevel.OPENED);
            } else {
                // The stored int indexes StateLevel.values(), so reordering or removing enum
                // constants changes the meaning of saved progress.
                lvl = new Level(i, StateLevel.values()[sharedPref.getInt(String.valueOf(i), StateLevel.CLOSED.ordinal())]);
            }

            list.add(lvl);
        }
        return list;
    }

    public void changeLevelState(int numberLevel, StateLevel state, Activity act) {
        SharedPreferences sharedPref = act.getPreferences(Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.putInt(String.valueOf(numberLevel), state.ordinal());
        // Solving a level opens the next one, unless it is already open or solved. The last level
        // has no successor.
        if (numberLevel < COUNT_LEVELS && sharedPref.getInt(String.valueOf(numberLevel + 1), StateLevel.CLOSED.ordinal()) == StateLevel.CLOSED.ordinal()) {
            editor.putInt(String.valueOf(numberLevel + 1), StateLevel.OPENED.ordinal());
        }
        // commit writes synchronously, so the new states are already in place when
        // MainActivity.onGameVictory runs the rate-us check right after.
        editor.commit();
    }

    public void setLastPlayedLevel(int levelNumber, Activity act) {
        SharedPreferences sharedPref = act.getPreferences(Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.putInt(LAST_PLAYED_KEY, levelNumber);
        editor.commit();
    }


    public int getLastPlayedLevel(Activity act) {
        // Defaults to level 1 when nothing has been saved.
        return act.getPreferences(Context.MODE_PRIVATE).getInt(LAST_PLAYED_KEY, 1);
    }

    /**
     * Defaults to true; in this class only disableAdvertise writes the key, and it only writes
     * false.
     */
    public boolean isAdvertiseEnabled(Context ctx) {
        return ctx.getSharedPreferences(SQUARE_PREF_DEF,Context.MODE_PRIVATE).getBoolean(ADVERTISE_ENABLED_KEY, true);
    }

    public void disableAdvertise(Context act) {
        SharedPreferences sharedPref = act.getSharedPreferences(SQUARE_PREF_DEF,Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.putBoolean(ADVERTISE_ENABLED_KEY, false);
        editor.commit();
    }

    public static void openGooglePlayApp(String packageName, Activity act) {
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(URL_MARKET_APP + packageName)));
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(URL_WEB_APP + packageName));
            act.startActivity(intent);
        }
    }

    public void setRateUs(Activity act) {
        SharedPreferences sharedPref = act.getPreferences(Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.putBoolean(RATE_US_KEY, true);
        editor.commit();
    }

    /**
     * Once setRateUs has stored true, the rate-us prompt is never shown again.
     */
    public boolean isRateUs(Activity act) {
        return act.getPreferences(Context.MODE_PRIVATE).getBoolean(RATE_US_KEY, false);
    }

    public StateLevel getStateOfLevel(int levelNumber, Activity act) {
        SharedPreferences sharedPref = act.getPreferences(Context.MODE_PRIVATE);
        StateLevel state = StateLevel.values()[sharedPref.getInt(String.valueOf(levelNumber), StateLevel.CLOSED.ordinal())];
        return state;
    }

    public long getLastRateUsShowTime(Activity act) {
        // Defaults to 0 when no prompt has been shown yet.
        return act.getPreferences(Context.MODE_PRIVATE).getLong(RATE_US_LAST_TIME_KEY, 0);
    }

    public void setLastRateUsShowTime(long time, Activity act) {
        SharedPreferences sharedPref = act.getPreferences(Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.putLong(RATE_US_LAST_TIME_KEY, time);
        editor.commit();
    }

    /**
     * Shows the dialog only when three things hold: not yet rated, level 5 solved, and more than
     * 12 hours since the last prompt. With no stored time the last time is 0, so the first prompt
     * comes as soon as level 5 is solved. nextInt(100) gives 0 to 99, so 81 to 99 (19 in 100) adds
     * the ads message while ads are on, and saving the time after showing starts a new 12-hour
     * wait.
     */
    public void requestShowRateUsDialog(Activity act) {
        StateLevel state = getStateOfLevel(LEVEL_FOR_RATE_US, act);
        long curTime = System.currentTimeMillis();
        long lastTime = getLastRateUsShowTime(act);
        Log.v("Settings", "Rate time: " + (curTime - lastTime) + " of " + TIME_INTERVAL_BETWEEN_RATE_US);
        boolean showDialog = false;
        if (curTime - lastTime > TIME_INTERVAL_BETWEEN_RATE_US) {
            showDialog = true;
        }
        if (!isRateUs(act) && state == StateLevel.SOLVED && showDialog) {
            RateUsDialog dialog = new RateUsDialog();
            dialog.setStyle(DialogFragment.STYLE_NORMAL,
                    android.R.style.Theme_Holo_Light_Dialog);
            Random rand = new Random();
            int number = rand.nextInt(100);
            if (isAdvertiseEnabled(act) && number > 80) {
                dialog.setAdsMessage();
            }
            dialog.show(act.getFragmentManager(), RateUsDialog.TAG);
            setLastRateUsShowTime(System.currentTimeMillis(), act);
        }
    }

    public Typeface getRalewayThinTypeface(Context ctx) {
        if (Settings.typeface == null) {
            Settings.typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/Raleway-Thin.ttf");
        }
        return Settings.typeface != null ? Settings.typeface : Typeface.DEFAULT;
    }

    public boolean isVolumeEnabled(Context ctx) {
        return ctx.getSharedPreferences(SQUARE_PREF_DEF,Context.MODE_PRIVATE).getBoolean(VOLUME_ON, true);
    }

    public void setVolumeState(Context ctx, boolean state) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(SQUARE_PREF_DEF,Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.putBoolean(VOLUME_ON, state);
        editor.commit();
    }

    /**
     * Saved by ordinal: OPENED is 0, CLOSED 1, SOLVED 2.
     */
    public enum StateLevel {
        OPENED, CLOSED, SOLVED
    }

    /**
     * Non-static inner class, so each instance needs an enclosing Settings, which createLevelsList
     * supplies.
     */
    public class Level {
        public int number;
        public StateLevel state;

        public Level(int levelNumber, StateLevel levelState) {
            number = levelNumber;
            state = levelState;
        }
    }
}
