/*
 * Builds a Game for a level number from the JSON asset levels/<number>.json. getGameForLevel reads
 * the text, fills the game's squares, destinations, turners and edge insets from the Squares,
 * Dests, Turners and EdgeInsets keys, and only then calls setup. Each extractor catches its own
 * JSONException and returns what it has built so far. A malformed part therefore comes out short
 * or defaulted while the other parts still load.
 */
package com.melleria.manic.squares;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.melleria.manic.squares.Logic.Game;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseLevel {

    public static final String PATH_LEVELS = "levels/";
    private static final String TAG = ParseLevel.class.getName();
    /**
     * One-letter type codes used in level files; getType applies this map to both squares and
     * destinations, so they share one numbering.
     */
    public static final Map<String, Integer> SQUARE_TYPES = new HashMap<String, Integer>() {
        {
            put("d",0);
            put("r",1);
            put("g",2);
            put("b",3);
        }
    };
    private Context mCtx;

    public ParseLevel(Context ctx){
        this.mCtx = ctx;
    }

    public Game getGameForLevel(int levelNumber) {
        Game game = new Game();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(loadJSONFromAsset(levelNumber));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new Game and new lists are built on every call, so no data carries over from a
        // previously loaded level.
        game.setSquares(extractSquares(jsonObject));
        game.setDestinations(extractDestinations(jsonObject));
        game.setTurners(extractTurners(jsonObject));
        game.setEdgeInsets(extractEdgeInsets(jsonObject));
        game.setup();

        return game;
    }

    /**
     * Reads the whole asset with one read sized by available() and decodes it as UTF-8; it returns
     * null if the file cannot be opened or read. Level 7, for example, reads levels/7.json.
     */
    public String loadJSONFromAsset(int levelNumber) {
        String json = null;
        try {
            InputStream is = mCtx.getAssets().open(PATH_LEVELS+levelNumber+".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    private ArrayList<Game.Square> extractSquares(JSONObject obj) {
        ArrayList<Game.Square> list = new ArrayList<Game.Square>();
        try {
            // org.json's getJSONArray throws JSONException when the key is missing, which the
            // catch turns into an empty list; elements are added in file order.
            JSONArray array = obj.getJSONArray("Squares");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jObj = array.getJSONObject(i);
                    list.add(extractSquare(jObj));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private Game.Square extractSquare(JSONObject jObj) {
        Game.Square square = new Game.Square();

        try {
            // Example element: type r, x 2, y 3, dir u gives type 1, position (2,3) and
            // MOVE_DIRECTION_UP. If a field throws, the fields after it keep their defaults, but
            // the square is still returned and added.
            square.type = getType(jObj.getString("type"));
            square.position = new Point(jObj.getInt("x"), jObj.getInt("y"));
            square.moveDirection = extractDirection(jObj.getString("dir"));
            Log.v(TAG, "need EXTRACT pos=" + square.position + " dir=" + square.moveDirection);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return square;
    }

    private ArrayList<Game.Destination> extractDestinations(JSONObject obj) {
        ArrayList<Game.Destination> list = new ArrayList<Game.Destination>();
        try {
            JSONArray array = obj.getJSONArray("Dests");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jObj = array.getJSONObject(i);
                    list.add(extractDestination(jObj));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private Game.Destination extractDestination(JSONObject jObj) {
        Game.Destination destination = new Game.Destination();

        try {
            // Destinations carry a type and a position but no direction; on error, fields are
            // partly filled just as for squares.
            destination.type = getType(jObj.getString("type"));
            destination.position = new Point(jObj.getInt("x"), jObj.getInt("y"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return destination;
    }

    private  ArrayList<Game.Turner> extractTurners(JSONObject obj) {
        ArrayList<Game.Turner> list = new ArrayList<Game.Turner>();
        try {
            JSONArray array = obj.getJSONArray("Turners");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jObj = array.getJSONObject(i);
                    list.add(extractTurner(jObj));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private Game.Turner extractTurner(JSONObject jObj) {
        Game.Turner turner = new Game.Turner();

        try {
            // Turners carry a direction and a position but no type.
            turner.moveDirection = extractDirection(jObj.getString("dir"));
            turner.position = new Point(jObj.getInt("x"), jObj.getInt("y"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return turner;
    }

    /**
     * Starts from the no-argument EdgeInsets, so a missing EdgeInsets object keeps the default.
     * The constructor runs only after all four getInt calls (l, u, r, d) succeed, so one bad value
     * keeps the whole default rather than a mix.
     */
    private Game.EdgeInsets extractEdgeInsets(JSONObject obj) {
        Game.EdgeInsets edgeInsets = new Game.EdgeInsets();
        try {
            JSONObject edgeObj = obj.getJSONObject("EdgeInsets");
            if (edgeObj != null) {
                edgeInsets = new Game.EdgeInsets(edgeObj.getInt("l"),edgeObj.getInt("u"),edgeObj.getInt("r"),edgeObj.getInt("d"));
                 Log.v(TAG,"Left =" + edgeObj.getInt("l"));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return edgeInsets;
    }

    /**
     * Case-insensitive: l, u and d select left, up and down, and any other string, r included,
     * gives right.
     */
    private Game.MoveDirection extractDirection(String direction) {
        return direction.equalsIgnoreCase("l") ? Game.MoveDirection.MOVE_DIRECTION_LEFT : direction.equalsIgnoreCase("u") ? Game.MoveDirection.MOVE_DIRECTION_UP : direction.equalsIgnoreCase("d") ? Game.MoveDirection.MOVE_DIRECTION_DOWN : Game.MoveDirection.MOVE_DIRECTION_RIGHT;
    }

    private int getType(String type) {
        return SQUARE_TYPES.get(type);
    }
}
