/*
 * Stores private and mass messages in the Messages table of UserInfoDB.db, where a row is
 * identified by messageId together with folderType (Inbox or Sent). Static helpers run queries for
 * folder listings, conversation lists grouped by participant pair, a single thread, counts and
 * text filters, and return open cursors for the caller to close. Instance methods mark a message
 * read, check existence by the id and folder pair, and work out the other party of a conversation
 * from the folder. The current user's id comes from User.getUserAttendeeId(), and values spliced
 * into hand-written where strings go through escapeSqlLiteral.
 */
package com.dralatix.quickstart.model;

import android.database.Cursor;

import com.dralatix.conference.message.MessageCenterActivity;
import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.activerecord.Database;
import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.quickstart.configuration.QMComponent;

import org.json.JSONObject;

public class Message extends ActiveRecord {

    private static final String TABLE_NAME = Database.TABLES_INFO.TABLES.Messages.toString();

    public static final String MessageId = "messageId";
    public static final String FolderType = "folderType";
    public static final String SenderId = "senderId";
    public static final String SenderName = "senderName";
    public static final String IsRead = "isRead";
    public static final String Subject = "subject";
    public static final String Body = "body";
    public static final String SentTime = "sentTime";
    public static final String RecipientId = "recipientId";
    public static final String RecipientName = "recipientName";
    public static final String IsMassMessage = "isMassMessage";
    public static final String SortOrder = "sortOrder";

    public static final String FOLDER_TYPE_INBOX = "Inbox";
    public static final String FOLDER_TYPE_OUTBOX = "Sent";
    public static final String SENDER_ID_ADMIN = "Admin";

    public static enum MESSAGING_TYPE {
        none, inApp, Email
    }

    /**
     * True only when Globals finds a configured component for MessageCenterActivity; a null lookup
     * disables messaging.
     */
    public static final boolean isComponentEnabled() {
        boolean enable = true;

        QMComponent component = Globals.getComponentWithClass(MessageCenterActivity.class);

        if(component == null) {
            enable = false;
        }
        return enable;
    }

    public Message() {
        super(TABLE_NAME, "UserInfoDB.db");
    }

    public Message(Cursor cursor) {
        super(TABLE_NAME, cursor, "UserInfoDB.db");
    }

    public Message(Cursor cursor, int position) {
        super(TABLE_NAME, cursor, position, "UserInfoDB.db");
    }

    /**
     * Matches on messageId alone, so when a message exists in both Inbox and Sent the cursor can
     * hold two rows.
     */
    public Message(String messageId){
        super(TABLE_NAME, "UserInfoDB.db");
        mCursor = new QueryBuilder(Globals.context, "UserInfoDB.db")
        .setSelect("*").setFrom(TABLE_NAME).setWhere(Message.MessageId + "='" + escapeSqlLiteral(messageId) + "'").execute();
    }

    public Message(long _id){
        super(TABLE_NAME, "UserInfoDB.db");
        mCursor = new QueryBuilder(Globals.context, "UserInfoDB.db")
        .setSelect("*").setFrom(TABLE_NAME).setWhere("_id=" + _id).execute();
    }

    /**
     * Narrows the lookup to one folder, matching the same messageId and folderType pair that
     * exists() checks.
     */
    public Message(String objectId, String folderType) {
        super(TABLE_NAME, "UserInfoDB.db");
        mCursor = new QueryBuilder(Globals.context, "UserInfoDB.db")
        .setSelect("*")
        .setFrom(TABLE_NAME)
        .setWhereClause(MessageId, objectId)
        .setWhereClause(FolderType, folderType)
        .execute();
    }

