package com.melleria.manic.squares.ObjectViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

/**
 * Grid lines one tile apart behind the board, lined up with the board's tiles, so the grid follows
 * the board as it zooms.
 */
public class BackGroundGrid extends View {

    private Paint mPaint = new Paint();
    private float mTileSize;
    private Point mContentLocation = new Point();

    public BackGroundGrid(Context context) {
        super(context);
        init();
    }

    public BackGroundGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setColor(Color.rgb(230, 230, 230));
        mPaint.setStrokeWidth(2);
    }

    /**
     * Keeps the tile size and where the board's content stands on screen, and redraws.
     */
    public void requestLayoutWithNewSizeTile(float tileSize, Point contentScreenLocation) {
        mTileSize = tileSize;
        mContentLocation = contentScreenLocation;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTileSize < 1) {
            return;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The first line left of and above this view that falls on a tile edge of the content.
        float startX = (mContentLocation.x - location[0]) % mTileSize - mTileSize;
        float startY = (mContentLocation.y - location[1]) % mTileSize - mTileSize;
        for (float x = startX; x <= getWidth(); x += mTileSize) {
            canvas.drawLine(x, 0, x, getHeight(), mPaint);
        }
        for (float y = startY; y <= getHeight(); y += mTileSize) {
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        }
    }
}
