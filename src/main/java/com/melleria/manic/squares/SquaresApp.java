/*
 * Application that hands out analytics trackers, creating each one on its first request and
 * reusing it afterwards.
 */
package com.melleria.manic.squares;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application. It makes each analytics tracker once and keeps it.
 */
public class SquaresApp extends Application {

    private static final String PROPERTY_ID = "UA-00000000-1";

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so two threads asking for the same name at once get one tracker; every name is
     * built from the same property ID.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }

    public enum TrackerName {
        APP_TRACKER
    }
}
