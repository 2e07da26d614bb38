/*
 * Shows one game square as a square tile: a coloured backing inset by one pixel, a full-size
 * turner arrow on top, and two corner markers at the tile's left corners. The children are built
 * once, on the first size change, from the width. At that point the pending Game.Square is
 * applied; once the children exist, setSquare applies each new square immediately. refresh pushes
 * the square's onTurner flag into the arrow colour and its placeType into the corner markers,
 * while animateChangeDirection rotates the arrow relative to its current angle. resetAllParameters
 * drops the children and the square.
 */
package com.melleria.manic.squares.ObjectViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.melleria.manic.R;
import com.melleria.manic.squares.Logic.Game;

public class SquareView extends AbsoluteLayout {

    private static final String TAG = SquareView.class.getName();

    /**
     * Defaults only: each constructor overwrites these shared static fields from colour resources
     * in initColors, so every instance sees the last loaded values.
     */
    private static int COLOR_PURPLE = Color.rgb(211, 173, 251);
    private static int COLOR_RED = Color.rgb(255, 86, 137);
    private static int COLOR_BLUE = Color.rgb(62, 211, 227);
    private static int COLOR_ORANGE = Color.rgb(253, 180, 61);

    /**
     * Read only when the backing view is created in addViews; a value set after the children exist
     * is stored but not drawn.
     */
    private int mBackColor;

    private TurnerView mTurnerView;
    private Game.Square mSquare;
    private boolean mOnTurnerPosition;

    private CornerView mTopCorner;
    private CornerView mBottomCorner;

    /**
     * Set once addViews runs, so later size changes do not add a second set of children.
     */
    private boolean isAlreadySetup;

