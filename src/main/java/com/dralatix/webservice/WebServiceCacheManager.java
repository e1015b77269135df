/*
 * Stores requests in the WebServiceCache table of UserInfoDB and hands them back one at a time.
 * cacheJSON inserts a row whose attemptCount starts at 0 from the table default. getNextCache
 * reads the head of the queue as a CachedRequestBundle, and the caller then deletes that entry by
 * its id or raises its attempt count. Every method reaches the table through Database.getInstance,
 * so Globals.context must be set first.
 */
package com.dralatix.webservice;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dralatix.quickstart.activerecord.Database;
import com.dralatix.quickstart.configuration.Globals;

import java.util.Arrays;

import org.json.JSONArray;

/**
 * The persistent queue of web-service requests kept while offline, in UserInfoDB. Entries of a
 * higher priority come first, the oldest first among equals.
 */
public class WebServiceCacheManager {

    private static final String TABLE_NAME = Database.TABLES_INFO.TABLES.WebServiceCache.toString();

    /**
     * Created lazily and kept for the life of the process.
     */
    private static WebServiceCacheManager sInstance;

    /**
     * The one manager, or null until the application has set Globals.context.
     */
    public static synchronized WebServiceCacheManager getWebServiceCacheManager() {
        // Without a context no database can be reached, so no instance is made, and a later call
        // can still create one.
        if (sInstance == null && Globals.context != null) {
            sInstance = new WebServiceCacheManager();
        }
        return sInstance;
    }

    private SQLiteDatabase getDatabase() {
        return Database.getInstance(Globals.context, Database.USER_INFO_DB).getSQLiteDatabase();
    }

    /**
     * Stores the request with its params as a JSON array.
     */
    public void cacheJSON(String method, int methodType, String request, Object[] params, int priority) {
        ContentValues values = new ContentValues();
        values.put("method", method);
        values.put("methodType", methodType);
        values.put("request", request);
        // Each param becomes one element of the array. A null params array throws
        // NullPointerException from Arrays.asList.
        values.put("params", new JSONArray(Arrays.asList(params)).toString());
        values.put("priority", priority);
        // insert reports a failure by returning -1 rather than by throwing.
        getDatabase().insert(TABLE_NAME, null, values);
    }

    /**
     * The entry to send next, or null when the queue is empty.
     */
    public CachedRequestBundle getNextCache() {
        // Sorts by priority from high to low, then by _id, and since _id autoincrements, lower ids
        // are older. For example, rows (_id 1, priority 0), (_id 2, priority 5) and (_id 3,
        // priority 5) give _id 2 first.
        Cursor cursor = getDatabase().query(TABLE_NAME, null, null, null, null, null, "priority DESC, _id", "1");
        // The bundle copies the row's values, so the cursor can be closed at once.
        CachedRequestBundle bundle = cursor.moveToFirst() ? new CachedRequestBundle(cursor) : null;
        cursor.close();
        return bundle;
    }

    public void deleteCache(long id) {
        getDatabase().delete(TABLE_NAME, "_id = ?", new String[] {String.valueOf(id)});
    }

    public void increaseAttempCount(long id) {
        // The count is raised inside SQL, so the current value is never read, and an id with no
        // row changes nothing.
        getDatabase().execSQL("UPDATE " + TABLE_NAME + " SET attemptCount = attemptCount + 1 WHERE _id = ?",
                new Object[] {id});
    }

    /**
     * A fixed copy of one queued row, with its params still held as the stored JSON array text.
     */
    public static class CachedRequestBundle {

        private final long mId;
        private final String mMethod;
        private final int mMethodType;
        private final String mRequest;
        private final String mCachedParams;

        /**
         * Expects the cursor to sit on a row with all five columns, and a missing column throws
         * IllegalArgumentException.
         */
        CachedRequestBundle(Cursor cursor) {
            mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            mMethod = cursor.getString(cursor.getColumnIndexOrThrow("method"));
            mMethodType = cursor.getInt(cursor.getColumnIndexOrThrow("methodType"));
            mRequest = cursor.getString(cursor.getColumnIndexOrThrow("request"));
            mCachedParams = cursor.getString(cursor.getColumnIndexOrThrow("params"));
        }

        public long getId() {
            return mId;
        }

        public String getMethod() {
            return mMethod;
        }

        public int getMethodType() {
            return mMethodType;
        }

        public String getRequest() {
            return mRequest;
        }

        public String getCachedParams() {
            return mCachedParams;
        }
    }
}
