// Stand-in for Google Play games' achievements (not served as a jar): keeps and logs each increment
// and answers STATUS_OK.
package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.List;

public class Achievements {

    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public final List<String> incremented = new ArrayList<String>();

    /**
     * Always answers STATUS_OK at once, unlike Play games, where the server's answer can be an
     * unlock status or an error.
     */
    public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        incremented.add(id);
        Log.i("Achievements", "increment " + id + " by " + numSteps);
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(new Status(GamesStatusCodes.STATUS_OK)));
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW);
    }

    public static class UpdateAchievementResult {
        private final Status mStatus;

        UpdateAchievementResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }
}