    public SquareView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        initColors();
    }

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        initColors();
    }

    /**
     * If the children already exist, the square's turner and place state are applied right away;
     * otherwise addViews applies them when it creates the children. The back colour must be given
     * before the first size change to take effect.
     */
    public void setSquare(Game.Square square, int backColor) {
        mSquare = square;
        if (mTurnerView != null) {
            refresh();
        }
        mBackColor = backColor;
    }

    public Game.Square getSquare() {
        return mSquare;
    }

    /**
     * Needs both the children and mSquare to be non-null.
     */
    private void refresh() {
        setOnTurnerPosition(mSquare.onTurner);
        updatePlaceType();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size change builds the children, so later resizes keep the original
        // dimensions.
        if (!isAlreadySetup) {
            addViews(w);
            // The children were added during layout, after this view was measured, so they are
            // measured and laid out in the next pass.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void addViews(int size) {
        isAlreadySetup = true;

        View backView = new View(getContext());
        backView.setBackgroundColor(mBackColor);
        // Insets the backing by one pixel on each side while keeping its size and inset integral;
        // for size 100 the backing is 98 by 98 at (1, 1).
        int sizeBack = size - 2;
        if (sizeBack % 2 != size % 2) {
            sizeBack--;
        }
        int offset = (size - sizeBack) / 2;
        AbsoluteLayout.LayoutParams paramsBack = new AbsoluteLayout.LayoutParams(sizeBack, sizeBack, offset, offset);
        addView(backView, paramsBack);

        // The arrow always starts white, the on-square colour, and is oriented by the square's
        // current direction, so mSquare must be set before the first size change.
        mTurnerView = new TurnerView(getContext());
        mTurnerView.setupParameters(mSquare.moveDirection, true);

        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(size, size, 0, 0);

        Log.v(TAG, "need=" + mSquare.moveDirection + " type=" + mSquare.type + " position=" + mSquare.position);

        addView(mTurnerView, params);


        mTopCorner = new CornerView(getContext(), false);
        // Pivot at the top-left so scaling grows out of the tile's top-left corner.
        mTopCorner.setPivotX(0);
        mTopCorner.setPivotY(0);
        // Corners are 45 percent of the tile; for size 100 that is 45, so the bottom corner sits
        // at y = 100 - 1 - 45 = 54 and both share x = 1.
        int cornerSize = (int) (size * 0.45f);
        AbsoluteLayout.LayoutParams topCornerParams = new AbsoluteLayout.LayoutParams(cornerSize, cornerSize, offset, offset);
        addView(mTopCorner, topCornerParams);
        // Both corners start at scale 0 until updatePlaceType sets a place.
        mTopCorner.setScale(0f, false, 0);

        mBottomCorner = new CornerView(getContext(), true);
        mBottomCorner.setPivotX(0);
        // Pivot at the bottom-left so this corner grows out of the tile's bottom-left corner.
        mBottomCorner.setPivotY(cornerSize);
        AbsoluteLayout.LayoutParams bottomCornerParams = new AbsoluteLayout.LayoutParams(cornerSize, cornerSize, offset, size - offset - cornerSize);
        addView(mBottomCorner, bottomCornerParams);
        mBottomCorner.setScale(0f, false, 0);


        if (mSquare != null) {
            refresh();
        }
    }

    /**
     * Rotates the arrow from prevDir to the square's current direction: a perpendicular change
     * turns by 90 or -90 degrees as the table below gives, and any other pair turns by 180. The
     * turn is added to the current rotation, so repeated calls accumulate; call this only after
     * mSquare.moveDirection holds the new direction.
     */
    public void animateChangeDirection(Game.MoveDirection prevDir) {
        float degrees;
        if (prevDir == Game.MoveDirection.MOVE_DIRECTION_DOWN && mSquare.moveDirection == Game.MoveDirection.MOVE_DIRECTION_LEFT) {
            degrees = -90;
        } else if (prevDir == Game.MoveDirection.MOVE_DIRECTION_DOWN && mSquare.moveDirection == Game.MoveDirection.MOVE_DIRECTION_RIGHT) {
            degrees = 90;
        } else if (prevDir == Game.MoveDirection.MOVE_DIRECTION_LEFT && mSquare.moveDirection == Game.MoveDirection.MOVE_DIRECTION_UP) {
            degrees = -90;
        } else if (prevDir == Game.MoveDirection.MOVE_DIRECTION_LEFT && mSquare.moveDirection == Game.MoveDirection.MOVE_DIRECTION_DOWN) {
            degrees = 90;
        } else if (prevDir == Game.MoveDirection.MOVE_DIRECTION_UP && mSquare.moveDirection == Game.MoveDirection.MOVE_DIRECTION_RIGHT) {
            degrees = -90;
        } else if (prevDir == Game.MoveDirection.MOVE_DIRECTION_UP && mSquare.moveDirection == Game.MoveDirection.MOVE_DIRECTION_LEFT) {
            degrees = 90;
        } else if (prevDir == Game.MoveDirection.MOVE_DIRECTION_RIGHT && mSquare.moveDirection == Game.MoveDirection.MOVE_DIRECTION_DOWN) {
            degrees = -90;
        } else if (prevDir == Game.MoveDirection.MOVE_DIRECTION_RIGHT && mSquare.moveDirection == Game.MoveDirection.MOVE_DIRECTION_UP) {
            degrees = 90;
        } else {
            degrees = 180;
        }

        // 150 ms per quarter turn: 90 degrees takes 150 ms and 180 takes 300 ms.
        long duration = (long) (150f * Math.abs(degrees) / 90f);

        float finalDegrees = degrees + mTurnerView.getRotation();

        Log.v(TAG, "need degrees=" + degrees + " prevDir=" + prevDir + " newDir=" + mSquare.moveDirection);
        mTurnerView.animate()
                .rotation(finalDegrees)
                .setStartDelay(200L)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Log.v(TAG, "need animation onAnimationEnd");
                    }
                });

    }

    public void setOnTurnerPosition(boolean onTurnerPosition) {
        mOnTurnerPosition = onTurnerPosition;
        checkTurnerColor();
    }


    /**
     * Grey is applied only when the arrow is currently white, so any other colour is kept on the
     * turner position; off it, the arrow fades to white even if it is already white.
     */
    public void checkTurnerColor() {
        if (mOnTurnerPosition) {
            if (mTurnerView.getTriangleColor() == TurnerView.COLOR_ON_SQUARE) {
                mTurnerView.changeColor(TurnerView.COLOR_ON_FLAT);
            }
        } else {
            mTurnerView.changeColor(TurnerView.COLOR_ON_SQUARE);
        }
    }

    /**
     * A non-negative placeType grows both corners to full scale and tints them with the place
     * colour; a negative one shrinks whichever corners are visible.
     */
    public void updatePlaceType() {

        if (mSquare.placeType >= 0) {
            int color = getColorForPlace(mSquare.placeType);
            mTopCorner.setScale(1f, true, 50L);
            mTopCorner.changeColor(color);
            mBottomCorner.setScale(1f, true, 50L);
            mBottomCorner.changeColor(color);
        } else {
            if (mTopCorner.getVisibility() == View.VISIBLE) {
                mTopCorner.setScale(0f, true, 0);
            }

            if (mBottomCorner.getVisibility() == View.VISIBLE) {
                mBottomCorner.setScale(0f, true, 0);
            }
        }
    }

    /**
     * Maps places 0 to 3 to purple, red, orange and blue; any other index gets white.
     */
    private int getColorForPlace(int place) {
        int color;
        switch (place) {
            case 0:
                color = COLOR_PURPLE;
                break;
            case 1:
                color = COLOR_RED;
                break;
            case 2:
                color = COLOR_ORANGE;
                break;
            case 3:
                color = COLOR_BLUE;
                break;
            default:
                color = Color.WHITE;
                break;

        }
        return color;
    }

    /**
     * Drops the square and child references and removes all children; isAlreadySetup stays true,
     * so a later size change does not rebuild them.
     */
    public void resetAllParameters() {
        try {
            mSquare = null;
            mTurnerView = null;
            mTopCorner = null;
            mBottomCorner = null;
            removeAllViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initColors() {
        COLOR_PURPLE = getResources().getColor(R.color.color_purple_corner);
        COLOR_RED = getResources().getColor(R.color.color_red_corner);
        COLOR_ORANGE = getResources().getColor(R.color.color_orange_corner);
        COLOR_BLUE = getResources().getColor(R.color.color_blue_corner);
    }
}
