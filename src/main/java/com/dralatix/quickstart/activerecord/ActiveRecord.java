package com.dralatix.quickstart.activerecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dralatix.quickstart.configuration.Globals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * A record of one table in one database (ConferenceDB.db unless named). It reads the row it was
 * built on: a cursor's current row, the given position, or the first row of the query that a
 * subclass's constructor put in mCursor. Values that are set win over that row.
 */
public class ActiveRecord {

    protected Cursor mCursor;

    // The cursor's row this record reads; -1 reads the first row
    private int mPosition = -1;

    private final String mTableName;
    private final String mDatabaseName;
    private final ContentValues mValues = new ContentValues();

    public ActiveRecord() {
        this(null);
    }

    public ActiveRecord(String tableName) {
        this(tableName, Database.CONFERENCE_DB);
    }

    public ActiveRecord(String tableName, String databaseName) {
        mTableName = tableName;
        mDatabaseName = databaseName;
    }

    public ActiveRecord(String tableName, Cursor cursor) {
        this(tableName, cursor, Database.CONFERENCE_DB);
    }

    public ActiveRecord(String tableName, Cursor cursor, int position) {
        this(tableName, cursor, position, Database.CONFERENCE_DB);
    }

    public ActiveRecord(String tableName, Cursor cursor, String databaseName) {
        this(tableName, cursor, cursor.getPosition(), databaseName);
    }

    public ActiveRecord(String tableName, Cursor cursor, int position, String databaseName) {
        this(tableName, databaseName);
        mCursor = cursor;
        mPosition = position;
    }

    /**
     * A ConferenceDB record read from the row whose id column holds this id.
     */
    protected ActiveRecord(String tableName, String idColumn, String id) {
        this(tableName);
        mCursor = new QueryBuilder().setSelect("*").setFrom(tableName).setWhereClause(idColumn, id).execute();
    }

    public ActiveRecord(JSONObject object, String tableName) {
        this(object, tableName, Database.CONFERENCE_DB);
    }

