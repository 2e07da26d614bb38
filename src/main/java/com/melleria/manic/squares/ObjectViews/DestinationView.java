package com.melleria.manic.squares.ObjectViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A tile that marks a destination: a filled square in the destination's colour, smaller than the
 * tile.
 */
public class DestinationView extends View {

    private Paint mPaint = new Paint();

    public DestinationView(Context context) {
        super(context);
    }

    public void setupParameters(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = getWidth() * 0.2f;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mPaint);
    }
}
