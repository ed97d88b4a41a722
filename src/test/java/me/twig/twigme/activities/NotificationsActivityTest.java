/*
 * Tests that tapping a notification in NotificationsActivity ends the screen with the tapped
 * entry's request details and marks that entry read. Two entries are seeded through
 * NotificationDatabaseHelper before the activity opens. The result intent and the unread count are
 * then checked.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import me.twig.twigme.R;
import me.twig.twigme.helpers.NotificationDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    @Test
    public void tappedNotificationIsMarkedReadAndItsPageReturned() {
        // Seeds the database directly, before the activity reads it.
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(RuntimeEnvironment.getApplication());
        db.open();
        db.createEntryNotification("Old", "seen", null, "http://host/old", "GET", null, 100L, 1, "demo", null, "", null, "");
        // Per the assertions below, this entry appears at list position 0 even though it is
        // inserted second.
        db.createEntryNotification("New task", "for you", null, "http://host/task", "POST", "{\"a\":1}", 200L, 0, "demo", null, "", null, "");
        // Closed before the activity opens so that its own helper reads the committed rows.
        db.close();

        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list_notifications);
        assertEquals(2, list.getAdapter().getCount());
        // Clicks list position 0 with no view and an item id of 0.
        list.performItemClick(null, 0, 0);

        // A tap finishes the screen with RESULT_OK and the tapped entry's url, method, jsondata
        // and businessTagID as extras.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("http://host/task", result.getStringExtra("url"));
        assertEquals("POST", result.getStringExtra("method"));
        assertEquals("{\"a\":1}", result.getStringExtra("jsondata"));
        assertEquals("demo", result.getStringExtra("businessTagID"));
        db.open();
        // After the tap, the unread count is zero, so the tap marked the tapped entry read.
        assertEquals(0, db.getUnreadNotificationsCount());
        db.close();
    }
}
