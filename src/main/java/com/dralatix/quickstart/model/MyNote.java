/*
 * Stores a user's notes in the MyNotes table of UserInfoDB.db. Each note is linked to an object
 * through objectId and an objectType that holds a FROM_TYPE constant name. Query helpers return
 * open cursors of notes filtered by attendee, object and type; getMyNotes turns a cursor into a
 * list, and prepareNotes formats that list as plain text. To name the object a note is about,
 * prepareNotes and getHeaderText map the stored name back through FROM_TYPE to a class name and
 * load that class reflectively through its String constructor. When this yields no name, the text
 * "General" is used.
 */
package com.dralatix.quickstart.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.dralatix.common.DateTimeExtensions;
import com.dralatix.conference.mynotes.MyNotesWithHeadersActivity;
import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.activerecord.Database;
import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.quickstart.configuration.QMComponent;

import java.util.ArrayList;
import java.util.UUID;

public class MyNote extends ActiveRecord {

    public static final String TABLE_NAME = Database.TABLES_INFO.TABLES.MyNotes.toString();

    public static final String MyNoteId = "myNoteId";
    public static final String Note = "note";
    public static final String ObjectType = "objectType";
    public static final String ObjectId = "objectId";
    public static final String AttendeeId = "attendeeId";
    public static final String Time = "time";
    public static final String SortOrder = "sortOrder";

    /**
     * Notes count as enabled only when Globals returns a component for MyNotesWithHeadersActivity.
     */
    public static final boolean isComponentEnabled() {
        QMComponent component = Globals.getComponentWithClass(MyNotesWithHeadersActivity.class);

        if(component == null) {
            return false;
        }
        return true;
    }

    /**
     * Each constant pairs a fully qualified class name, returned by toString and used for
     * reflection, with a simple type name. The constructor takes the class name first, then the
     * type name. GENERAL_TYPE has an empty class name, so loading it fails and callers fall back
     * to "General".
     */
    public enum FROM_TYPE {
        GENERAL_TYPE("", "General"),
        ATTENDEE_TYPE(Attendee.class.getName(), Attendee.class.getSimpleName()),
        SPEAKER_TYPE(Speaker.class.getName(), Speaker.class.getSimpleName()),
        EVENT_TYPE(Event.class.getName(), Event.class.getSimpleName()),
        EXHIBITOR_TYPE(Exhibitor.class.getName(), Exhibitor.class.getSimpleName());

        private final String objectType;
        private final String className;

        private FROM_TYPE(String className, String objectType) {
            this.objectType = objectType;
            this.className = className;
        }

        public String toString() {
            return className;
        }

        public String getObjectType() {
            return objectType;
        }
    };

    public MyNote() {
        super(TABLE_NAME, "UserInfoDB.db");
    }

    /**
     * objectType is stored as the enum constant's name, such as EVENT_TYPE, not as the class name;
     * readers convert it back with FROM_TYPE.valueOf.
     */
    public MyNote(String attendeeId, String objectId, FROM_TYPE objectType, String note) {
        super(TABLE_NAME, "UserInfoDB.db");
        setValue(ObjectId, objectId);
        setValue(AttendeeId, attendeeId);
        setValue(ObjectType, objectType.name());
        setValue("qmActive", "1");
        setValue(Note, note);
        // Time is whole seconds: 1700000000123 ms gives 1700000000. myNoteId is a random UUID, so
        // two notes made in the same second still get their own rows.
        setValue(Time, Math.toIntExact(System.currentTimeMillis() / 1000));
        setValue(MyNoteId, UUID.randomUUID().toString());
    }

    public MyNote(Cursor cursor) {
        super(TABLE_NAME, cursor, "UserInfoDB.db");
    }

    public MyNote(Cursor cursor, int position) {
        super(TABLE_NAME, cursor, position, "UserInfoDB.db");
    }

