/*
 * Stores four notifications through NotificationDatabaseHelper, then shows a
 * CardNotificationsGroupFragment for one business in grouped mode using
 * CardsPagerFragmentTest.host. It checks the row order, which rows show a group title, and that
 * tapping a row marks it read both in the database and in the row's typeface.
 */
package me.twig.twigme.fragments;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.helpers.NotificationDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardNotificationsGroupFragmentTest {

    @Test
    public void theBusinessNotificationsAreGroupedByCardAndATapMarksOneRead() {
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(RuntimeEnvironment.getApplication());
        db.open();
        // The long argument orders the entries from 100 to 400, and the card ids 7 and 8 form the
        // groups. The third entry's upper-case business still belongs to this list, and biz-b is
        // left out.
        db.createEntryNotification("Pump: comment", "m", null, "u", "GET", "", 100L, 0, "biz-a", "7", "", null, "Pump");
        db.createEntryNotification("Valve: comment", "m", null, "u", "GET", "", 200L, 0, "biz-a", "8", "", null, "Valve");
        db.createEntryNotification("Pump: photo", "m", null, "u", "GET", "", 300L, 0, "BIZ-A", "7", "", null, "Pump");
        db.createEntryNotification("Elsewhere", "m", null, "u", "GET", "", 400L, 0, "biz-b", "9", "", null, "Other");
        db.close();

        CardNotificationsGroupFragment list = CardNotificationsGroupFragment.createInstance();
        Bundle bundle = new Bundle();
        bundle.putString("orgZviceID", "biz-a");
        list.setArguments(bundle);
        // groupType is set directly, before hosting, so the list is built grouped.
        list.groupType = true;
        CardsPagerFragmentTest.host(list);

        // newest group first, each group newest first; only this business
        List<String> titles = new ArrayList<>();
        for (CardNotificationsGroupFragment.StoredNotification n : list.notifications) {
            titles.add(n.title);
        }
        // Trace: Pump's newest entry (300) is newer than Valve's (200), so Pump comes first, with
        // photo before comment.
        assertEquals("[Pump: photo, Pump: comment, Valve: comment]", titles.toString());
        View first = list.notificationsList.getAdapter().getView(0, null, list.notificationsList);
        View second = list.notificationsList.getAdapter().getView(1, null, list.notificationsList);
        assertEquals(View.VISIBLE, first.findViewById(R.id.notification_group_title).getVisibility());
        // Only the first row of a group shows the group title.
        assertEquals(View.GONE, second.findViewById(R.id.notification_group_title).getVisibility());

        list.notificationsList.performItemClick(first, 0, 0);
        db.open();
        // The tap changes the stored read state, not only the row.
        assertEquals(2, db.getBusinessUnreadNotificationsCount("biz-a"));
        db.close();
        View tapped = list.notificationsList.getAdapter().getView(0, null, list.notificationsList);
        // A read row uses the regular typeface and an unread row uses bold. The tapped row is
        // rebuilt to pick up the change, while second was built before the tap.
        assertEquals(Typeface.DEFAULT, ((TextView) tapped.findViewById(R.id.notification_title)).getTypeface());
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) second.findViewById(R.id.notification_title)).getTypeface());
    }
}
