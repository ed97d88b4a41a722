/*
 * Checks NotificationDatabaseHelper's unread counts, both overall and per business id. It also
 * checks that marking one notification read by its row id lowers both counts and shortens the
 * unread list.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationDatabaseHelperTest {

    @Test
    public void unreadCountsPerBusinessDropWhenMarkedRead() {
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(RuntimeEnvironment.getApplication());
        db.open();
        // The eighth argument is the read flag (0 means unread) and the ninth is the business id.
        // The long value orders the unread list, largest first.
        long first = db.createEntryNotification("old", "m", "null", "u", "POST", "{}", 100L, 0, "biz-a", "1", "", null, "");
        db.createEntryNotification("new", "m", "null", "u", "POST", "{}", 200L, 0, "biz-a", "1", "", null, "");
        db.createEntryNotification("other", "m", "null", "u", "POST", "{}", 150L, 0, "biz-b", "1", "", null, "");
        db.createEntryNotification("seen", "m", "null", "u", "POST", "{}", 300L, 1, "biz-a", "1", "", null, "");
        // "old", "new" and "other" are unread, and "seen" is stored as read, which gives 3.
        assertEquals(3, db.getUnreadNotificationsCount());
        // The business lookup ignores case, so "BIZ-A" matches the rows stored as "biz-a".
        assertEquals(2, db.getBusinessUnreadNotificationsCount("BIZ-A"));
        assertEquals(0, db.getBusinessUnreadNotificationsCount("biz-c"));
        assertEquals("new", db.getUnreadNotificationList().get(0).getTitle());

        // The row id returned by createEntryNotification is passed back as a string.
        db.updateEntryNotificationMarkAsRead(String.valueOf(first));
        assertEquals(1, db.getBusinessUnreadNotificationsCount("biz-a"));
        assertEquals(1, db.getBusinessUnreadNotificationsCount("biz-b"));
        assertEquals(2, db.getUnreadNotificationList().size());
        db.close();
    }
}
