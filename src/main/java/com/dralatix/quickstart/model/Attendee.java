/*
 * Reads one attendee from the conference database by its attendeeId, and names it by first and
 * last name.
 */
package com.dralatix.quickstart.model;

import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.activerecord.Database;

public class Attendee extends ActiveRecord {

    public static final String TABLE_NAME = Database.TABLES_INFO.TABLES.Attendees.toString();

    public static final String AttendeeId = "attendeeId";
    public static final String FirstName = "firstName";
    public static final String LastName = "lastName";

    /**
     * Queries Attendees for the rows whose attendeeId equals the id, and the record then reads the
     * first of them.
     */
    public Attendee(String attendeeId) {
        super(TABLE_NAME, AttendeeId, attendeeId);
    }

    @Override
    public String getDisplayName() {
        return getString(FirstName) + " " + getString(LastName);
    }
}