    /**
     * Takes the keys that are columns of the table and leaves the others. A table that the
     * database does not have ends in a NullPointerException.
     */
    public ActiveRecord(JSONObject object, String tableName, String databaseName) {
        this(tableName, databaseName);
        HashSet<String> columns = getDatabase().getColumns(tableName);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (columns.contains(key)) {
                setValue(key, object.isNull(key) ? null : object.opt(key));
            }
        }
    }

    private Database getDatabase() {
        return Database.getInstance(Globals.context, mDatabaseName);
    }

    private boolean moveToRow() {
        return mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(Math.max(mPosition, 0));
    }

    public void setValue(String column, String value) {
        mValues.put(column, value);
    }

    public void setValue(String column, Object value) {
        mValues.putObject(column, value);
    }

    public String getString(String column) {
        if (mValues.containsKey(column)) {
            return mValues.getAsString(column);
        }
        int index = moveToRow() ? mCursor.getColumnIndex(column) : -1;
        return index < 0 ? null : mCursor.getString(index);
    }

    public long getLong(String column) {
        String value = getString(column);
        return value == null ? 0 : Long.parseLong(value);
    }

    public boolean getBoolean(String column) {
        String value = getString(column);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    // The row's columns of this table, with the set values over them
    private ContentValues getValues() {
        ContentValues values = new ContentValues();
        if (moveToRow()) {
            for (String column : getDatabase().getColumns(mTableName)) {
                int index = mCursor.getColumnIndex(column);
                if (index >= 0) {
                    values.put(column, mCursor.getString(index));
                }
            }
        }
        values.putAll(mValues);
        return values;
    }

    /**
     * The column that finds this record's row: the table's id column, such as messageId for
     * Messages, when it is set, else _id.
     */
    private String getKeyColumn() {
        String idColumn = Character.toLowerCase(mTableName.charAt(0))
                + mTableName.substring(1).replaceAll("s$", "") + "Id";
        return getString(idColumn) != null ? idColumn : "_id";
    }

    public boolean exists() {
        String key = getKeyColumn();
        if (getString(key) == null) {
            return false;
        }
        Cursor cursor = new QueryBuilder(Globals.context, mDatabaseName).setSelect("_id").setFrom(mTableName)
                .setWhereClause(key, getString(key)).execute();
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Updates the stored row when it exists, else inserts one.
     */
    public void save() throws Exception {
        SQLiteDatabase db = getDatabase().getSQLiteDatabase();
        if (exists()) {
            String key = getKeyColumn();
            db.update(mTableName, getValues(), key + " = ?", new String[] {getString(key)});
        } else {
            db.insertOrThrow(mTableName, null, getValues());
        }
    }

    /**
     * Inserts the row, replacing any row that has the same unique key.
     */
    public void replace() throws Exception {
        getDatabase().getSQLiteDatabase().replaceOrThrow(mTableName, null, getValues());
    }

    public void invalidate() {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;
        mValues.clear();
    }

    /**
     * The record's title; records that have one override this.
     */
    public String getDisplayName() {
        return "";
    }

    public String getHeaderText() {
        return getDisplayName();
    }

    /**
     * Builds and runs a SELECT on one database. Where-clauses add up with AND; values given to
     * setWhereClause are bound as parameters, while setWhere and setWhereOr take SQL as it is.
     */
    public static class QueryBuilder {

        public enum JOIN_TYPE {
            INNER_JOIN
        }

        private final Database mDatabase;
        private String mSelect = "*";
        private String mFrom;
        private String mJoin = "";
        private final ArrayList<String> mWhere = new ArrayList<String>();
        private final ArrayList<String> mWhereArgs = new ArrayList<String>();
        private String mGroupBy;
        private final ArrayList<String> mOrderBy = new ArrayList<String>();

        public QueryBuilder() {
            this(Globals.context, Database.CONFERENCE_DB);
        }

        public QueryBuilder(Context context, String databaseName) {
            mDatabase = Database.getInstance(context, databaseName);
        }

        public QueryBuilder setSelect(String select) {
            mSelect = select;
            return this;
        }

        public QueryBuilder setFrom(String table) {
            mFrom = table;
            return this;
        }

        public QueryBuilder setWhere(String... clauses) {
            for (String clause : clauses) {
                mWhere.add("(" + clause + ")");
            }
            return this;
        }

        public QueryBuilder setWhereClause(String column, String value) {
            mWhere.add(column + " = ?");
            mWhereArgs.add(value);
            return this;
        }

        public QueryBuilder setWhereClause(String table, String column, String value) {
            return setWhereClause(table + "." + column, value);
        }

        /**
         * The clauses are ORed together into one where-clause.
         */
        public QueryBuilder setWhereOr(String... clauses) {
            mWhere.add("(" + TextUtils.join(" OR ", clauses) + ")");
            return this;
        }

        /**
         * Joins the table where its column equals otherColumn of the FROM table.
         */
        public QueryBuilder setJoinClause(JOIN_TYPE type, String table, String column, String otherColumn) {
            mJoin += " " + type.name().replace('_', ' ') + " " + table + " ON " + table + "." + column
                    + " = " + mFrom + "." + otherColumn;
            return this;
        }

        public QueryBuilder setGroupBy(String groupBy) {
            mGroupBy = groupBy;
            return this;
        }

        public QueryBuilder setOrderBy(String... orderBy) {
            Collections.addAll(mOrderBy, orderBy);
            return this;
        }

        /**
         * Orders by table.column, or by the column alone when table is empty.
         */
        public QueryBuilder setOrderByWithOverride(String column, String table) {
            mOrderBy.add(TextUtils.isEmpty(table) ? column : table + "." + column);
            return this;
        }

        public Cursor execute() {
            String sql = "SELECT " + mSelect + " FROM " + mFrom + mJoin;
            if (!mWhere.isEmpty()) {
                sql += " WHERE " + TextUtils.join(" AND ", mWhere);
            }
            if (mGroupBy != null) {
                sql += " GROUP BY " + mGroupBy;
            }
            if (!mOrderBy.isEmpty()) {
                sql += " ORDER BY " + TextUtils.join(", ", mOrderBy);
            }
            return mDatabase.getSQLiteDatabase().rawQuery(sql, mWhereArgs.toArray(new String[0]));
        }
    }
}
