/*
 * Reads one speaker from the conference database by its speakerId, and names it by first and last
 * name.
 */
package com.dralatix.quickstart.model;

import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.activerecord.Database;

public class Speaker extends ActiveRecord {

    public static final String TABLE_NAME = Database.TABLES_INFO.TABLES.Speakers.toString();

    public static final String SpeakerId = "speakerId";
    public static final String FirstName = "firstName";
    public static final String LastName = "lastName";

    public Speaker(String speakerId) {
        super(TABLE_NAME, SpeakerId, speakerId);
    }

    @Override
    public String getDisplayName() {
        // Each name comes from a value set on the record when there is one, else from the queried
        // row.
        return getString(FirstName) + " " + getString(LastName);
    }
}
