package com.melleria.manic.squares.Logic;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Rules of the puzzle. A tapped square moves one tile its way and pushes the squares in a row in
 * front of it; a square that lands on a turner takes the turner's way. The level is won when every
 * destination holds a square of its type.
 */
public class Game {

    /**
     * The field in tiles, with the pieces shifted so that it starts at (0,0).
     */
    public Rect playableAreaRect;
    /**
     * A copy of playableAreaRect, which the area never shrinks below.
     */
    public Rect originalAreaRect;

    private ArrayList<Square> mSquares = new ArrayList<Square>();
    private ArrayList<Destination> mDestinations = new ArrayList<Destination>();
    private ArrayList<Turner> mTurners = new ArrayList<Turner>();
    private EdgeInsets mEdgeInsets = new EdgeInsets();
    private SquaresGameListeners mListener;
    /**
     * The area that the current listener was told last, null when it was told none.
     */
    private Rect mToldAreaRect;
    /**
     * One entry a move: the state of every square that the move moved, before it moved.
     */
    private ArrayList<ArrayList<SquareState>> mMoves = new ArrayList<ArrayList<SquareState>>();

    public void setSquares(ArrayList<Square> squares) {
        mSquares = squares;
    }

    public void setDestinations(ArrayList<Destination> destinations) {
        mDestinations = destinations;
    }

    public void setTurners(ArrayList<Turner> turners) {
        mTurners = turners;
    }

    public void setEdgeInsets(EdgeInsets edgeInsets) {
        mEdgeInsets = edgeInsets;
    }

    public ArrayList<Square> getSquares() {
        return mSquares;
    }

    public ArrayList<Destination> getDestinations() {
        return mDestinations;
    }

    public ArrayList<Turner> getTurners() {
        return mTurners;
    }

    public void setGameListener(SquaresGameListeners listener) {
        mListener = listener;
        mToldAreaRect = null;
    }

    /**
     * Grows the bounding box of every piece by the insets and shifts the pieces so that it starts
     * at (0,0).
     */
    public void setup() {
        ArrayList<Point> positions = new ArrayList<Point>();
        for (Square square : mSquares) {
            positions.add(square.position);
        }
        for (Destination destination : mDestinations) {
            positions.add(destination.position);
        }
        for (Turner turner : mTurners) {
            positions.add(turner.position);
        }

        Rect box = new Rect();
        for (Point p : positions) {
            box.union(p.x, p.y, p.x + 1, p.y + 1);
        }
        box.set(box.left - mEdgeInsets.left, box.top - mEdgeInsets.up,
                box.right + mEdgeInsets.right, box.bottom + mEdgeInsets.down);

        for (Point p : positions) {
            p.offset(-box.left, -box.top);
        }
        playableAreaRect = new Rect(0, 0, box.width(), box.height());
        originalAreaRect = new Rect(playableAreaRect);

        for (Square square : mSquares) {
            updateSquarePlace(square);
        }
    }

    public void moveSquare(Square square) {
        // the tapped square and the unbroken row of squares in front of it
        ArrayList<Square> row = new ArrayList<Square>();
        Point delta = deltaFor(square.moveDirection);
        Square next = square;
        while (next != null) {
            row.add(next);
            next = squareAt(next.position.x + delta.x, next.position.y + delta.y);
        }

        ArrayList<SquareState> move = new ArrayList<SquareState>();
        for (Square moved : row) {
            move.add(new SquareState(moved));
            moved.position = new Point(moved.position.x + delta.x, moved.position.y + delta.y);
            Turner turner = turnerAt(moved.position);
            if (turner != null) {
                moved.moveDirection = turner.moveDirection;
            }
            updateSquarePlace(moved);
        }
        mMoves.add(move);

        notifySquaresMoved(move);
    }

    public int movesCount() {
        return mMoves.size();
    }

    public boolean canUndo() {
        return !mMoves.isEmpty();
    }

