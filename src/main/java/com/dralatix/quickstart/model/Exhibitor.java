/*
 * Reads one exhibitor from the conference database by its exhibitorId, and names it by its name
 * column.
 */
package com.dralatix.quickstart.model;

import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.activerecord.Database;

public class Exhibitor extends ActiveRecord {

    public static final String TABLE_NAME = Database.TABLES_INFO.TABLES.Exhibitors.toString();

    public static final String ExhibitorId = "exhibitorId";
    public static final String Name = "name";

    /**
     * The id is bound as a query parameter, so it is matched as a value and not as SQL.
     */
    public Exhibitor(String exhibitorId) {
        super(TABLE_NAME, ExhibitorId, exhibitorId);
    }

    @Override
    public String getDisplayName() {
        return getString(Name);
    }
}
