package com.melleria.manic.squares.ObjectViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A triangle that fills the top-left corner of a square, or the bottom-left one. It is visible only
 * while its scale is above 0.
 */
public class CornerView extends View {

    private Paint mPaint = new Paint();
    private boolean mBottom;

    public CornerView(Context context, boolean bottom) {
        super(context);
        mBottom = bottom;
        mPaint.setAntiAlias(true);
    }

    public void setScale(final float scale, boolean animated, long delay) {
        animate().cancel();
        if (scale > 0) {
            setVisibility(VISIBLE);
        }
        if (!animated) {
            setScaleX(scale);
            setScaleY(scale);
            if (scale <= 0) {
                setVisibility(INVISIBLE);
            }
            return;
        }
        animate().scaleX(scale).scaleY(scale).setStartDelay(delay).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (scale <= 0) {
                    setVisibility(INVISIBLE);
                }
            }
        });
    }

    public void changeColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(getWidth(), mBottom ? getHeight() : 0);
        path.lineTo(0, getHeight());
        path.close();
        canvas.drawPath(path, mPaint);
    }
}
