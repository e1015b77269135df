/*
 * Loads localized text rows from the GameTexts table by gameTextId, row _id or key, without naming
 * a database file, unlike the models here that pass UserInfoDB.db. The id constructors run their
 * query into mCursor. getGameTextByKey builds the record on a cursor already moved to its first
 * row. getGameTextStringByKey reads the value column from that record and then invalidates it.
 */
package com.dralatix.quickstart.model;

import android.database.Cursor;

import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.activerecord.Database;

public class GameText extends ActiveRecord {

    public static final String TABLE_NAME = Database.TABLES_INFO.TABLES.GameTexts.toString();

    public static final String GameTextId = "gameTextId";
    public static final String GameTextKey = "gameTextKey";
    public static final String Locale = "locale";
    public static final String Value = "value";

    public static final String GAME_LEADERBOARD_CSS = "gameLeaderboardCSS";
    public static final String GAME_LEADERBOARD_HTML = "gameLeaderboardHTML";
    public static final String GAME_INSTRUCTIONS_KEY = "gameInstruction";

    public GameText(Cursor cursor) {
        super(TABLE_NAME, cursor);
    }

    public GameText(Cursor cursor, int position) {
        super(TABLE_NAME, cursor, position);
    }

    /**
     * The id goes to setWhereClause as a value rather than being spliced into a hand-written where
     * string.
     */
    public GameText(String gameTextId){
        super(TABLE_NAME);
        mCursor = new QueryBuilder().setSelect("*").setFrom(TABLE_NAME).setWhereClause(GameTextId, gameTextId).execute();
    }

    /**
     * The numeric _id is concatenated directly; a long can only render as digits and an optional
     * minus sign.
     */
    public GameText(long _id){
        super(TABLE_NAME);
        mCursor = new QueryBuilder().setSelect("*").setFrom(TABLE_NAME).setWhere("_id=" + _id).execute();
    }

    /**
     * Returns a record on the first active row with this key, or null when the key is null or no
     * active row matches. The cursor is moved to the first row before the record is built on it,
     * and closed when no row matches.
     */
    public static GameText getGameTextByKey(String gameTextKey) {
        GameText result = null;
        if(gameTextKey != null) {
            Cursor cursor = new QueryBuilder()
                    .setSelect("*")
                    .setFrom(TABLE_NAME)
                    .setWhereClause("qmActive", "1")
                    .setWhereClause(GameTextKey, gameTextKey).execute();

            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new GameText(cursor);
            } else {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns "" rather than null when the key is null or has no active row. When a row is found,
     * the record is invalidated once its value has been read.
     */
    public static String getGameTextStringByKey(String gameTextKey) {
        String result = "";
        GameText g = getGameTextByKey(gameTextKey);
        if(g != null) {
            result = g.getString(Value);
            g.invalidate();
        }
        return result;
    }

}
