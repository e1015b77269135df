/*
 * Reads one event from the conference database by its eventId, and its title serves as its display
 * name.
 */
package com.dralatix.quickstart.model;

import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.activerecord.Database;

public class Event extends ActiveRecord {

    public static final String TABLE_NAME = Database.TABLES_INFO.TABLES.Events.toString();

    public static final String EventId = "eventId";
    public static final String Title = "title";

    /**
     * The query runs here, once, and values are then read from its first matching row.
     */
    public Event(String eventId) {
        super(TABLE_NAME, EventId, eventId);
    }

    @Override
    public String getDisplayName() {
        return getString(Title);
    }
}
