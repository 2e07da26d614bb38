// Stand-in for Google Mobile Ads' banner view (not served as a jar): it "loads" at once and draws a
// plain placeholder banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener mAdListener;
    private Paint mPaint = new Paint();

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(255, 224, 130));
        mPaint.setTextSize(32);
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * The listener hears onAdLoaded after this call returns.
     */
    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText("Ad", 16, getHeight() / 2f + 12, mPaint);
    }
}