    /**
     * The value is matched against myNoteId, whatever the parameter name says.
     */
    public MyNote(String objectId){
        super(TABLE_NAME, "UserInfoDB.db");
        mCursor = new QueryBuilder(Globals.context, "UserInfoDB.db").setSelect("*").setFrom(TABLE_NAME).setWhere(MyNote.MyNoteId + "='" + escapeSqlLiteral(objectId) + "'").execute();
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public MyNote(long _id){
        super(TABLE_NAME, "UserInfoDB.db");
        mCursor = new QueryBuilder(Globals.context, "UserInfoDB.db").setSelect("*").setFrom(TABLE_NAME).setWhere("_id=" + _id).execute();
    }

    /**
     * Returns all of the attendee's active notes, ordered by objectId and objectType so notes on
     * one object sit together, newest first within each.
     */
    public static Cursor getMyNotesListFrom(String attendeeId) {

        Cursor cursor = new QueryBuilder(Globals.context, "UserInfoDB.db").setSelect("*").setFrom(TABLE_NAME)
        .setWhereClause("qmActive", "1")
        .setWhereClause(MyNote.AttendeeId, attendeeId)
        .setOrderByWithOverride(MyNote.ObjectId, "")
        .setOrderByWithOverride(MyNote.ObjectType, "")
        .setOrderByWithOverride(MyNote.Time + " DESC", "")
        .execute();
        return cursor;
    }

    /**
     * Returns the attendee's active notes of this type, newest first.
     */
    public static Cursor getMyNotesListFrom(String attendeeId, MyNote.FROM_TYPE objectType) {

        Cursor cursor = new QueryBuilder(Globals.context, "UserInfoDB.db").setSelect("*").setFrom(TABLE_NAME)
                .setWhereClause("qmActive", "1")
                .setWhereClause(MyNote.AttendeeId, attendeeId)
                .setWhereClause(MyNote.ObjectType, objectType.name())
                .setOrderByWithOverride(MyNote.Time + " DESC", "")
                .execute();
        return cursor;
    }

    /**
     * The narrowest lookup: one attendee's active notes on one object of one type, newest first.
     */
    public static Cursor getMyNotesListFrom(String attendeeId, String objectId, MyNote.FROM_TYPE objectType) {

        Cursor cursor = new QueryBuilder(Globals.context, "UserInfoDB.db").setSelect("*").setFrom(TABLE_NAME)
                .setWhereClause("qmActive", "1")
                .setWhereClause(MyNote.AttendeeId, attendeeId)
                .setWhereClause(MyNote.ObjectId, objectId)
                .setWhereClause(MyNote.ObjectType, objectType.name())
                .setOrderByWithOverride(MyNote.Time + " DESC", "")
                .execute();
        return cursor;
    }

    /**
     * Takes the current user's notes plus any with an empty attendeeId, ordered like the
     * per-attendee list.
     */
    public static Cursor getMyNotesList() {

        Cursor cursor = new QueryBuilder(Globals.context, "UserInfoDB.db").setSelect("*").setFrom(TABLE_NAME)
        .setWhere("(" + MyNote.AttendeeId + " = '" + escapeSqlLiteral(User.getUserAttendeeId()) + "' OR " + MyNote.AttendeeId + " = '')")
        .setOrderBy(MyNote.ObjectId, MyNote.ObjectType, MyNote.Time + " DESC")
        .execute();
        return cursor;
    }

    /**
     * Returns notes on one event from any attendee, active only, newest first.
     */
    public static Cursor getMyNotesListWithEventId(String eventId) {

        Cursor cursor = new QueryBuilder(Globals.context, "UserInfoDB.db").setSelect("*").setFrom(TABLE_NAME)
        .setWhereClause(MyNote.ObjectId, eventId)
        .setWhereClause(MyNote.ObjectType, MyNote.FROM_TYPE.EVENT_TYPE.name())
        .setWhereClause("qmActive", "1")
        .setOrderBy(MyNote.Time + " DESC")
        .execute();
        return cursor;
    }

    /**
     * Here objectType is a raw string, so callers must pass the stored enum name, such as
     * EVENT_TYPE.
     */
    public static Cursor getMyNotesListWithObjectTypeObjectId(String objectType, String objectID) {

        Cursor cursor = new QueryBuilder(Globals.context, "UserInfoDB.db").setSelect("*").setFrom(TABLE_NAME)
        .setWhereClause(MyNote.ObjectId, objectID)
        .setWhereClause(MyNote.ObjectType, objectType)
        .setWhereClause("qmActive", "1")
        .setOrderBy(MyNote.ObjectType, MyNote.ObjectId, MyNote.Time + " DESC")
        .execute();
        return cursor;
    }
    
    /**
     * Returns an empty list for an empty cursor. Each record is built for its row index; the
     * cursor stays open and belongs to the caller, as prepareNotes shows by closing it.
     */
    public static ArrayList<MyNote> getMyNotes(Cursor cursor){
        ArrayList<MyNote> myNotes = new ArrayList<MyNote>();
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            for(int i = 0; i < cursor.getCount(); i++){
                MyNote myNote = new MyNote(cursor, i);
                myNotes.add(myNote);
                cursor.moveToNext();
            }
        }
        return myNotes;
    }

