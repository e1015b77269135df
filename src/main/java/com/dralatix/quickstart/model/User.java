package com.dralatix.quickstart.model;

import android.database.Cursor;

import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.activerecord.Database;
import com.dralatix.quickstart.configuration.Globals;

/**
 * The signed-in user, stored in UserInfoDB when the server signs the user in.
 */
public class User extends ActiveRecord {

    public static final String TABLE_NAME = Database.TABLES_INFO.TABLES.Users.toString();

    public static final String AttendeeId = "attendeeId";
    public static final String AuthenticationToken = "authenticationToken";

    /**
     * The stored user's value of the column, or null when nobody is stored.
     */
    private static String getUserValue(String column) {
        Cursor cursor = new QueryBuilder(Globals.context, "UserInfoDB.db").setSelect(column).setFrom(TABLE_NAME).execute();
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    public static String getUserAttendeeId() {
        return getUserValue(AttendeeId);
    }

    public static String getUserAuthenticationToken() {
        return getUserValue(AuthenticationToken);
    }
}
