/*
 * Draws one right triangle in a single paint colour and shows or hides it by scaling, optionally
 * animated after a delay. The path is rebuilt from the view's size whenever that changes, and
 * setScale keeps visibility in step with the scale.
 */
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
    private Path mPath = new Path();
    private boolean mBottom;

    public CornerView(Context context, boolean bottom) {
        super(context);
        mBottom = bottom;
        mPaint.setAntiAlias(true);
    }

    public void setScale(final float scale, boolean animated, long delay) {
        // A running scale animation is stopped before the new scale is applied, and the view is
        // made visible first, so one growing from 0 shows while it grows.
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
        // A shrink to 0 stays visible during the animation and is hidden only when it ends.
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
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPath.reset();
        mPath.moveTo(0, 0);
        // For w = h = 40 the top corner is (0,0), (40,0), (0,40) and the bottom one (0,0),
        // (40,40), (0,40); both keep the left edge as a side.
        mPath.lineTo(w, mBottom ? h : 0);
        mPath.lineTo(0, h);
        mPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }
}
