// Stand-in for Google Play games' leaderboards (not served as a jar): keeps and logs each score.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class Leaderboards {

    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public final List<Long> submitted = new ArrayList<Long>();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        submitted.add(score);
        Log.i("Leaderboards", "score " + score + " on " + leaderboardId);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent(ACTION_SHOW).putExtra("leaderboardId", leaderboardId);
    }
}