    public void undo() {
        if (!canUndo()) {
            return;
        }
        ArrayList<SquareState> move = mMoves.remove(mMoves.size() - 1);
        ArrayList<SquareState> undone = new ArrayList<SquareState>();
        for (SquareState state : move) {
            undone.add(new SquareState(state.square));
            state.restore();
            updateSquarePlace(state.square);
        }
        notifySquaresMoved(undone);
    }

    public boolean isVictory() {
        for (Destination destination : mDestinations) {
            Square square = squareAt(destination.position.x, destination.position.y);
            if (square == null || square.type != destination.type) {
                return false;
            }
        }
        return true;
    }

    /**
     * The area is the original one united with every square's tile; the listener hears when it
     * differs from the one it was told last.
     */
    public void checkPlayableAreaRect() {
        Rect area = new Rect(originalAreaRect);
        for (Square square : mSquares) {
            area.union(square.position.x, square.position.y, square.position.x + 1, square.position.y + 1);
        }
        if (mListener != null && !area.equals(mToldAreaRect)) {
            Rect prev = mToldAreaRect;
            mToldAreaRect = area;
            mListener.onPlayableAreaChangedFromTo(new Rect(area), prev);
        }
    }

    public void resetAllParameters() {
        mListener = null;
        mToldAreaRect = null;
        mMoves.clear();
    }

    /**
     * Tells the listener of each square in the states, with the tile and way it had before, then
     * checks the area and completes the movement.
     */
    private void notifySquaresMoved(ArrayList<SquareState> states) {
        if (mListener != null) {
            for (SquareState state : states) {
                mListener.onSquareMoved(state.square, state.position, state.moveDirection);
            }
        }
        checkPlayableAreaRect();
        if (mListener != null) {
            mListener.onMovementComplete();
        }
    }

    private void updateSquarePlace(Square square) {
        square.onTurner = turnerAt(square.position) != null;
        square.placeType = -1;
        for (Destination destination : mDestinations) {
            if (destination.position.equals(square.position)) {
                square.placeType = destination.type;
            }
        }
    }

    private Square squareAt(int x, int y) {
        for (Square square : mSquares) {
            if (square.position.x == x && square.position.y == y) {
                return square;
            }
        }
        return null;
    }

    private Turner turnerAt(Point position) {
        for (Turner turner : mTurners) {
            if (turner.position.equals(position)) {
                return turner;
            }
        }
        return null;
    }

    private static Point deltaFor(MoveDirection direction) {
        switch (direction) {
            case MOVE_DIRECTION_LEFT:
                return new Point(-1, 0);
            case MOVE_DIRECTION_RIGHT:
                return new Point(1, 0);
            case MOVE_DIRECTION_UP:
                // up is towards growing y, the way TurnerView and SquareView draw it
                return new Point(0, 1);
            default:
                return new Point(0, -1);
        }
    }

    private static class SquareState {
        final Square square;
        final Point position;
        final MoveDirection moveDirection;

        SquareState(Square square) {
            this.square = square;
            position = square.position;
            moveDirection = square.moveDirection;
        }

        void restore() {
            square.position = position;
            square.moveDirection = moveDirection;
        }
    }

    public enum MoveDirection {
        MOVE_DIRECTION_LEFT, MOVE_DIRECTION_RIGHT, MOVE_DIRECTION_UP, MOVE_DIRECTION_DOWN
    }

    public static class Square {
        public int type;
        public Point position;
        public MoveDirection moveDirection;
        public boolean onTurner;
        /**
         * The type of the destination under the square, -1 for none.
         */
        public int placeType = -1;
    }

    public static class Destination {
        public int type;
        public Point position;
    }

    public static class Turner {
        public MoveDirection moveDirection;
        public Point position;
    }

    public static class EdgeInsets {
        public int left;
        public int up;
        public int right;
        public int down;

        public EdgeInsets() {
        }

        public EdgeInsets(int l, int u, int r, int d) {
            left = l;
            up = u;
            right = r;
            down = d;
        }
    }

    public interface SquaresGameListeners {
        void onSquareMoved(Square square, Point position, MoveDirection direction);

        void onMovementComplete();

        void onPlayableAreaChangedFromTo(Rect rect, Rect prev);
    }
}
