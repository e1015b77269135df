/*
 * Robolectric tests of the local model records: game texts, messages and notes. Rows are written
 * through ActiveRecord saves and read back through the models' static query helpers. Every test
 * first stores attendee 1001 as the signed-in user. The shared helpers build messages from the web
 * service's JSON shape and notes with fixed ids and times. Cursors are turned into ";"-joined
 * strings, so one assertion checks both the contents and the order.
 */
package com.dralatix;

import static com.dralatix.TestSupport.count;
import static com.dralatix.TestSupport.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.quickstart.model.Attendee;
import com.dralatix.quickstart.model.Event;
import com.dralatix.quickstart.model.GameText;
import com.dralatix.quickstart.model.Message;
import com.dralatix.quickstart.model.MyNote;
import com.dralatix.quickstart.model.Speaker;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    /**
     * Short aliases for the folder types; SENT maps to the outbox type.
     */
    private static final String INBOX = Message.FOLDER_TYPE_INBOX;
    private static final String SENT = Message.FOLDER_TYPE_OUTBOX;

    @Before
    public void signIn() throws Exception {
        // Writes the user row with attendee 1001 and a token before each test.
        TestSupport.signIn("1001");
    }

    /**
     * Builds a Message from JSON plus its folder and saves it. An empty recipient marks a mass
     * message. The extra key notAColumn has no matching column, so every save also covers JSON
     * keys that are not columns.
     */
    private static Message message(String id, String folder, String from, String fromName, String to, String toName,
            String subject, long sentTime) throws Exception {
        Message message = new Message(new JSONObject().put("messageId", id).put("senderId", from)
                .put("senderName", fromName).put("recipientId", to).put("recipientName", toName)
                .put("subject", subject).put("body", subject + " body").put("sentTime", sentTime)
                .put("isMassMessage", to.isEmpty()).put("notAColumn", "left out"), folder);
        message.save();
        return message;
    }

    /**
     * Seeds five rows: m1 in both folders, m1's reply m2 in the sent folder, mass message m3 from
     * "Admin" with an empty recipient, and m4 from attendee 1003. The sent times 50 to 300 fix the
     * sort order the tests expect.
     */
    private static void conversations() throws Exception {
        message("m1", INBOX, "1002", "Joanna Smith", "1001", "Ann Baker", "Lunch", 100);
        message("m1", SENT, "1002", "Joanna Smith", "1001", "Ann Baker", "Lunch", 100);
        message("m2", SENT, "1001", "Ann Baker", "1002", "Joanna Smith", "Re: Lunch", 200);
        message("m3", INBOX, "Admin", "Conference Team", "", "", "Welcome", 50);
        message("m4", INBOX, "1003", "Carlos Rivera", "1001", "Ann Baker", "Slides", 300);
    }

    /**
     * Appends each row's subject plus ';' in cursor order, then closes the cursor, so two rows
     * give a string such as "Slides;Lunch;".
     */
    private static String subjects(Cursor cursor) {
        StringBuilder subjects = new StringBuilder();
        while (cursor.moveToNext()) {
            subjects.append(cursor.getString(cursor.getColumnIndex(Message.Subject))).append(';');
        }
        cursor.close();
        return subjects.toString();
    }

    /**
     * Row 1 is active and row 2 has qmActive 0. A lookup by key returns "" for the inactive row
     * and for an unknown key. Loading by id, as a String or a long, still reads the inactive row.
     */
    @Test
    public void gameTextsByKeyReadActiveRowsOnly() throws Exception {
        save(GameText.TABLE_NAME, "ConferenceDB.db", GameText.GameTextId, "1", GameText.GameTextKey,
                GameText.GAME_INSTRUCTIONS_KEY, GameText.Value, "Play", "qmActive", "1");
        save(GameText.TABLE_NAME, "ConferenceDB.db", GameText.GameTextId, "2", GameText.GameTextKey,
                GameText.GAME_LEADERBOARD_CSS, GameText.Value, "h1 {}", "qmActive", "0");
        assertEquals("Play", GameText.getGameTextStringByKey(GameText.GAME_INSTRUCTIONS_KEY));
        assertEquals("", GameText.getGameTextStringByKey(GameText.GAME_LEADERBOARD_CSS));
        assertEquals("", GameText.getGameTextStringByKey("unknown"));
        assertEquals("h1 {}", new GameText("2").getString(GameText.Value));
        assertEquals("Play", new GameText(1L).getString(GameText.Value));
    }

    @Test
    public void saveUpdatesTheRowOfTheSameIdAndWhereValuesAreBound() throws Exception {
        // Two saves with the same GameTextId end as one row that holds the second value.
        save(GameText.TABLE_NAME, "ConferenceDB.db", GameText.GameTextId, "1", GameText.GameTextKey, "it's", GameText.Value, "old");
        save(GameText.TABLE_NAME, "ConferenceDB.db", GameText.GameTextId, "1", GameText.GameTextKey, "it's", GameText.Value, "new");
        assertEquals(1, count(new GameText.QueryBuilder().setFrom(GameText.TABLE_NAME).execute()));
        // A key that contains a quote still matches its row. A key shaped like an SQL condition
        // matches nothing, which shows that the key is compared as a bound value.
        assertEquals("new", GameText.getGameTextStringByKey("it's"));
        assertEquals("", GameText.getGameTextStringByKey("x' OR '1'='1"));
    }

    @Test
    public void messagesAreStoredFromJsonReadAndMarkedRead() throws Exception {
        Message stored = message("m1", INBOX, "1002", "Joanna Smith", "1001", "Ann Baker", "Lunch", 100);
        assertTrue(stored.exists());
        // Existence depends on the id and the folder together: m1 exists in the inbox but not in
        // the sent folder.
        assertFalse(new Message(new JSONObject().put("messageId", "m1"), SENT).exists());

        Message loaded = new Message("m1");
        assertEquals("Lunch", loaded.getString(Message.Subject));
        assertFalse(loaded.getBoolean(Message.IsRead));
        // setRead returns true and writes the flag. A fresh load by id and folder sees it, and a
        // load by the "_id" row key reaches the same row.
        assertTrue(loaded.setRead());
        Message reread = new Message("m1", INBOX);
        assertTrue(reread.getBoolean(Message.IsRead));
        assertEquals("Joanna Smith", new Message(reread.getLong("_id")).getString(Message.SenderName));
    }

    @Test
    public void savingAMessageAgainReplacesItsRowPerFolder() throws Exception {
        message("m1", INBOX, "1002", "Joanna Smith", "1001", "Ann Baker", "Lunch", 100);
        message("m1", INBOX, "1002", "Joanna Smith", "1001", "Ann Baker", "Lunch moved", 100);
        message("m1", SENT, "1002", "Joanna Smith", "1001", "Ann Baker", "Lunch moved", 100);
        // Saving m1 into the inbox a second time replaces that row, so one inbox row remains with
        // the later subject. The sent copy is a separate row, which gives two rows in Messages.
        assertEquals("Lunch moved;", subjects(Message.getMessageBy("m1", INBOX)));
        assertEquals(2, count(new Message.QueryBuilder(Globals.context, "UserInfoDB.db").setFrom("Messages").execute()));
    }

    @Test
    public void foldersAndCounts() throws Exception {
        conversations();
        // Newest first: Slides (300), Lunch (100), Welcome (50). The mass message is listed even
        // though its recipient is empty.
        assertEquals("Slides;Lunch;Welcome;", subjects(Message.getMessagesFrom(INBOX, "1001")));
        // Only m2 is listed; the sent-folder copy of m1, whose sender is 1002, does not appear.
        assertEquals("Re: Lunch;", subjects(Message.getMessagesFrom(SENT, "1001")));
        assertEquals(3, Message.getNumberOfMessages("1001"));
        new Message("m4", INBOX).setRead();
        // Three inbox rows start unread; marking m4 read leaves m1 and m3.
        assertEquals(2, Message.getNumberOfUnreadMessages("1001"));
    }

    @Test
    public void conversationsListOneConversationAndMarkItRead() throws Exception {
        conversations();
        // Three conversations: with 1002, with 1003, and the mass message.
        assertEquals(3, count(Message.getAllConversations()));
        // Attendee 1002's conversation holds both copies of m1 and the reply, oldest first (100,
        // 100, 200). The key "all" selects the mass message.
        assertEquals("Lunch;Lunch;Re: Lunch;", subjects(Message.getAllConversationMessages("1002")));
        assertEquals("Welcome;", subjects(Message.getAllConversationMessages("all")));

        Message.markAllConversationMessagesAsReadByAttendeeId("1002");
        // Only m1's inbox row turns read, so m3 and m4 stay unread.
        assertEquals(2, Message.getNumberOfUnreadMessages("1001"));

        Message received = new Message("m4", INBOX);
        assertTrue(received.isMessageInboxType());
        // For an inbox message the conversation partner is the sender; for a sent message it is
        // the recipient. For the mass message the name returned is the sender id, "Admin".
        assertEquals("1003", received.getMessageConversationAttendeeId());
        assertEquals("Carlos Rivera", received.getMessageConversationName());
        Message sent = new Message("m2", SENT);
        assertEquals("1002", sent.getMessageConversationAttendeeId());
        assertEquals("Joanna Smith", sent.getMessageConversationName());
        assertEquals("Admin", new Message("m3", INBOX).getMessageConversationName());
    }

    @Test
    public void textFiltersMatchPartsOfTheirField() throws Exception {
        conversations();
        // Each filter matches a case-insensitive part of its field and keeps newest-first order.
        // "baker" matches m4 and m1 but not m3, whose recipient name is empty. "unch bo" matches
        // the body "Lunch body".
        assertEquals("Lunch;", subjects(Message.getMessagesListFilterBySenderName(INBOX, "joan")));
        assertEquals("Slides;Lunch;", subjects(Message.getMessagesListFilterByRecipientName(INBOX, "baker")));
        assertEquals("Slides;", subjects(Message.getMessagesListFilterBySubject(INBOX, "lid")));
        assertEquals("Lunch;", subjects(Message.getMessagesListFilterByBody(INBOX, "unch bo")));
    }

    @Test
    public void senderNameFilterJoinsTheConferenceAttendeesEveryTime() throws Exception {
        save(Attendee.TABLE_NAME, "ConferenceDB.db", "attendeeId", "1002", "firstName", "Joanna", "lastName", "Smith");
        save(Attendee.TABLE_NAME, "ConferenceDB.db", "attendeeId", "1003", "firstName", "Carlos", "lastName", "Rivera");
        conversations();
        // This filter searches both folders: "Jo" matches the inbox and sent copies of m1, whose
        // sender is 1002.
        assertEquals("Lunch;Lunch;", subjects(Message.getMessagesListFilterBySenderNameToAttendee("Jo")));
        assertEquals("Slides;", subjects(Message.getMessagesListFilterBySenderNameToAttendee("Riv")));
    }

    /**
     * Creates a note owned by 1001 for the given object and type, overrides its id and time with
     * fixed values, and saves it.
     */
    private static void note(String id, String objectId, MyNote.FROM_TYPE type, String text, int time) throws Exception {
        MyNote note = new MyNote("1001", objectId, type, text);
        note.setValue(MyNote.MyNoteId, id);
        note.setValue(MyNote.Time, time);
        note.save();
    }

    private static void notes() throws Exception {
        // An event and a speaker are stored so that notes on them can show a title or a full name.
        save(Event.TABLE_NAME, "ConferenceDB.db", Event.EventId, "3001", Event.Title, "Opening Keynote");
        save(Speaker.TABLE_NAME, "ConferenceDB.db", Speaker.SpeakerId, "2001", "firstName", "Grace", "lastName", "Hopper");
        // Times rise from n1 to n4, so newest-first lists run n4, n3, n2, n1. n4 is a general note
        // with an empty object id.
        note("n1", "3001", MyNote.FROM_TYPE.EVENT_TYPE, "Bring laptop", 1700049600);
        note("n2", "3001", MyNote.FROM_TYPE.EVENT_TYPE, "Sit in front", 1700053200);
        note("n3", "2001", MyNote.FROM_TYPE.SPEAKER_TYPE, "Ask about compilers", 1700056800);
        note("n4", "", MyNote.FROM_TYPE.GENERAL_TYPE, "Call home", 1700060400);
    }

    private static String noteTexts(Cursor cursor) {
        StringBuilder texts = new StringBuilder();
        // Reads each row of the cursor into a MyNote, joins their texts with ';' in list order,
        // then closes the cursor.
        ArrayList<MyNote> list = MyNote.getMyNotes(cursor);
        for (MyNote note : list) {
            texts.append(note.getString(MyNote.Note)).append(';');
        }
        cursor.close();
        return texts.toString();
    }

    @Test
    public void notesListInEveryForm() throws Exception {
        notes();
        // All four notes of 1001 come newest first. Filtering by type keeps the two event notes,
        // and filtering by object id plus type keeps the single speaker note.
        assertEquals("Call home;Ask about compilers;Sit in front;Bring laptop;", noteTexts(MyNote.getMyNotesListFrom("1001")));
        assertEquals("Sit in front;Bring laptop;", noteTexts(MyNote.getMyNotesListFrom("1001", MyNote.FROM_TYPE.EVENT_TYPE)));
        assertEquals("Ask about compilers;", noteTexts(MyNote.getMyNotesListFrom("1001", "2001", MyNote.FROM_TYPE.SPEAKER_TYPE)));
        assertEquals(4, count(MyNote.getMyNotesList()));
        assertEquals("Sit in front;Bring laptop;", noteTexts(MyNote.getMyNotesListWithEventId("3001")));
        // This variant takes the type by its enum name as a string.
        assertEquals("Ask about compilers;", noteTexts(MyNote.getMyNotesListWithObjectTypeObjectId("SPEAKER_TYPE", "2001")));
    }

    @Test
    public void notesExportWithTheirObjectsTitlesAndHeaders() throws Exception {
        notes();
        // With a null object id and a null type, every note is exported. Each group has a header
        // between rule lines, then "Notes:", then a date line for each note.
        String all = MyNote.prepareNotes(Globals.context, null, null);
        assertTrue(all.startsWith("=========================\nGeneral\n=========================\nNotes:\nDate: 2023-11-15, "));
        // The speaker's group is headed by the first and last name joined by a space. Each note's
        // text line is followed by a blank line.
        assertTrue(all.contains("\nGrace Hopper\n=========================\nNotes:\nDate: 2023-11-15, "));
        assertTrue(all.contains("Note: Ask about compilers\n\n"));
        String keynote = MyNote.prepareNotes(Globals.context, "3001", MyNote.FROM_TYPE.EVENT_TYPE);
        // Splitting on the event title followed by a newline gives three parts, so that text
        // occurs exactly twice. The general note is left out of the event export.
        assertEquals(2, keynote.split("Opening Keynote\n").length - 1);
        assertFalse(keynote.contains("Call home"));

        ArrayList<MyNote> list = MyNote.getMyNotes(MyNote.getMyNotesListFrom("1001"));
        // Header text is "General" for a general note, the speaker's full name for a speaker note
        // and the event title for an event note, here in newest-first order.
        assertEquals("General", list.get(0).getHeaderText());
        assertEquals("Grace Hopper", list.get(1).getHeaderText());
        assertEquals("Opening Keynote", list.get(2).getHeaderText());
    }
}
