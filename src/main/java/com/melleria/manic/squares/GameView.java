/*
 * Runs one puzzle board on screen. setSquareGame scales the game's playable area to tiles of at
 * most 150 pixels, centres an inner content layout, fills it with destination, turner and square
 * views, and animates them in. Each touch is matched to a square view and passed to the static
 * Game, which reports back through the listener methods; these animate the slide, report the move
 * count and start the victory sequence. isReadyForAction blocks new moves and undo while a slide
 * is animating. Each dispatchDraw keeps the separate background grid aligned with the content
 * layout's scaled screen position.
 */
package com.melleria.manic.squares;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.AbsoluteLayout;

import com.melleria.manic.R;
import com.melleria.manic.squares.Logic.Game;
import com.melleria.manic.squares.ObjectViews.BackGroundGrid;
import com.melleria.manic.squares.ObjectViews.DestinationView;
import com.melleria.manic.squares.ObjectViews.SquareView;
import com.melleria.manic.squares.ObjectViews.TurnerView;

import java.util.ArrayList;

/**
 * Positions are absolute pixel offsets, so every tile view is placed with LayoutParams carrying x
 * and y taken from rectForTile.
 */
public class GameView extends AbsoluteLayout implements Game.SquaresGameListeners {

    /**
     * These are starting values only; initColors replaces all four from resources whenever a
     * GameView is constructed, and being static, the new values apply to every instance.
     */
    public static int COLOR_BLUE = Color.rgb(0x88, 0xe3, 0xee);
    public static int COLOR_RED = Color.rgb(0xff, 0x81, 0xa7);
    public static int COLOR_ORANGE = Color.rgb(0xfd, 0xd7, 0x3d);
    public static int COLOR_PURPLE = Color.rgb(0xdc, 0xc7, 0xfc);

    private AbsoluteLayout mContentView;
    private Size mTileSize;
    private Size mSizeView;
    /**
     * Static, so the game survives recreation of this view; setSquareGame keeps it when
     * isRecreated is true.
     */
    private static Game mGame;
    private ArrayList<SquareView> mSquareViews = new ArrayList<SquareView>();
    /**
     * False from the start of a square slide until its animation ends, and after victory; touches
     * and undo are ignored meanwhile.
     */
    private boolean isReadyForAction = true;
    private Listener mListener;
    /**
     * The content layout's last screen position given to the background grid; null forces the next
     * draw to resend it.
     */
    private int[] mPrevContentLocation = null;
    private BackGroundGrid mBackView;
    private static final String TAG = GameView.class.getName();

    public GameView(Context context) {
        super(context);
        initColors();
        // Without this flag a layout would skip its own drawing pass.
        setWillNotDraw(false); //call onDraw
        setLayerType( View.LAYER_TYPE_HARDWARE, null );
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
        // Gives mSizeView an estimate before layout, because setSquareGame may need it before
        // onSizeChanged has run.
        checkSizeView();
        // Lets scaled or animated tiles draw past their parent's bounds instead of being cut off.
        setClipChildren(false);
        setLayerType( View.LAYER_TYPE_HARDWARE, null );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The real size replaces the estimate from checkSizeView and is used by later layouts, hit
        // tests and rescaling.
        mSizeView = new Size(w,h);
    }

    public void setBackgroundGrid(BackGroundGrid grid){
        mBackView = grid;
    }

    public void setListener(Listener listener){
        mListener = listener;
    }

