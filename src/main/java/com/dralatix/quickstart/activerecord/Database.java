package com.dralatix.quickstart.activerecord;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dralatix.quickstart.configuration.Globals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * One open SQLite database per file: ConferenceDB.db holds the conference data, UserInfoDB.db the
 * user's own. The tables below are created when a database is new; a conference database
 * downloaded from the server opens as it is.
 *
 * encryptDatabase installs the downloaded file without a cipher: no SQLCipher runs on the JVM, so
 * it copies the file as it is.
 */
public class Database {

    public static final String CONFERENCE_DB = "ConferenceDB.db";
    public static final String USER_INFO_DB = "UserInfoDB.db";

    private static final String TAG = Database.class.getSimpleName();

    private static final HashMap<String, Database> sInstances = new HashMap<String, Database>();

    public static class TABLES_INFO {

        /**
         * Each table with its database and its columns besides _id and qmActive.
         */
        public enum TABLES {
            GameTexts(CONFERENCE_DB, "gameTextId TEXT, gameTextKey TEXT, locale TEXT, value TEXT"),
            Attendees(CONFERENCE_DB, "attendeeId TEXT, firstName TEXT, lastName TEXT"),
            Speakers(CONFERENCE_DB, "speakerId TEXT, firstName TEXT, lastName TEXT"),
            Events(CONFERENCE_DB, "eventId TEXT, title TEXT"),
            Exhibitors(CONFERENCE_DB, "exhibitorId TEXT, name TEXT"),
            LeaderboardAttendees(USER_INFO_DB, "leaderboardAttendeeId TEXT, firstName TEXT, lastName TEXT, "
                    + "totalGameScore INTEGER, rank INTEGER"),
            Messages(USER_INFO_DB, "messageId TEXT, folderType TEXT, senderId TEXT, senderName TEXT, "
                    + "isRead INTEGER DEFAULT 0, subject TEXT, body TEXT, sentTime INTEGER, recipientId TEXT, "
                    + "recipientName TEXT, isMassMessage INTEGER DEFAULT 0, sortOrder INTEGER, "
                    + "UNIQUE (messageId, folderType)"),
            MyNotes(USER_INFO_DB, "myNoteId TEXT, note TEXT, objectType TEXT, objectId TEXT, attendeeId TEXT, "
                    + "time INTEGER, sortOrder INTEGER"),
            Users(USER_INFO_DB, "attendeeId TEXT, authenticationToken TEXT"),
            WebServiceCache(USER_INFO_DB, "method TEXT, methodType INTEGER, request TEXT, params TEXT, "
                    + "priority INTEGER, attemptCount INTEGER DEFAULT 0");

            private final String mDatabaseName;
            private final String mColumns;

            TABLES(String databaseName, String columns) {
                mDatabaseName = databaseName;
                mColumns = columns;
            }
        }
    }

    private final SQLiteDatabase mDb;

    // The columns of each table in this database, by table name
    private final HashMap<String, HashSet<String>> mColumns = new HashMap<String, HashSet<String>>();

    private Database(Context context, String name) {
        mDb = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        for (TABLES_INFO.TABLES table : TABLES_INFO.TABLES.values()) {
            if (table.mDatabaseName.equals(name)) {
                mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "qmActive INTEGER DEFAULT 1, " + table.mColumns + ")");
            }
        }
        Cursor tables = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (tables.moveToNext()) {
            Cursor columns = mDb.rawQuery("SELECT * FROM " + tables.getString(0) + " LIMIT 0", null);
            mColumns.put(tables.getString(0), new HashSet<String>(Arrays.asList(columns.getColumnNames())));
            columns.close();
        }
        tables.close();
    }

    /**
     * The database stored under this file name in the app's database folder, opened once.
     */
    public static synchronized Database getInstance(Context context, String name) {
        String path = context.getDatabasePath(name).getPath();
        Database database = sInstances.get(path);
        if (database == null) {
            database = new Database(context, name);
            sInstances.put(path, database);
        }
        return database;
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return mDb;
    }

    /**
     * The table's column names, or null when this database has no such table.
     */
    public HashSet<String> getColumns(String table) {
        return mColumns.get(table);
    }

    /**
     * Runs the statement at once and returns its cursor.
     */
    public Cursor runQuery(String sql) {
        Cursor cursor = mDb.rawQuery(sql, null);
        cursor.getCount();
        return cursor;
    }

    public boolean isAttached(String alias) {
        Cursor databases = mDb.rawQuery("PRAGMA database_list", null);
        boolean attached = false;
        while (databases.moveToNext()) {
            attached |= alias.equals(databases.getString(1));
        }
        databases.close();
        return attached;
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public boolean inTransaction() {
        return mDb.inTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) {
        return mDb.yieldIfContendedSafely(sleepAfterYieldDelay);
    }

    /**
     * Installs the downloaded file as database name, closing the open one first, so that the next
     * getInstance(name) reads it. The file is copied without a cipher (see the top of this class).
     */
    public static synchronized void encryptDatabase(Context context, File file, String name, String contextName) {
        File target = context.getDatabasePath(name);
        Database open = sInstances.remove(target.getPath());
        if (open != null) {
            open.mDb.close();
        }
        try {
            target.getParentFile().mkdirs();
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.e(TAG, "Could not install database " + name + ": " + e.getMessage());
        }
    }

    /**
     * Keeps the vintage of the last update the server sent.
     */
    public static void setLastServerUpdate(long vintage) {
        Globals.context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
                .putLong("lastServerUpdate", vintage).apply();
    }
}