    /**
     * The folder type is not read from the JSON but set afterwards, so the caller chooses the
     * folder the message is stored under.
     */
    public Message(JSONObject m, String folderType) throws Exception {
        super(m, TABLE_NAME, "UserInfoDB.db");
        setValue(FolderType, folderType);
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // Example: O'Brien becomes O''Brien, which SQL reads back as O'Brien; null is returned
        // unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the open cursor for the messageId and folderType pair; exists() closes it, and other
     * callers must close it themselves.
     */
    public static Cursor getMessageBy(String messageId, String folderType) {
        Cursor cursor = new Message.QueryBuilder(Globals.context, "UserInfoDB.db")
        .setSelect("*")
        .setFrom(TABLE_NAME)
        .setWhereClause(MessageId, messageId)
        .setWhereClause(FolderType, folderType).execute();
        return cursor;
    }

    /**
     * For Inbox, rows match active messages addressed to the attendee or sent as mass messages.
     * Any other folder value matches active messages the attendee sent. Results are newest first,
     * and the Inbox comparison ignores case, so "inbox" takes the first branch.
     */
    public static Cursor getMessagesFrom(String folderType, String attendeeId) {

        QueryBuilder qb = new QueryBuilder(Globals.context, "UserInfoDB.db").setSelect("*").setFrom(TABLE_NAME);

        qb.setWhereClause(FolderType, folderType);

        if (folderType.equalsIgnoreCase(FOLDER_TYPE_INBOX)) {
            qb.setWhere(String.format("(%s='%s' or %s='1') and %s = 1", RecipientId,
                    escapeSqlLiteral(attendeeId), IsMassMessage, "qmActive"));

        } else {
            qb.setWhereClause(SenderId, attendeeId);
            qb.setWhereClause("qmActive", "1");
        }
        qb.setOrderBy(Message.SentTime + " DESC");
        return qb.execute();
    }

    /**
     * groupId joins the two participant ids with the larger string first, so both directions of a
     * chat share one key. Sender A12 to recipient B7 gives B7_A12. Sender B7 to recipient A12 also
     * gives B7_A12, because A12 > B7 is false and the ELSE branch puts the sender first. Grouping
     * by it yields one row per pair, limited to active messages that involve the current user or
     * come from Admin.
     */
    public static Cursor getAllConversations() {

        Cursor cursor = new Message.QueryBuilder(Globals.context, "UserInfoDB.db")
	        .setSelect("*, CASE WHEN " + Message.RecipientId + " > " + Message.SenderId + " THEN (" + Message.RecipientId + " || '_' || " + Message.SenderId + ") ELSE (" + Message.SenderId + " || '_' || " + Message.RecipientId + ") END AS groupId")
	        .setFrom(TABLE_NAME)
	        .setWhereClause("qmActive", "1")
	        .setWhere("(" + Message.SenderId + "= '" + escapeSqlLiteral(User.getUserAttendeeId()) + "' OR " +
	        		Message.RecipientId + "='" + escapeSqlLiteral(User.getUserAttendeeId()) +"' OR " + 
	        		Message.SenderId + " = 'Admin')")
	        .setGroupBy("groupId")
	        .setOrderBy(Message.SentTime + " DESC")
	        .execute();
        return cursor;
    }

    /**
     * "Admin" or "all", in any case, selects only Admin's messages. Any other id selects both
     * directions between that id and the current user. The thread is in ascending sent time,
     * oldest first.
     */
    public static Cursor getAllConversationMessages(String senderId){ 

    	QueryBuilder qb = new QueryBuilder(Globals.context, "UserInfoDB.db").setSelect("*").setFrom(TABLE_NAME)
    			.setWhereClause("qmActive", "1")
    			.setOrderBy(Message.SentTime);

        if(senderId.equalsIgnoreCase(SENDER_ID_ADMIN) || senderId.equalsIgnoreCase("all")){
            qb.setWhereClause(Message.SenderId, SENDER_ID_ADMIN);
        } else {
	        String userAttendeeId = escapeSqlLiteral(User.getUserAttendeeId());
	        String partnerId = escapeSqlLiteral(senderId);
	        qb.setWhere("((" + Message.SenderId + " = '" + partnerId + "' AND " +
	                        Message.RecipientId + " = '" + userAttendeeId + "') OR (" +
	                        Message.SenderId + " = '" + userAttendeeId + "' AND " +
	                        Message.RecipientId + " = '" + partnerId + "'))");
        }
        Cursor cursor = qb.execute();
        return cursor;
    }

    /**
     * Walks the thread returned by getAllConversationMessages, building a record for each row
     * position. Only rows whose isRead is false are marked read and saved; a failed save is
     * printed without stopping the loop, and the cursor is closed at the end.
     */
    public static void markAllConversationMessagesAsReadByAttendeeId(String attendeeId){
    	Cursor cursor = getAllConversationMessages(attendeeId);
    	int size = cursor.getCount();
    	for(int i=0; i < size ;i++){
    		Message msg = new Message(cursor, i);
    		if(!msg.getBoolean(Message.IsRead)){
    			msg.setRead();
    			try {
					msg.save();
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	}
    	cursor.close();
    }
    
    /**
     * Counts active, unread inbox rows that are mass messages or addressed to recipientId. The
     * count(_id) query yields one row, so column 0 holds the number; 0 is returned when no row can
     * be read.
     */
    public static int getNumberOfUnreadMessages(String recipientId) {
        int count = 0;
        Cursor cursor = new Message.QueryBuilder(Globals.context, "UserInfoDB.db")
        .setSelect("count(_id)").setFrom(TABLE_NAME)
        .setWhereClause(IsRead, "0")
        .setWhereClause(FolderType, FOLDER_TYPE_INBOX)
                .setWhere("(" + IsMassMessage + "='1' or " + RecipientId + "='" + escapeSqlLiteral(recipientId) + "')")
        .setWhereClause("qmActive", "1")
                .execute();

        if(cursor.getCount() > 0 && cursor.moveToFirst()) {
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Same count as getNumberOfUnreadMessages without the isRead condition, so read messages are
     * included.
     */
    public static int getNumberOfMessages(String recipientId) {
        int count = 0;
        Cursor cursor = new Message.QueryBuilder(Globals.context, "UserInfoDB.db")
                .setSelect("count(_id)").setFrom(TABLE_NAME)
                .setWhereClause(FolderType, FOLDER_TYPE_INBOX)
                .setWhere("(" + IsMassMessage + "='1' or " + RecipientId + "='" + escapeSqlLiteral(recipientId) + "')")
                .setWhereClause("qmActive", "1")
                .execute();

        if(cursor.getCount() > 0 && cursor.moveToFirst()) {
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Attaches ConferenceDB.db, once, to the UserInfoDB connection as "ConferenceDB" so its Attendee
     * table can be joined on the sender. Names are prefix matches: filter "An" gives "firstName
     * LIKE 'An%'", since %% in the format is a literal %. Results are ordered by last name, then
     * first name.
     */
    public static Cursor getMessagesListFilterBySenderNameToAttendee(String filter) {

    	String attachedDB = "ConferenceDB";
    	Database userInfoDB = Database.getInstance(Globals.context, "UserInfoDB.db");
    	// Attached databases belong to the connection, and SQLite rejects a second ATTACH under
    	// the same alias, hence the isAttached check. The cursor from runQuery is closed at once,
    	// since only the side effect is needed.
    	if (!userInfoDB.isAttached(attachedDB)) {
    		userInfoDB.runQuery("Attach Database '" + Globals.context.getDatabasePath("ConferenceDB.db").getPath() + "' as " + attachedDB).close();
    	}

    	String tableToJoinAlias = Attendee.TABLE_NAME;
    	String tableToJoin = attachedDB+ "." + tableToJoinAlias;
    	String safeFilter = escapeSqlLiteral(filter);
        // The join pairs each message's sender with the Attendee row whose attendeeId matches. It
        // keeps active messages whose sender's first or last name starts with the filter.
        Cursor cursor = new Message.QueryBuilder(Globals.context, "UserInfoDB.db")
                .setSelect("*")
                .setFrom(TABLE_NAME)
                .setJoinClause(QueryBuilder.JOIN_TYPE.INNER_JOIN, tableToJoin, "attendeeId", Message.SenderId)
                .setWhereClause(TABLE_NAME, "qmActive", "1")
                .setWhereOr(String.format(tableToJoinAlias + ".firstName LIKE '%s%%'", safeFilter),String.format(tableToJoinAlias + ".lastName LIKE '%s%%'", safeFilter))
                .setOrderByWithOverride("lastName", tableToJoinAlias)
                .setOrderByWithOverride("firstName", tableToJoinAlias)
                .execute();
        return cursor;
    }

    /**
     * This is a substring match: filter "an" becomes "senderName like '%an%'", since %% in
     * String.format writes one literal %. Rows are also limited to active ones in the given folder
     * that are addressed to the current user, newest first.
     */
    public static Cursor getMessagesListFilterBySenderName(String folderType, String filter) {
        Cursor cursor = new Message.QueryBuilder(Globals.context, "UserInfoDB.db")
                .setSelect("*")
                .setFrom(TABLE_NAME)
                .setWhere("qmActive=1", FolderType + "='" + escapeSqlLiteral(folderType) +  "'",
                        String.format("%s like '%%%s%%'", SenderName, escapeSqlLiteral(filter)))
                .setWhere(RecipientId + "='" + escapeSqlLiteral(User.getUserAttendeeId()) + "'")
                .setOrderBy(SentTime + " DESC")
                .execute();
        return cursor;
    }

    /**
     * Same shape as the sender-name filter, matching anywhere in recipientName while still
     * requiring the current user as recipientId.
     */
    public static Cursor getMessagesListFilterByRecipientName(String folderType, String filter) {
        Cursor cursor = new Message.QueryBuilder(Globals.context, "UserInfoDB.db")
                .setSelect("*")
                .setFrom(TABLE_NAME)
                .setWhere("qmActive=1", FolderType + "='" + escapeSqlLiteral(folderType) +  "'",
                        String.format("%s like '%%%s%%'", RecipientName, escapeSqlLiteral(filter)))
                .setWhere(RecipientId + "='" + escapeSqlLiteral(User.getUserAttendeeId()) + "'")
                .setOrderBy(SentTime + " DESC")
                .execute();
        return cursor;
    }

    /**
     * Same shape, matching anywhere in subject; for example, filter "lo" finds "Hello".
     */
    public static Cursor getMessagesListFilterBySubject(String folderType, String filter) {
        Cursor cursor = new Message.QueryBuilder(Globals.context, "UserInfoDB.db")
                .setSelect("*")
                .setFrom(TABLE_NAME)
                .setWhere("qmActive=1", FolderType + "='" + escapeSqlLiteral(folderType) +  "'",
                        String.format("%s like '%%%s%%'", Subject, escapeSqlLiteral(filter)))
                .setWhere(RecipientId + "='" + escapeSqlLiteral(User.getUserAttendeeId()) + "'")
                .setOrderBy(SentTime + " DESC")
                .execute();
        return cursor;
    }

    /**
     * Same shape, matching anywhere in the message body.
     */
    public static Cursor getMessagesListFilterByBody(String folderType, String filter) {
        Cursor cursor = new Message.QueryBuilder(Globals.context, "UserInfoDB.db")
                .setSelect("*")
                .setFrom(TABLE_NAME)
                .setWhere("qmActive=1", FolderType + "='" + escapeSqlLiteral(folderType) +  "'",
                        String.format("%s like '%%%s%%'", Body, escapeSqlLiteral(filter)))
                .setWhere(RecipientId + "='" + escapeSqlLiteral(User.getUserAttendeeId()) + "'")
                .setOrderBy(SentTime + " DESC")
                .execute();
        return cursor;
    }

    /**
     * Sets isRead to "1" and writes the record at once. Returns false instead of throwing when the
     * write fails, after printing the stack trace.
     */
    public boolean setRead() {
        this.setValue(IsRead, "1");
        boolean status = false;
        try {
            this.save();
            status = true;
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }
        return status;
    }

    /**
     * Existence is checked on the messageId and folderType pair, so an Inbox copy does not count
     * as the Sent copy. The lookup cursor is closed on both paths.
     */
    @Override
    public boolean exists() {

        Cursor c = getMessageBy(getString(MessageId), getString(FolderType));
        if (c != null && c.getCount() >= 1) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    @Override
    public void save() throws Exception{
        replace();
    }

    public boolean isMessageInboxType(){
       String folderType = getString(Message.FolderType);
       return (FOLDER_TYPE_INBOX.equals(folderType));
    }

    /**
     * In the inbox the other party is the sender; in Sent, or any other folder value, it is the
     * recipient.
     */
    public String getMessageConversationAttendeeId(){
        String folderType = getString(Message.FolderType);
        return (FOLDER_TYPE_INBOX.equals(folderType) ?
                getString(Message.SenderId) :
                getString(Message.RecipientId));
    }        

    /**
     * Inbox messages from Admin (in any case) show the constant "Admin" instead of senderName, and
     * other inbox messages show senderName. Non-inbox messages show recipientName.
     */
    public String getMessageConversationName(){
        String folderType = getString(Message.FolderType);
        return (FOLDER_TYPE_INBOX.equals(folderType) ?
                        (getString(SenderId).equalsIgnoreCase(Message.SENDER_ID_ADMIN) ? SENDER_ID_ADMIN : getString(Message.SenderName)) :
                        getString(Message.RecipientName));
    }

}