    public void setSquareGame(Game squareGame, boolean isRecreated) {
        // On recreation the existing static game keeps its state, and the passed game is used only
        // if none exists yet.
        if (!isRecreated || mGame == null)
            mGame = squareGame;
        isReadyForAction = true;
        mGame.setGameListener(this);

        //GAME PLAYABLE AREA
        Rect gridRect = mGame.playableAreaRect;
        Size gridSize = new Size(gridRect.width(), gridRect.height());

        // Example: a 1080x1600 view and a 6x8 area give 180 and 200; the smaller, 180, is then
        // capped to 150. This makes a 900x1200 field with its origin at (90, 200).
        float scaleX = mSizeView.width / gridSize.width;
        float scaleY = mSizeView.height / gridSize.height;
        float scale = Math.min(scaleX, scaleY);
        scale = Math.min(150, scale);

        mTileSize = new Size(scale, scale);

        Size fieldSize = new Size(mTileSize.width * gridSize.width, mTileSize.height * gridSize.height);
        Point origin = new Point((int)(0.5f * (mSizeView.width - fieldSize.width)), (int)(0.5f * (mSizeView.height - fieldSize.height)));
        final RectF fieldRect = new RectF(origin.x, origin.y, origin.x + fieldSize.width, origin.y + fieldSize.height);

        LayoutParams params = new LayoutParams((int)fieldRect.width(), (int)fieldRect.height(), (int)fieldRect.left, (int)fieldRect.top);

        mContentView = new AbsoluteLayout(getContext());
        // Built anew on each call; resetGame removes the previous one first.
        addView(mContentView, params);


        setupClickListener();
        // Views are added in this order, so squares are drawn above turners and destinations.
        createDestinationViews();
        createTurnersView();
        createSquareViews();
        // Runs after the views exist, so any playable-area change it reports can be passed on to
        // onPlayableAreaChangedFromTo.
        mGame.checkPlayableAreaRect();
        mListener.onGameMovesCountChanged(mGame.movesCount());

        animateAppear();
    }

