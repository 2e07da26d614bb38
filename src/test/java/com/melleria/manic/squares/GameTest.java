/*
 * Unit tests of the puzzle rules, with the test itself as the game's listener, recording each
 * callback as a text line so the order of events can be checked. A hand-built row level exercises
 * setup, pushing, turners, undo, area changes and reset. The levels parsed from the app's
 * resources are each solved by a breadth-first search that drives moveSquare and undo, so every
 * level must be winnable within its tap limit.
 */
package com.melleria.manic.squares;

import static com.melleria.manic.squares.Logic.Game.MoveDirection.MOVE_DIRECTION_LEFT;
import static com.melleria.manic.squares.Logic.Game.MoveDirection.MOVE_DIRECTION_RIGHT;
import static com.melleria.manic.squares.Logic.Game.MoveDirection.MOVE_DIRECTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;

import com.melleria.manic.squares.Logic.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameTest implements Game.SquaresGameListeners {

    /**
     * Cleared inside tests once earlier events are done, so only the events of the step under test
     * remain.
     */
    private final List<String> heard = new ArrayList<String>();

    @Override
    public void onSquareMoved(Game.Square square, Point position, Game.MoveDirection direction) {
        heard.add("moved " + square.type + " from " + position + " " + direction + " to " + square.position + " " + square.moveDirection);
    }

    @Override
    public void onMovementComplete() {
        heard.add("complete");
    }

    @Override
    public void onPlayableAreaChangedFromTo(Rect rect, Rect prev) {
        heard.add("area " + rect.toShortString());
    }

    private static Game.Square square(int type, int x, int y, Game.MoveDirection dir) {
        Game.Square s = new Game.Square();
        s.type = type;
        s.position = new Point(x, y);
        s.moveDirection = dir;
        return s;
    }

    /** Three squares in a row, the first facing the others; a turner up at (3,0); destination of type 1 at (2,0). */
    private Game rowGame() {
        // Before setup the pieces span (0,0) to (3,0); insets left 1 and down 2 grow that box to
        // [-1,0][4,3], and shifting by +1 puts the squares at (1,0), (2,0), (3,0), the destination
        // at (3,0) and the turner at (4,0).
        Game game = new Game();
        game.setSquares(new ArrayList<Game.Square>(Arrays.asList(square(0, 0, 0, MOVE_DIRECTION_RIGHT),
                square(1, 1, 0, MOVE_DIRECTION_LEFT), square(2, 2, 0, MOVE_DIRECTION_LEFT))));
        Game.Destination d = new Game.Destination();
        d.type = 1;
        d.position = new Point(2, 0);
        game.setDestinations(new ArrayList<Game.Destination>(Arrays.asList(d)));
        Game.Turner t = new Game.Turner();
        t.moveDirection = MOVE_DIRECTION_UP;
        t.position = new Point(3, 0);
        game.setTurners(new ArrayList<Game.Turner>(Arrays.asList(t)));
        game.setEdgeInsets(new Game.EdgeInsets(1, 0, 0, 2));
        game.setup();
        // Attached after setup, so the first area this listener hears is whatever the first check
        // finds.
        game.setGameListener(this);
        return game;
    }

    @Test
    public void setupShiftsPiecesIntoTheAreaGrownByInsets() {
        Game game = rowGame();
        assertEquals(new Rect(0, 0, 5, 3), game.playableAreaRect);
        assertEquals(new Point(1, 0), game.getSquares().get(0).position);
        assertEquals(1, game.getSquares().get(2).placeType);
        assertEquals(-1, game.getSquares().get(1).placeType);
    }

    @Test
    public void pushMovesTheRowAndTurnersTurnPushedSquares() {
        Game game = rowGame();
        List<Game.Square> s = game.getSquares();
        // The row is (1,0), (2,0), (3,0) and stops at the empty (4,0); each moves one right, so
        // the last lands on the turner and turns up, while the middle one keeps LEFT.
        game.moveSquare(s.get(0));
        assertEquals(new Point(2, 0), s.get(0).position);
        assertEquals(new Point(4, 0), s.get(2).position);
        assertEquals(MOVE_DIRECTION_LEFT, s.get(1).moveDirection);
        assertEquals(MOVE_DIRECTION_UP, s.get(2).moveDirection);
        assertTrue(s.get(2).onTurner);
        // the square of type 1 now stands on the destination of type 1
        assertEquals(1, s.get(1).placeType);
        assertEquals(-1, s.get(2).placeType);
        assertTrue(game.isVictory());
        // Events come in row order, then the first area report, since nothing was told before,
        // then completion.
        assertEquals(Arrays.asList(
                "moved 0 from Point(1, 0) MOVE_DIRECTION_RIGHT to Point(2, 0) MOVE_DIRECTION_RIGHT",
                "moved 1 from Point(2, 0) MOVE_DIRECTION_LEFT to Point(3, 0) MOVE_DIRECTION_LEFT",
                "moved 2 from Point(3, 0) MOVE_DIRECTION_LEFT to Point(4, 0) MOVE_DIRECTION_UP",
                "area [0,0][5,3]", "complete"), heard);
    }

    @Test
    public void undoPutsEverySquareOfThePushBack() {
        Game game = rowGame();
        List<Game.Square> s = game.getSquares();
        game.moveSquare(s.get(0));
        heard.clear();
        assertTrue(game.canUndo());
        // Undo reports the squares in the order they were pushed, so the third event is the square
        // leaving the turner; no area event comes between, because the area is unchanged.
        game.undo();
        assertEquals(0, game.movesCount());
        assertFalse(game.canUndo());
        assertEquals(new Point(3, 0), s.get(2).position);
        assertEquals(MOVE_DIRECTION_LEFT, s.get(2).moveDirection);
        assertFalse(s.get(2).onTurner);
        assertEquals(1, s.get(2).placeType);
        assertFalse(game.isVictory());
        assertEquals("moved 2 from Point(4, 0) MOVE_DIRECTION_UP to Point(3, 0) MOVE_DIRECTION_LEFT", heard.get(2));
        assertEquals("complete", heard.get(3));
    }

    @Test
    public void areaGrowsWhileASquareStandsOutsideAndShrinksWhenItReturns() {
        Game game = rowGame();
        // The second check finds the same area as the first and stays silent.
        game.checkPlayableAreaRect();
        game.checkPlayableAreaRect();
        assertEquals(Arrays.asList("area [0,0][5,3]"), heard);
        game.moveSquare(game.getSquares().get(0));
        heard.clear();
        // Now at (2,0), (3,0), (4,0), the row is pushed one more right, so the last square reaches
        // x = 5 and the area widens to 6.
        game.moveSquare(game.getSquares().get(0));
        assertTrue(heard.contains("area [0,0][6,3]"));
        heard.clear();
        game.undo();
        assertTrue(heard.contains("area [0,0][5,3]"));
    }

    @Test
    public void resetDropsTheListenerAndTheHistory() {
        Game game = rowGame();
        game.moveSquare(game.getSquares().get(0));
        // With the listener and history dropped, the next move is heard by nobody and is the only
        // one counted.
        game.resetAllParameters();
        heard.clear();
        game.moveSquare(game.getSquares().get(0));
        assertTrue(heard.isEmpty());
        assertEquals(1, game.movesCount());
    }

    @Test
    public void levelWithoutTurnersHasNoneAndKeepsItsInsets() {
        Game game = new ParseLevel(RuntimeEnvironment.getApplication()).getGameForLevel(1);
        assertTrue(game.getTurners().isEmpty());
        assertEquals(new Rect(0, 0, 5, 3), game.playableAreaRect);
        assertEquals(new Point(3, 1), game.getDestinations().get(0).position);
    }

    /** Fewest taps of the levels that have a fewest-taps achievement. */
    private static final int[][] TAP_LIMITS = {{3, 6}, {9, 10}, {11, 12}, {15, 8}, {18, 20}, {23, 15}, {25, 50}, {32, 21}, {36, 99}};

    @Test
    public void everyLevelCanBeWonWithinItsTaps() {
        // Each TAP_LIMITS pair is {level, taps}; levels missing from it get 30 taps.
        Map<Integer, Integer> limits = new HashMap<Integer, Integer>();
        for (int[] limit : TAP_LIMITS) {
            limits.put(limit[0], limit[1]);
        }
        for (int level = 1; level <= Settings.COUNT_LEVELS; level++) {
            Game game = new ParseLevel(RuntimeEnvironment.getApplication()).getGameForLevel(level);
            // A fresh Game per level, since solve leaves the squares in whatever state it last
            // restored.
            List<Integer> taps = solve(game, limits.containsKey(level) ? limits.get(level) : 30);
            assertNotNull("level " + level, taps);
        }
    }

    /**
     * Breadth-first search over moveSquare and undo, keeping squares within 3 tiles of the field:
     * the indexes of the squares to tap, fewest first, or null within maxTaps.
     */
    public static List<Integer> solve(Game game, int maxTaps) {
        // The same list the game holds, so restore and moveSquare act on these very objects.
        List<Game.Square> squares = game.getSquares();
        Rect bounds = new Rect(game.originalAreaRect);
        // Negative insets grow the rect: an original (0,0,5,3) gives (-3,-3,8,6), and any state
        // with a square outside it is dropped.
        bounds.inset(-3, -3);
        // Each state maps to the first tap path that reached it; breadth-first order makes that
        // path a shortest one.
        Map<String, List<Integer>> seen = new HashMap<String, List<Integer>>();
        ArrayDeque<String> queue = new ArrayDeque<String>();
        String start = key(squares);
        seen.put(start, new ArrayList<Integer>());
        queue.add(start);
        while (!queue.isEmpty()) {
            String state = queue.poll();
            List<Integer> path = seen.get(state);
            restore(game, state);
            if (game.isVictory()) {
                return path;
            }
            // A state at the limit is still tested for victory but not expanded, so a win needing
            // exactly maxTaps taps is found.
            if (path.size() >= maxTaps) {
                continue;
            }
            for (int i = 0; i < squares.size(); i++) {
                // Each trial move is undone right away, so the game returns to the polled state
                // before the next square is tried and its move history stays empty.
                game.moveSquare(squares.get(i));
                String next = key(squares);
                boolean inside = true;
                for (Game.Square s : squares) {
                    inside &= bounds.contains(s.position.x, s.position.y);
                }
                game.undo();
                if (inside && !seen.containsKey(next)) {
                    List<Integer> nextPath = new ArrayList<Integer>(path);
                    nextPath.add(i);
                    seen.put(next, nextPath);
                    queue.add(next);
                }
            }
        }
        // Null once every state within the limit and the bounds has been tried without a win.
        return null;
    }

    /**
     * One "x,y,ordinal;" entry per square in list order; the row level starts as
     * 1,0,1;2,0,0;3,0,0;.
     */
    private static String key(List<Game.Square> squares) {
        StringBuilder b = new StringBuilder();
        for (Game.Square s : squares) {
            b.append(s.position.x).append(',').append(s.position.y).append(',').append(s.moveDirection.ordinal()).append(';');
        }
        return b.toString();
    }

    /** Plays the state back through the rules' own fields: the squares' tiles and ways. */
    private static void restore(Game game, String state) {
        // String.split drops the trailing empty piece, so there is one part per square.
        String[] parts = state.split(";");
        for (int i = 0; i < parts.length; i++) {
            String[] v = parts[i].split(",");
            Game.Square s = game.getSquares().get(i);
            // Only tile and way are set; onTurner and placeType keep old values, and neither
            // isVictory nor moveSquare reads them.
            s.position = new Point(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
            s.moveDirection = Game.MoveDirection.values()[Integer.parseInt(v[2])];
        }
    }
}
