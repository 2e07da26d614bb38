/*
 * Draws a single filled triangle whose orientation follows a Game.MoveDirection and whose colour
 * can fade between the on-square white and the on-flat grey. setupParameters must set the
 * direction and starting colour before the first size change, because createPath builds the path
 * once, from the width at that moment. changeColor animates the Paint and redraws on each frame.
 */
package com.melleria.manic.squares.ObjectViews;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melleria.manic.squares.Logic.Game;

public class TurnerView extends View {

    private static final String TAG = TurnerView.class.getName();
    /**
     * SquareView uses grey while its square is on the turner position and white otherwise.
     */
    public static final int COLOR_ON_FLAT = Color.rgb(128, 128, 128);
    public static final int COLOR_ON_SQUARE = Color.WHITE;

    private Paint mPaint = new Paint();
    private Path mPath = new Path();
    private Game.MoveDirection moveDirection;

    private int mCurrentColor;

    /**
     * Set by createPath so the path is built only on the first size change.
     */
    private boolean isAlreadyInit = false;

    public TurnerView(Context context) {
        super(context);
        init();
    }


    public TurnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isAlreadyInit) {
            createPath(getWidth());
        }
    }

    /**
     * Builds an open triangle centred in the width with its apex up: for width 90, fWidth is 30
     * and the points are (30, 52.5), (45, 37.5) and (60, 52.5), and the fill closes the base. The
     * triangle is then rotated about its own bounds centre: -90 for left, 90 for right, 180 for up
     * and none for down.
     */
    private void createPath(int widthContainer) {
        isAlreadyInit = true;
        float fX = widthContainer / 2f;
        float fWidth = widthContainer / 3.0f;
        float fLittleLine = fWidth * 0.5f;

        PointF p1 = new PointF(fX - fWidth * 0.5f, fX + fLittleLine * 0.5f);
        PointF p2 = new PointF(fX, fX - fLittleLine * 0.5f);
        PointF p3 = new PointF(fX + fWidth * 0.5f, fX + fLittleLine * 0.5f);


        mPath.moveTo(p1.x, p1.y);
        mPath.lineTo(p2.x, p2.y);
        mPath.lineTo(p3.x, p3.y);

        Matrix matrix = new Matrix();
        RectF bounds = new RectF();
        mPath.computeBounds(bounds, true);

        int degrees = 0;

        // A null direction would make this switch throw, so setupParameters must run first.
        switch (moveDirection) {
            case MOVE_DIRECTION_LEFT:
                degrees = -90;
                break;
            case MOVE_DIRECTION_RIGHT:
                degrees = 90;
                break;
            case MOVE_DIRECTION_UP:
                degrees = 180;
                break;
            default:
                break;
        }

        matrix.postRotate(degrees, bounds.centerX(), bounds.centerY());
        mPath.transform(matrix);

    }


    public void setupParameters(Game.MoveDirection direction, boolean isSquare) {
        moveDirection = direction;
        mCurrentColor = isSquare ? COLOR_ON_SQUARE : COLOR_ON_FLAT;
        mPaint.setColor(mCurrentColor);
    }

    /**
     * Fades from the previous colour to the new one over one second; the repeated start value
     * holds the old colour for the first half, so the visible fade takes the second half. Changing
     * the paint through its color property does not redraw the view, hence invalidate on every
     * frame.
     */
    public void changeColor(int color) {
        int prevColor = mCurrentColor;
        mCurrentColor = color;
        ObjectAnimator colorFade = ObjectAnimator.ofObject(mPaint, "color", new ArgbEvaluator(), prevColor, prevColor, mCurrentColor);
        colorFade.setDuration(1000L);
        colorFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        colorFade.start();
    }


    /**
     * Returns the target colour from the last call, even while its fade is still running.
     */
    public int getTriangleColor() {
        return mCurrentColor;
    }

}