    private void setupClickListener(){
        // Deferred through the message queue so it runs after the current setup has finished. The
        // touch delegate routes touches anywhere in this view to the content layout.
        post(new Runnable() {
            @Override
            public void run() {
                // the whole view area forwards touches to the content view
                Rect rect = new Rect(0,0, (int)mSizeView.width, (int)mSizeView.height);
                setTouchDelegate(new TouchDelegate(rect, mContentView));
            }
        });

        mContentView.setClickable(true);
        mContentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Raw screen coordinates are used because moveSquareAtPosition compares them
                    // against squares' on-screen rectangles.
                    moveSquareAtPosition(motionEvent.getRawX(), motionEvent.getRawY());
                }
                return true;
            }
        });
    }

    private void moveSquareAtPosition(float x, float y){

        if(!isReadyForAction){//if not ready for action -> just return
            return;
        }

        int[] location = new int[2];
        mContentView.getLocationOnScreen(location);

        RectF childRect = new RectF();
        for(SquareView squareView : mSquareViews){
            // getLocationOnScreen already includes the content layout's scale and translation, so
            // only the child's offset inside it needs scaling to get the same screen coordinates.
            float sx = squareView.getX() * mContentView.getScaleX() + location[0];
            float sy = squareView.getY() * mContentView.getScaleY() + location[1];
            float sw = squareView.getWidth() * mContentView.getScaleX();
            float sh = squareView.getHeight() * mContentView.getScaleY();

            childRect.set(sx, sy, sx + sw, sy + sh);

            if (!childRect.contains(x, y)){
                continue;
            }

            // The loop does not stop at the first hit; moveSquare is called for every square view
            // whose rectangle contains the point.
            mGame.moveSquare(squareView.getSquare());
        }
    }


    private void createSquareViews() {

        for (Game.Square square : mGame.getSquares()) {

            //create
            SquareView sqView = new SquareView(getContext());
            // Square types map to colours through getBackColor, so a square and a destination of
            // the same type get the same colour.
            sqView.setSquare(square, getBackColor(square.type));
            mSquareViews.add(sqView);

            //set position
            Rect rectPos = rectForTile(square.position);

            LayoutParams par = new LayoutParams(rectPos.width(), rectPos.height(), rectPos.left, rectPos.top);
            mContentView.addView(sqView, par);
        }
    }

    private void createDestinationViews() {
        for (Game.Destination destination : mGame.getDestinations()) {
            DestinationView destView = new DestinationView(getContext());
            destView.setupParameters(getBackColor(destination.type));

            Rect rectPos = rectForTile(destination.position);
            LayoutParams par = new LayoutParams(rectPos.width(), rectPos.height(), rectPos.left, rectPos.top);
            mContentView.addView(destView, par);
        }
    }

    private void createTurnersView() {
        for (Game.Turner turner : mGame.getTurners()) {
            TurnerView tvView = new TurnerView(getContext());
            tvView.setupParameters(turner.moveDirection, false);

            Rect rectPos = rectForTile(turner.position);

            LayoutParams par = new LayoutParams(rectPos.width(), rectPos.height(), rectPos.left, rectPos.top);
            mContentView.addView(tvView, par);
        }
    }

    //Listeners game

    @Override
    public void onSquareMoved(Game.Square square, final Point position, Game.MoveDirection direction) {
        // Set before the slide starts and cleared in the animator's end callback, which keeps
        // moves and undo from overlapping the animation.
        isReadyForAction = false;

        //sound
        Music.instance().playSound(getContext(), Music.SoundPack.SLIDE);
        //animate
        SquareView sqView = findViewForSquare(square);
        Rect newPos = rectForTile(square.position);

        // A turn animation is played only when the view's square direction differs from the
        // reported direction.
        if(sqView.getSquare().moveDirection != direction){
            sqView.animateChangeDirection(direction);
        }

        sqView.setOnTurnerPosition(square.onTurner);
        sqView.updatePlaceType();

        ViewPropertyAnimator animator = sqView.animate();
        // Only x and y are animated; the new tile rectangle comes from the square's updated
        // position, in content-layout pixels.
        animator
                .x(newPos.left)
                .y(newPos.top)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        isReadyForAction = true;
                    }
                });
    }

    @Override
    public void onMovementComplete() {
        mListener.onGameMovesCountChanged(mGame.movesCount());

        if(mGame.isVictory()){
            // Removing the touch listener stops any further moves once the puzzle is solved.
            mContentView.setOnTouchListener(null);
            // Two steps: at 500 ms the tiles animate and the win sound plays; at 1000 ms the
            // listener is told of the victory with the final move count.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    isReadyForAction = false;
                    animateVictory();
                    Music.instance().playSound(getContext(), Music.SoundPack.WIN);
                }
            }, 500);

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    isReadyForAction = false;
                    mListener.onGameVictory(mGame.movesCount());
                }
            }, 1000);
        }
    }

    @Override
    public void onPlayableAreaChangedFromTo(Rect rect, Rect prev) {//view

        // The new area is merged with the original one (union changes rect itself), so the view
        // always fits both. The scale is capped at 1, so the content can shrink but never grows
        // past its starting size.
        Rect from = mGame.originalAreaRect;

        rect.union(from);

        Size totalSize = new Size(rect.width() * mTileSize.width, rect.height() * mTileSize.height);

        float scaleX = mSizeView.width / totalSize.width;
        float scaleY = mSizeView.height / totalSize.height;

        float scale = Math.min(1, Math.min(scaleX, scaleY));

        float leftSideDelta = (from.left - rect.left);
        float topSideDelta = (from.top - rect.top);
        float bottomSideDelta = (rect.bottom - from.bottom);
        float rightSideDelta = (rect.right - from.right);

        // The shift moves the content toward the side that grew. Example: with 150-pixel tiles and
        // an area growing one column to the left only, leftSideDelta is 1 and rightSideDelta 0, so
        // it moves 75 pixels times scale to the right.
        float xOffset = (mTileSize.width * scale) * (leftSideDelta - rightSideDelta) / 2.0f;
        float yOffset = (mTileSize.height * scale) * (topSideDelta - bottomSideDelta) / 2.0f;

        mContentView.animate().scaleX(scale);
        mContentView.animate().scaleY(scale);

        mContentView.animate().translationX(xOffset);
        mContentView.animate().translationY(yOffset);
    }

    /**
     * Converts a grid cell to pixels in the content layout; with 150-pixel tiles, cell (2, 3)
     * gives left 300, top 450, right 450, bottom 600.
     */
    private Rect rectForTile(Point tile) {
        Point origin = new Point((int) (tile.x * mTileSize.width), (int) (tile.y * mTileSize.height));
        return new Rect(origin.x, origin.y, origin.x + (int) mTileSize.width, origin.y + (int) mTileSize.height);
    }

    //helpers

    private SquareView findViewForSquare(Game.Square square) {
        // Linear search by equals over the views made in createSquareViews; returns null when none
        // matches.
        for (SquareView view : mSquareViews) {
            if (view.getSquare().equals(square)) {
                return view;
            }
        }
        return null;
    }


    //undo && restart
    public void resetGame(Game game, boolean isRecreated) {
        // A recreated game is left untouched so its saved progress is rebuilt rather than cleared.
        if (!isRecreated && mGame != null) {
            mGame.resetAllParameters();
        }

        for (SquareView v : mSquareViews) {
            v.resetAllParameters();
        }

        mSquareViews.clear();
        if (mContentView != null) {
            mContentView.removeAllViews();
            mContentView = null;
        }

        removeAllViews();

        // Clearing the saved location makes the next draw send the background grid its new size
        // and origin.
        mPrevContentLocation = null;
        setSquareGame(game, isRecreated);
    }

    public void undo(){
        // Ignored mid-animation or when the game has nothing to undo; the undo's own movement
        // reaches this view through the listener methods.
        if(!isReadyForAction || !mGame.canUndo()){
            return;
        }

        mGame.undo();
    }

    private void checkSizeView(){
        if(mSizeView == null){

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            // In landscape the side panel takes width; in portrait the panel and the level-number
            // text take height.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int panelSize = getContext().getResources().getDimensionPixelSize(R.dimen.panel_size_land);
                mSizeView = new Size(metrics.widthPixels - panelSize, metrics.heightPixels);
            }
            else {
                int panelSize = getContext().getResources().getDimensionPixelSize(R.dimen.panel_size);
                int textLevelSize = getContext().getResources().getDimensionPixelSize(R.dimen.text_size_button_level_number);
                mSizeView = new Size(metrics.widthPixels, metrics.heightPixels - panelSize - textLevelSize);
            }
        }
    }

    private void animateAppear(){
        for(int i = 0, t = mContentView.getChildCount(); i < t; i++){

            View child = mContentView.getChildAt(i);
            // Both pivots use the tile width because tiles are square, so each tile scales about
            // its own centre.
            child.setPivotX(mTileSize.width / 2.0f);
            child.setPivotY(mTileSize.width / 2.0f);

            AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.anim.object_scaling);
            set.setTarget(child);
            set.start();
        }
    }

    private void animateVictory(){
        for(int i = 0, t = mContentView.getChildCount(); i < t; i++){

            View child = mContentView.getChildAt(i);

            // Integer division, so an odd width puts the pivot half a pixel off centre.
            child.setPivotX(child.getWidth() / 2);
            child.setPivotY(child.getWidth() / 2);

            AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.anim.animate_victory);
            set.setTarget(child);
            set.start();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Called on every draw, after the children, so the background grid follows the content
        // layout's position while it scales and moves.
        resizeBackGrid();
    }

    private void resizeBackGrid(){
        //check position changed

        int[] location = new int[2];
        mContentView.getLocationOnScreen(location);

        // The grid is re-laid out only when the screen position has changed, and is given the tile
        // size after the content layout's current scale.
        if(mPrevContentLocation == null || (mPrevContentLocation[0] != location[0] || mPrevContentLocation[1] != location[1])) {
            mPrevContentLocation = location;
            mBackView.requestLayoutWithNewSizeTile(mTileSize.width * mContentView.getScaleX(), new Point(location[0], location[1]));
        }

        // Schedules another draw at once, so this check repeats on every frame.
        invalidate();
    }

    private int getBackColor(int type){
        // Types 0 to 3 map to purple, red, orange and blue; any other type stays white.
        int color = Color.WHITE;

        switch (type){
            case 0 : {
                color = COLOR_PURPLE;
                break;
            }
            case 1 : {
                color = COLOR_RED;
                break;
            }
            case 2 : {
                color = COLOR_ORANGE;
                break;
            }
            case 3 : {
                color = COLOR_BLUE;
                break;
            }
        }

        return color;
    }

    private void initColors(){
        COLOR_PURPLE = getResources().getColor(R.color.color_purple);
        COLOR_RED = getResources().getColor(R.color.color_red);
        COLOR_ORANGE = getResources().getColor(R.color.color_orange);
        COLOR_BLUE = getResources().getColor(R.color.color_blue);
    }

    /**
     * A mutable width and height pair in pixels or tiles, depending on use.
     */
    public class Size{
        public Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
        public float width;
        public float height;
    }

    /**
     * Receives the move count after setup and after each finished move, and the final count once
     * the victory delay has passed.
     */
    public interface Listener{
        void onGameMovesCountChanged(int movesCount);
        void onGameVictory(int movesCount);
    }
}
