/*
 * Holds one leaderboard entry (attendee id, names, total score and rank) in the
 * LeaderboardAttendees table of UserInfoDB.db. It is built from a JSON object, either through the
 * ActiveRecord JSON constructor or field by field in createLeaderboardAttendee.
 */
package com.dralatix.quickstart.model;

import android.util.Log;

import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.activerecord.Database;

import org.json.JSONObject;

public class LeaderboardAttendee extends ActiveRecord{

    public static final String TABLE_NAME       = Database.TABLES_INFO.TABLES.LeaderboardAttendees.toString();

    public static final String LeaderboardAttendeeId          = "leaderboardAttendeeId";

    public static final String FirstName                      = "firstName";
    public static final String LastName                       = "lastName";
    public static final String TotalGameScore                 = "totalGameScore";
    public static final String Rank                           = "rank";

    public LeaderboardAttendee() {
        super(TABLE_NAME, "UserInfoDB.db");
    }

    public LeaderboardAttendee(JSONObject object){
        super(object, TABLE_NAME, "UserInfoDB.db");
    }

    /**
     * The two name values are joined with a single space, whatever getString returns for each.
     */
    public String getFullName(){
        return getString(FirstName) + " " + getString(LastName);
    }

    /**
     * Copies the JSON keys attendeeId, firstName, lastName, totalGameScore and rank in that order,
     * reading score and rank as strings; the JSON attendeeId is stored as leaderboardAttendeeId.
     * If a key is missing, getString throws and the message is logged under the table name. The
     * record is still returned, holding only the fields set before the failure.
     */
    public static LeaderboardAttendee createLeaderboardAttendee(JSONObject attendeeObject){
        LeaderboardAttendee leaderboardAttendee = new LeaderboardAttendee();
        try{
            leaderboardAttendee.setValue(LeaderboardAttendee.LeaderboardAttendeeId, attendeeObject.getString("attendeeId"));

            leaderboardAttendee.setValue(LeaderboardAttendee.FirstName, attendeeObject.getString("firstName"));
            leaderboardAttendee.setValue(LeaderboardAttendee.LastName, attendeeObject.getString("lastName"));
            leaderboardAttendee.setValue(LeaderboardAttendee.TotalGameScore, attendeeObject.getString("totalGameScore"));
            leaderboardAttendee.setValue(LeaderboardAttendee.Rank, attendeeObject.getString("rank"));
        } catch (Exception ex){
            Log.e(TABLE_NAME, ex.getMessage());
        }
        return leaderboardAttendee;
    }
}
