// Stand-in for the Play Store's billing service: getBuyIntent answers with the purchase page's
// intent. It never reports a payment; the purchase page's result is the host's to give.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BillingService extends IInAppBillingService.Stub {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private final Context mContext;

    public BillingService(Context context) {
        mContext = context;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent page = new Intent(ACTION_PURCHASE).putExtra("sku", sku).putExtra("type", type);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, page, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }
}
