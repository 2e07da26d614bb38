/*
 * Wraps one GoogleApiClient for game sign-in and reports each outcome to a GameHelperListener.
 * setup() must run first, since it stores the listener and builds the client that almost every
 * other call uses; onStart() and onStop() then connect and disconnect it with the activity's
 * lifecycle. Success arrives through onConnected, and failure through a non-OK answer to the
 * RC_RESOLVE request in onActivityResult, which also counts the failure and keeps its reason. That
 * count and the connect-on-start flag decide whether onStart connects on its own.
 */
package com.melleria.manic.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Signs the player in to the game centre through a GoogleApiClient and tells its listener whether
 * sign-in succeeded or failed.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = GameHelper.class.getName();
    /**
     * Request code of a sign-in resolution, answered in onActivityResult.
     */
    public static final int RC_RESOLVE = 9001;

    private Activity mActivity;
    /**
     * Bit flags of the clients wanted; setup checks the CLIENT_GAMES bit.
     */
    private int mRequestedClients;
    private boolean mDebugLog;
    /**
     * Cleared by signOut and set again by beginUserInitiatedSignIn; onStart connects only while it
     * is true.
     */
    private boolean mConnectOnStart = true;
    private int mMaxAutoSignInAttempts = 3;
    /**
     * Sign-ins that failed; automatic ones stop once there are as many as the maximum.
     */
    private int mFailedSignInAttempts;
    private GoogleApiClient mGoogleApiClient;
    private GameHelperListener mListener;
    private SignInFailureReason mSignInFailureReason;

    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        mRequestedClients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    public void setMaxAutoSignInAttempts(int max) {
        mMaxAutoSignInAttempts = max;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this);
        // Games.API is added only when the CLIENT_GAMES bit is set in clientsToUse; with that bit
        // unset the client is built with no API.
        if ((mRequestedClients & GameCenterManager.CLIENT_GAMES) != 0) {
            builder.addApi(Games.API);
        }
        mGoogleApiClient = builder.build();
    }

    public void onStart(Activity activity) {
        // The activity is replaced on each start, so the helper keeps the one that is currently
        // started.
        mActivity = activity;
        // With the default maximum of 3, two failed resolutions still allow an automatic connect
        // and a third stops it; beginUserInitiatedSignIn does not reset the count, so from then on
        // only it or reconnectClient connects.
        if (mConnectOnStart && mFailedSignInAttempts < mMaxAutoSignInAttempts) {
            debugLog("onStart: connecting");
            mGoogleApiClient.connect();
        }
    }

    public void onStop() {
        // Disconnecting is skipped when the client is neither connected nor connecting.
        if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * The answer of a sign-in resolution: connects again when it is RESULT_OK, else sign-in fails.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Results of other requests are left to the caller.
        if (requestCode != RC_RESOLVE) {
            return;
        }
        if (responseCode == Activity.RESULT_OK) {
            mGoogleApiClient.connect();
        } else {
            // Any response other than RESULT_OK, a cancel included, counts toward the automatic
            // sign-in limit.
            mFailedSignInAttempts++;
            mSignInFailureReason = new SignInFailureReason(responseCode);
            mListener.onSignInFailed();
        }
    }

    public void beginUserInitiatedSignIn() {
        // Already connected means no new connect; the listener hears success at once.
        if (mGoogleApiClient.isConnected()) {
            mListener.onSignInSucceeded();
            return;
        }
        // Setting the flag lets later onStart calls connect again after a signOut; clearing the
        // reason makes hasSignInError false while this attempt runs.
        mConnectOnStart = true;
        mSignInFailureReason = null;
        mGoogleApiClient.connect();
    }

    public boolean isSignedIn() {
        // Unlike the other calls, this one tolerates being asked before setup has built the
        // client.
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public boolean isConnecting() {
        return mGoogleApiClient.isConnecting();
    }

    public void signOut() {
        // The listener is not told; the flag only keeps onStart from connecting again.
        mConnectOnStart = false;
        mGoogleApiClient.disconnect();
    }

    public void reconnectClient() {
        // Success after the fresh connect is reported through onConnected.
        mGoogleApiClient.disconnect();
        mGoogleApiClient.connect();
    }

    public boolean hasSignInError() {
        return mSignInFailureReason != null;
    }

    public SignInFailureReason getSignInError() {
        return mSignInFailureReason;
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("onConnected: signed in");
        mSignInFailureReason = null;
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects with the same client; success again arrives through onConnected.
        mGoogleApiClient.connect();
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    /**
     * Why a sign-in failed: the result code of its resolution.
     */
    public static class SignInFailureReason {
        public final int activityResultCode;

        public SignInFailureReason(int activityResultCode) {
            this.activityResultCode = activityResultCode;
        }
    }

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }
}
