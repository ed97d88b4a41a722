/*
 * Exercises MessageDatabaseHelper on the Robolectric application context. The test registers a
 * contact under an owner account, stores chat messages for that contact, and checks the unread
 * count and unread list for each owner. The contact id from get_contact_id is passed to every
 * message call, so the contact has to exist before any message is stored. The helper is opened
 * before the first query and closed at the end.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import me.twig.twigme.models.MessageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageDatabaseHelperTest {

    @Test
    public void repeatedChatMessageIsStoredOnce() {
        MessageDatabaseHelper db = new MessageDatabaseHelper(RuntimeEnvironment.getApplication());
        db.open();
        // -1 means no contact matches this owner and address pair yet.
        assertEquals(-1, db.get_contact_id("me@x", "bob@x"));
        db.createEntryContact("me@x", "Bob", null, "bob@x", null);
        long bob = db.get_contact_id("me@x", "bob@x");
        // Creating the same contact again returns the id of the existing row instead of adding a
        // second one.
        assertEquals(bob, db.createEntryContact("me@x", "Bob", null, "bob@x", null));
        // Contacts are looked up per owner, so the same address under another owner is not found.
        assertEquals(-1, db.get_contact_id("other@x", "bob@x"));
        assertEquals("Bob", db.get_contact_name("me@x", "bob@x"));
        // An existing chatroom name gives back the same id, even when the second argument differs.
        assertEquals(db.createChatroomEntry("Bob", "t"), db.createChatroomEntry("Bob", "t2"));

        assertFalse(db.checkEntryMessageFound(bob, "m1", "2020-01-01 10:00:00", "hi"));
        db.createEntryMessage(bob, "hi", "2020-01-01 10:00:00", 1, 0, 0, 0, "Bob", "m1");
        assertTrue(db.checkEntryMessageFound(bob, "m1", "2020-01-01 10:00:00", "hi"));
        // This repeats the message id m1 and must not add a row; the unread count of 2 below
        // depends on that.
        db.createEntryMessage(bob, "hi", "2020-01-01 10:00:00", 1, 0, 0, 0, "Bob", "m1");
        db.createEntryMessage(bob, "again", "2020-01-01 10:01:00", 1, 0, 0, 0, "Bob", "m2");
        // A 1 in the seventh argument marks m3 as read, so it is left out of the unread results.
        db.createEntryMessage(bob, "read", "2020-01-01 10:02:00", 1, 0, 1, 0, "Bob", "m3");

        // Only m1 and m2 are unread, which gives 2.
        assertEquals(2, db.getUnreadMessageCount("me@x"));
        assertEquals(0, db.getUnreadMessageCount("other@x"));
        ArrayList<MessageModel> unread = db.getUnreadMessageList("me@x");
        assertEquals(2, unread.size());
        // The unread list starts with the earliest message, "hi".
        assertEquals("hi", unread.get(0).getMessage());
        assertEquals("Bob", unread.get(1).getChat_roomname());
        assertEquals(bob, unread.get(1).getUser().getId());
        db.close();
    }
}