    /**
     * With a non-empty objectId and a non-null type, the text covers the user's notes on that
     * object; otherwise it covers all of the user's active notes.
     */
    public static String prepareNotes(final Context context, final String objectId, final FROM_TYPE from) {
        String userAttendeeId = User.getUserAttendeeId();
        Cursor notesC;
        if (!TextUtils.isEmpty(objectId) && from!=null) {
            notesC = MyNote.getMyNotesListFrom(userAttendeeId, objectId, from);
        } else {
            notesC = MyNote.getMyNotesListFrom(userAttendeeId);
        }
        String text = "";
        notesC.getCount();
        ArrayList<MyNote> listOfMyNotes = MyNote.getMyNotes(notesC);
        for(MyNote qMyNote: listOfMyNotes) {

            long noteLongTime = qMyNote.getLong(MyNote.Time);
            String noteTime = DateTimeExtensions.formatTime(noteLongTime, "yyyy-MM-dd, h:mm a");
            String note = qMyNote.getString(MyNote.Note);
            String objectID = qMyNote.getString(MyNote.ObjectId);
            String objectType = qMyNote.getString(MyNote.ObjectType);
            String objectTitle = "";
            // A failed lookup leaves the title empty, which prints as General below. A
            // GENERAL_TYPE note gets no title here, because Class.forName cannot load an empty
            // class name.
            if (!TextUtils.isEmpty(objectID) && !TextUtils.isEmpty(objectType)) {
                MyNote.FROM_TYPE storedType = MyNote.FROM_TYPE.valueOf(objectType);
                ActiveRecord record;
                try {
                    record = (ActiveRecord) Class.forName(storedType.toString()).getConstructor(String.class).newInstance(objectID);
                    objectTitle = record.getDisplayName();
                } catch (Exception ex) {}
            }

            // Each note becomes a block: a rule line, the title or General, another rule line,
            // then Notes:, Date: formatted as yyyy-MM-dd, h:mm a, and Note: followed by a blank
            // line.
            text += "=========================\n";
            if (!TextUtils.isEmpty(objectTitle)) {
                text += objectTitle + "\n";
            } else {
                text += "General\n";
            }
            text += "=========================\n";

            text += "Notes:\n";
            text += "Date: " + noteTime + "\n";
            text += "Note: " + note + "\n\n";
        }

        notesC.close();

        return text;
    }

    @Override
    public String getHeaderText(){
        String objectType = MyNote.FROM_TYPE.valueOf(getString(MyNote.ObjectType)).toString();
        ActiveRecord record;
        try {
            record = (ActiveRecord) Class.forName(objectType).getConstructor(String.class).newInstance(getString(ObjectId));
        } catch (Exception ex) {
            record = new ActiveRecord();
        }
        String title = record.getDisplayName();
        record.invalidate();
        if(TextUtils.isEmpty(title)){
            title = "General";
        }
        return title;
    }
}
