// Stand-in for Google Play games' status codes (not served as a jar).
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ACHIEVEMENT_UNLOCKED = 3003;
}
