/*
 * Wraps a GameHelper to sign in to Google Play Games, report achievements and a leaderboard score,
 * and open the achievements and leaderboard screens. The host activity drives it through onCreate,
 * onStart, onStop and onActivityResult, which forward to the helper, and onStart also replaces the
 * activity used for preferences, strings and launching screens. Reports made while disconnected,
 * and achievement reports that fail, are stored in the GameCenter SharedPreferences and flushed
 * when sign-in succeeds. Board requests made while signed out start a sign-in and are replayed
 * from onSignInSucceeded through two pending flags.
 */
package com.melleria.manic.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievements;
import com.melleria.manic.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GameCenterManager implements GameHelper.GameHelperListener {

    /**
     * Bit flags passed to GameHelper; CLIENT_ALL is 1 | 2 | 4 = 7.
     */
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;
    public static final int CLIENT_APPSTATE = 4;
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE;

    private static final int ACHIEVEMENTS_REQUEST_ID = 5501;
    private static final int LEADERBOARD_REQUEST_ID = 5502;

    private static final String GAME_CENTER_PREFS = "GameCenter";

    private static final String TAG = GameCenterManager.class.getName();

    private static final String IS_SIGNED = "isSigned";
    private static final String CACHED_ACHIEVES_KEY = "Achieves";
    private static final String CACHED_LEADERBOARD_KEY = "LeaderboardLevels";

    private Activity mActivity;

    private GameHelper mHelper;

    /**
     * Clients the helper is created with. It is read only when getGameHelper first builds the
     * helper, so changing it afterwards has no effect.
     */
    protected int mRequestedClients = CLIENT_GAMES;

    // Achievements board request, used in the case when GameCenter
    // wasn't initialised during the clicking event on the achievement board.
    private boolean mAchievesBoardRequest = false;

    // Leaderboard request, used in the case when GameCenter
    // wasn't initialised during the clicking event on the Leaderboard board.
    private boolean mLeaderBoardRequest = false;

    /**
     * Creates the helper lazily on the first call and returns that same instance after that.
     */
    public GameHelper getGameHelper() {
        if (mHelper == null) {
            mHelper = new GameHelper(mActivity, mRequestedClients);
            mHelper.enableDebugLog(false);
        }
        return mHelper;
    }

    @Override
    public void onSignInFailed() {
        // Drops pending board requests so that a later, unrelated sign-in does not open a screen
        // the user asked for earlier.
        mAchievesBoardRequest = false;
        mLeaderBoardRequest = false;
    }

    @Override
    public void onSignInSucceeded() {
        SharedPreferences pref = mActivity.getSharedPreferences(
                GAME_CENTER_PREFS, Activity.MODE_PRIVATE);

        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(IS_SIGNED, true);
        edit.commit();

        // Flushes values stored while disconnected, then opens any board the user asked for during
        // sign-in. Each flag is cleared whether or not it was set.
        reportCachedAchievements();
        reportCachedLeaderBoard();

        if (mAchievesBoardRequest) {
            showAchievementsBoard();
        }
        mAchievesBoardRequest = false;

        if (mLeaderBoardRequest) {
            showLeaderBoard();
        }
        mLeaderBoardRequest = false;

    }

    public GameCenterManager(Activity activity) {
        mActivity = activity;
    }

    public void onCreate() {
        // Only the first call sets the helper up; it connects on start and limits automatic
        // sign-in attempts to 1.
        if (mHelper == null) {
            mHelper = getGameHelper();
            mHelper.setConnectOnStart(true);
            mHelper.setup(this);
            mHelper.setMaxAutoSignInAttempts(1);
        }
    }

    /**
     * This must follow onCreate for the helper to start; without it only the activity reference is
     * updated.
     */
    public void onStart(Activity activity) {
        mActivity = activity;
        if (mHelper != null)
            mHelper.onStart(activity);
    }

    public void onStop() {
        if (mHelper != null)
            mHelper.onStop();
    }

    public void onActivityResult(int request, int response, Intent data) {
        if (mHelper != null) {
            mHelper.onActivityResult(request, response, data);
        }
    }

    public void beginUserInitiatedSignIn() {
        if (mHelper != null) {
            mHelper.beginUserInitiatedSignIn();
        }
    }

    /**
     * Returns false when onCreate has not yet created the helper.
     */
    public boolean isSignedIn() {
        return (mHelper != null) && mHelper.isSignedIn();
    }

    /**
     * Unlike the methods above, these delegate without a null check, so they need onCreate or
     * getGameHelper to have run first.
     */
    public void signOut() {
        mHelper.signOut();
    }

    public void reconnectClient() {
        mHelper.reconnectClient();
    }

    public boolean hasSignInError() {
        return mHelper.hasSignInError();
    }

    public GameHelper.SignInFailureReason getSignInError() {
        return mHelper.getSignInError();
    }

    public GoogleApiClient getApiClient() {
        return mHelper.getApiClient();
    }

    //----------------------------------------------------
    // Leaderboards and achievements
    //----------------------------------------------------

    public void reportAchievement(final String achievementID) {
        // Increments by 100 steps with incrementImmediate. When connected, the result arrives
        // asynchronously, and any status other than OK or the unlocked status puts the ID in the
        // cache for a later retry.
        if (getApiClient().isConnected()) {
            PendingResult<Achievements.UpdateAchievementResult> result = Games.Achievements
                    .incrementImmediate(getApiClient(), achievementID, 100);
            result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {

                @Override
                public void onResult(
                        Achievements.UpdateAchievementResult updateAchievementResult) {
                    int statusCode = updateAchievementResult.getStatus()
                            .getStatusCode();
                    if (statusCode != GamesStatusCodes.STATUS_OK
                            && statusCode != GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED) {
                        cacheAchievement(achievementID);
                    }
                }
            });
        } else {
            cacheAchievement(achievementID);
        }
    }

    /**
     * Cached IDs form a set, so caching the same achievement twice keeps one entry.
     */
    private void cacheAchievement(String achievementID) {
        SharedPreferences prefs = mActivity.getSharedPreferences(GAME_CENTER_PREFS,
                Activity.MODE_PRIVATE);
        // Copy, since the set returned by getStringSet must not be modified
        Set<String> cachedAchieves = new HashSet<String>(
                prefs.getStringSet(CACHED_ACHIEVES_KEY, new HashSet<String>()));
        cachedAchieves.add(achievementID);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(CACHED_ACHIEVES_KEY, cachedAchieves);
        editor.commit();
    }

    public void reportCachedAchievements() {
        SharedPreferences prefs = mActivity.getSharedPreferences(GAME_CENTER_PREFS,
                Activity.MODE_PRIVATE);
        Set<String> cachedAchieves = prefs.getStringSet(CACHED_ACHIEVES_KEY, new HashSet<String>());
        if (!cachedAchieves.isEmpty()) {
            // The stored set is cleared before reporting, so IDs that fail again are re-added by
            // cacheAchievement instead of being wiped. The loop iterates the set that was read
            // before the clear.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(CACHED_ACHIEVES_KEY, new HashSet<String>());
            editor.commit();
            for (String achieve : cachedAchieves) {
                reportAchievement(achieve);
            }
        }
    }

    public void showAchievementsBoard() {
        // When connected, this opens the achievements screen; otherwise it starts a sign-in and
        // remembers the request for onSignInSucceeded. While a connection is in progress the click
        // is ignored and nothing is remembered.
        if (getApiClient().isConnected()) {
            mActivity.startActivityForResult(
                    Games.Achievements.getAchievementsIntent(getApiClient()),
                    ACHIEVEMENTS_REQUEST_ID);
        } else if (!mHelper.isConnecting()) {
            mAchievesBoardRequest = true;
            mHelper.beginUserInitiatedSignIn();
        }
    }

    public void showLeaderBoard() {
        // Same flow as showAchievementsBoard, using mLeaderBoardRequest and the single puzzle
        // leaderboard.
        if (getApiClient().isConnected()) {
            mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),
                    mActivity.getString(R.string.leaderboard_manic_puzzle)), LEADERBOARD_REQUEST_ID);
        } else if (!mHelper.isConnecting()) {
            mLeaderBoardRequest = true;
            mHelper.beginUserInitiatedSignIn();
        }
    }

    /**
     * The score is the level number passed from onLevelCompleted.
     */
    private void reportLevelsLeaderBoard(int score) {
        if (getApiClient().isConnected()) {
            Games.Leaderboards.submitScore(getApiClient(),
                    mActivity.getString(R.string.leaderboard_manic_puzzle), score);
        } else {
            cacheLeaderBoard(score);
        }
    }

    private void cacheLeaderBoard(int score) {
        SharedPreferences prefs = mActivity.getSharedPreferences(GAME_CENTER_PREFS,
                Activity.MODE_PRIVATE);
        // Keeps only the highest cached score: with 12 stored, a score of 9 leaves 12 and a score
        // of 15 replaces it.
        int oldValue = prefs.getInt(CACHED_LEADERBOARD_KEY, 0);
        if (score > oldValue) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(CACHED_LEADERBOARD_KEY, score);
            editor.commit();
        }

    }

    public void reportCachedLeaderBoard() {
        SharedPreferences prefs = mActivity.getSharedPreferences(GAME_CENTER_PREFS,
                Activity.MODE_PRIVATE);
        int currentScore = prefs.getInt(CACHED_LEADERBOARD_KEY, 0);
        // Zero means nothing is cached. The stored score is not cleared after submitting, so it is
        // submitted again on each call.
        if (currentScore != 0) {
            reportLevelsLeaderBoard(currentScore);
        }
    }

    //----------------------------------------------------
    // Achievements levels
    //----------------------------------------------------

    private static class MovesAchieveInfo {
        /**
         * A moves achievement is earned when the level is finished in at most this many moves.
         */
        public int maxMovesCount;
        public int achievementID;

        MovesAchieveInfo(int movesCount, int id) {
            maxMovesCount = movesCount;
            achievementID = id;
        }
    }

    /**
     * Maps a completed level to the string resource holding its achievement ID.
     */
    private Map<Integer, Integer> mLevelAchieves = new HashMap<Integer, Integer>() {{
        put(1, R.string.achievement_finish_level_1);
        put(5, R.string.achievement_finish_level_5);
        put(10, R.string.achievement_finish_level_10);
        put(15, R.string.achievement_finish_level_15);
        put(20, R.string.achievement_finish_level_20);
        put(25, R.string.achievement_finish_level_25);
        put(30, R.string.achievement_finish_level_30);
        put(36, R.string.achievement_finish_level_36);
    }};

    /**
     * Maps a level to its move limit and the resource holding its achievement ID.
     */
    private Map<Integer, MovesAchieveInfo> mMovesAchieves = new HashMap<Integer, MovesAchieveInfo>() {{
        put(3, new MovesAchieveInfo(6, R.string.achievement_complete_min_tap_level_3));
        put(9, new MovesAchieveInfo(10, R.string.achievement_complete_min_tap_level_9));
        put(11, new MovesAchieveInfo(12, R.string.achievement_complete_min_tap_level_11));
        put(15, new MovesAchieveInfo(8, R.string.achievement_complete_min_tap_level_15));
        put(18, new MovesAchieveInfo(20, R.string.achievement_complete_min_tap_level_18));
        put(23, new MovesAchieveInfo(15, R.string.achievement_complete_min_tap_level_23));
        put(25, new MovesAchieveInfo(50, R.string.achievement_complete_min_tap_level_25));
        put(32, new MovesAchieveInfo(21, R.string.achievement_complete_min_tap_level_32));
        put(36, new MovesAchieveInfo(99, R.string.achievement_complete_min_tap_level_36));
    }};

    public void onLevelCompleted(int level, int movesCount) {

        // For example, finishing level 15 in 8 moves reports both the level-15 and the min-tap
        // level-15 achievements, since 8 <= 8. In 9 moves only the first is reported, and level 16
        // reports neither. Every call then submits the level as the leaderboard score.
        if (mLevelAchieves.containsKey(level)) {
            Integer achieveId = mLevelAchieves.get(level);
            String achieveName = mActivity.getString(achieveId);
            reportAchievement(achieveName);
        }

        if (mMovesAchieves.containsKey(level)) {
            MovesAchieveInfo info = mMovesAchieves.get(level);
            if (movesCount <= info.maxMovesCount) {
                String achieveName = mActivity.getString(info.achievementID);
                reportAchievement(achieveName);
            }
        }

        reportLevelsLeaderBoard(level);
    }

}
