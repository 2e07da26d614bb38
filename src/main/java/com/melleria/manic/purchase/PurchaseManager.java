/*
 * Buys the single no-ads item through the Google Play in-app billing service and, on a successful
 * result, turns advertising off in Settings. A shared instance binds to the service, launches the
 * purchase flow from an activity, and reads the result that the activity passes back from its own
 * onActivityResult.
 */
package com.melleria.manic.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.melleria.manic.squares.Settings;

public class PurchaseManager {

    public static final String TAG = PurchaseManager.class.getName();

    public static final String SKU_NO_ADS = "com.melleria.manic.noads";

    private static PurchaseManager mInstance;
    public static PurchaseManager instance() {
        if (mInstance == null)
            mInstance = new PurchaseManager();

        return mInstance;
    }

    /**
     * Set when the bind completes and cleared on disconnect. purchaseItem needs it non-null, so
     * bindService must have connected first.
     */
    private IInAppBillingService mService;

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public void bindService(Activity act) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        act.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Activity act) {
        if (mService != null)
            act.unbindService(mServiceConn);
    }

    public void purchaseItem(Activity act) {
        try {
            // The returned bundle carries a PendingIntent under BUY_INTENT, which is launched with
            // request code 1001, the code that onActivityResult checks. Errors are only printed,
            // and no purchase screen appears.
            Bundle buyIntent = mService.getBuyIntent(3, act.getPackageName(), SKU_NO_ADS, "inapp", "DEVELOPER_PAYLOAD_PLACEHOLDER");
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");

            act.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public void onActivityResult(Context ctx, int requestCode, int resultCode, Intent data) {

        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // Billing response codes: 0 = OK, 1 = user canceled
            int responseCode = data.getIntExtra("RESPONSE_CODE", 1);
            // With no RESPONSE_CODE extra the default of 1 applies, so ads stay enabled.
            if (responseCode == 0) {
                Settings.getInstance().disableAdvertise(ctx);
            }
        }
    }
}
