/*
 * Checks the message database helper end to end on the Robolectric application context. setUp
 * opens it and adds one contact and one chat room, and each test stores messages against that
 * contact's id, then reads them back through the count, list, room and search queries. The tests
 * cover unread counting, the queue of sent messages that still need delivery, and renaming and
 * deleting a room. tearDown closes the helper after every test.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import me.twig.twigme.models.ChatRoomModel;
import me.twig.twigme.models.MessageModel;

@RunWith(RobolectricTestRunner.class)
public class MessageDatabaseHelperTest {

    private static final String ME = "me@example.com";
    private MessageDatabaseHelper db;
    private long ann;

    @Before
    public void setUp() {
        db = new MessageDatabaseHelper(RuntimeEnvironment.getApplication()).open();
        // as TwigMeGcmListenerService does for a new sender
        db.createEntryContact(ME, "Ann", "http://pp/ann.png", "ann@example.com", null);
        // The contact id is looked up by owner email and contact email, and every later call is
        // keyed on it.
        ann = db.get_contact_id(ME, "ann@example.com");
        db.createChatroomEntry("Ann", "2020/03/05 04:07 PM");
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void receivedMessagesCountAsUnreadUntilTheChatIsOpened() {
        // Received messages pass 1 in the fourth position and 0 in the sixth, and end with a
        // server message id; the sent message below swaps the two flags and uses id "0".
        db.createEntryMessage(ann, "hi", "2020-03-05 10:00:00", 1, 0, 0, 0, "Ann", "71");
        db.createEntryMessage(ann, "there", "2020-03-05 10:01:00", 1, 0, 0, 0, "Ann", "72");
        // a message the user sends is stored read
        db.createEntryMessage(ann, "hello", "2020-03-05 10:02:00", 0, 0, 1, 0, "Ann", "0");

        // The two received messages count as unread and the sent one does not; another owner's
        // email sees none of them.
        assertEquals(2, db.getUnreadMessageCount(ME));
        assertEquals(0, db.getUnreadMessageCount("other@example.com"));
        ArrayList<MessageModel> unread = db.getUnreadMessageList(ME);
        // The test expects the earliest unread message first.
        assertEquals("hi", unread.get(0).getMessage());
        assertEquals("Ann", unread.get(1).getChat_roomname());
        // A match needs contact, server id, time and text all to agree; changing only the server
        // id from 72 to 73 finds nothing.
        assertTrue(db.checkEntryMessageFound(ann, "72", "2020-03-05 10:01:00", "there"));
        assertFalse(db.checkEntryMessageFound(ann, "73", "2020-03-05 10:01:00", "there"));

        // The room row carries the contact id as a string, the newest message of either direction
        // as its last message, and an unread count of two.
        ChatRoomModel room = db.get_room_list1(ME).get(0);
        assertEquals(String.valueOf(ann), room.getId());
        assertEquals("hello", room.getLastMessage());
        assertEquals(2, room.getUnreadCount());

        // Marking all as read clears both the owner-wide and the per-room counts but deletes
        // nothing, so all three messages remain.
        db.setAllMessagesAsRead(ann);
        assertEquals(0, db.getUnreadMessageCount(ME));
        assertEquals(0, db.get_unread_count(ann, "Ann", "ann@example.com").get(0).getUnreadCount());
        assertEquals(3, db.get_message_by_contact(ann, ME).size());
    }

    @Test
    public void sentMessagesStayUnsentUntilTheServerTakesThem() {
        long first = db.createEntryMessage(ann, "one", "2020-03-05 10:00:00", 0, 0, 1, 0, "Ann", "0");
        long second = db.createEntryMessage(ann, "two", "2020-03-05 10:01:00", 0, 0, 1, 0, "Ann", "0");
        db.createEntryMessage(ann, "in", "2020-03-05 10:02:00", 1, 0, 0, 0, "Ann", "9");

        // a failed send keeps the message for ChatUnsentMessageService
        db.updateEntryMessage(first, 0, 1);
        // A second argument of 1 marks the second message as delivered, while 0 leaves the first
        // one pending; only the pending sent message counts as a sync entry, and the received
        // message is never counted.
        db.updateEntryMessage(second, 1, 1);
        assertEquals(1, db.getNumberOfSyncEntries());
        // The unsent entry carries its message id together with the contact's and the owner's
        // emails, which a resend needs.
        MessageModel unsent = db.search_unsent_messages().get(0);
        assertEquals(String.valueOf(first), unsent.getId());
        assertEquals("ann@example.com", unsent.getUser().getEmail());
        assertEquals(ME, unsent.getUser().getMeemail());
        assertEquals("ann@example.com", db.get_user_info_from_message_id(first).getEmail());

        // Once the first message is also marked delivered, the queue is empty.
        db.updateEntryMessage(first, 1, 1);
        assertEquals(0, db.getNumberOfSyncEntries());
    }

    @Test
    public void renamingAndDeletingARoom() {
        db.createEntryMessage(ann, "hi", "2020-03-05 10:00:00", 1, 0, 0, 0, "Ann", "71");
        // The rename is expected to return 1 for the single contact changed.
        assertEquals(Long.valueOf(1), db.updateChatRoomName(ann, "Annie"));
        assertEquals("Annie", db.get_contact_name(ann).getName());
        assertEquals(ann, db.get_contact_id_from_name("Annie"));
        // Room search matches part of the new name, since "nni" appears in "Annie".
        assertEquals(1, db.get_search_room_list(ME, "nni").size());
        assertEquals(0, db.get_search_room_list(ME, "Bob").size());

        // Both calls take an int, so the long contact id is narrowed; afterwards the contact
        // lookup returns -1 and the room and message lists are empty.
        db.delete_conversation((int) ann);
        db.delete_room_messages((int) ann);
        assertEquals(-1, db.get_contact_id(ME, "ann@example.com"));
        assertEquals(0, db.get_room_list1(ME).size());
        assertEquals(0, db.get_message_by_contact(ann, ME).size());
    }
}
