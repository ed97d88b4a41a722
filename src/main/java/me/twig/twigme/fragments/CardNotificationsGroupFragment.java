/*
 * Shows the notifications stored on the device as a list and turns a tap into navigation.
 * onCreateView builds an adapter over the shared notifications list and fills that list through
 * initView, which reloads it from loadNotifications. Because the adapter reads that same list, it
 * is refilled in place rather than replaced. loadNotifications queries the notification table,
 * optionally for one business, and in grouped mode reorders the rows by groupSuffix and flags the
 * first row of each group so getView can draw a header. openNotification writes the read flag back
 * to the database, then either reloads the list or hands the notification's request to
 * MainActivity.
 */
package me.twig.twigme.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.NotificationDatabaseHelper;

/**
 * The notifications received for the business on screen (the "orgZviceID" argument; all of them
 * without it), newest first, unread ones in bold. With group-type notifications they are grouped
 * by the card they are about, under the group's title. A tap marks the notification read and
 * opens its page.
 */
public class CardNotificationsGroupFragment extends Fragment {

    /**
     * Group-type notifications; the host then lets the list be pulled to reload.
     */
    public boolean groupType = Constants.IS_GROUP_TYPE_NOTIFICATIONS;
    /**
     * Read from the "orgZviceID" argument in onCreateView; null means no business filter, and it
     * also decides which badge count openNotification updates.
     */
    public String orgZviceID = null;

    ListView notificationsList;
    private TextView emptyText;
    /**
     * The adapter is built over this exact list object, so initView clears and refills it instead
     * of assigning a new list; final keeps that link intact.
     */
    final ArrayList<StoredNotification> notifications = new ArrayList<>();
    private NotificationsAdapter notificationsAdapter;

    public static CardNotificationsGroupFragment createInstance() {
        return new CardNotificationsGroupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_notifications_group, container, false);
        notificationsList = (ListView) view.findViewById(R.id.notifications_list);
        emptyText = (TextView) view.findViewById(R.id.notifications_empty_text);
        // The argument is read before initView runs, so the very first load is already filtered to
        // the business.
        if (getArguments() != null) {
            orgZviceID = getArguments().getString("orgZviceID");
        }
        notificationsAdapter = new NotificationsAdapter(inflater.getContext(), notifications);
        notificationsList.setAdapter(notificationsAdapter);
        notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight onto notifications because the adapter shows that same
                // list in the same order.
                openNotification(notifications.get(position));
            }
        });
        initView();
        return view;
    }

    /**
     * Reads the stored notifications again.
     */
    public void initView() {
        // Before onCreateView has run the adapter is still null, and without a context the
        // database cannot be opened, so in either case the reload is skipped.
        if (notificationsAdapter == null || getContext() == null) {
            return;
        }
        notifications.clear();
        notifications.addAll(loadNotifications(getContext(), orgZviceID, groupType));
        notificationsAdapter.notifyDataSetChanged();
        emptyText.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks the notification read and, in MainActivity, leaves this list for its page.
     */
    void openNotification(StoredNotification notification) {
        // The read flag is written before any badge count is updated below, so the new counts
        // already leave this notification out.
        NotificationDatabaseHelper notificationDatabaseHelper = new NotificationDatabaseHelper(getContext());
        notificationDatabaseHelper.open();
        notificationDatabaseHelper.updateEntryNotificationMarkAsRead(String.valueOf(notification.id));
        notificationDatabaseHelper.close();
        // Outside MainActivity there is no page to open, so the list is only reloaded to show the
        // row in normal weight.
        if (!(getActivity() instanceof MainActivity)) {
            initView();
            return;
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        // A list scoped to one business updates that business's count; the unfiltered list updates
        // the overall count.
        if (orgZviceID != null) {
            mainActivity.updateBusinessNotificationCount(orgZviceID);
        } else {
            mainActivity.updateNotificationCount(true);
        }
        // Without a url the user stays on the list, which is reloaded so the tapped row shows as
        // read.
        if (notification.url == null || notification.url.trim().length() == 0) {
            initView();
            return;
        }
        mainActivity.checkAndRemoveNotificationGroupFragment();
        // The stored method and JSON data are sent along with the url, so the page is requested
        // the same way the push described it.
        mainActivity.refresh(notification.url, notification.method, notification.jsonData, false, false);
    }

    /**
     * One stored notification, as the push listener saved it.
     */
    public static class StoredNotification {
        public long id;
        public String title, message, innerDescription, url, method, jsonData, groupSuffix, groupTitle, businessTagId;
        public long timestamp;
        public boolean read;
        /**
         * First of its group in a grouped list, so the group's title goes above it.
         */
        boolean startsGroup;
    }

    /**
     * The notifications of a business (matched ignoring case, as the push listener stores them),
     * or of all businesses when businessTagId is null; newest first. Grouped, each group follows
     * its newest notification and keeps its own order.
     */
    public static ArrayList<StoredNotification> loadNotifications(Context context, String businessTagId, boolean grouped) {
        ArrayList<StoredNotification> list = new ArrayList<>();
        NotificationDatabaseHelper notificationDatabaseHelper = new NotificationDatabaseHelper(context);
        Cursor cursor = null;
        try {
            // With no business id both selection and args are null, so the query returns every
            // row; otherwise the match ignores case.
            String selection = businessTagId != null ? "business_tag_id = ? COLLATE NOCASE" : null;
            String[] selectionArgs = businessTagId != null ? new String[]{businessTagId} : null;
            // Rows are ordered newest timestamp first, and rows with equal timestamps are ordered
            // by descending id, so their order does not vary from load to load.
            cursor = notificationDatabaseHelper.getReadableDatabase().query("table_notification",
                    new String[]{"id", "title", "message", "inner_description", "url", "method", "json_data",
                            "group_suffix", "group_title", "timestamp", "read_flag", "business_tag_id"},
                    selection, selectionArgs, null, null, "timestamp DESC, id DESC");
            while (cursor.moveToNext()) {
                StoredNotification notification = new StoredNotification();
                // The column indexes follow the order of the projection above, so the two must be
                // changed together.
                notification.id = cursor.getLong(0);
                notification.title = cursor.getString(1);
                notification.message = cursor.getString(2);
                notification.innerDescription = cursor.getString(3);
                notification.url = cursor.getString(4);
                notification.method = cursor.getString(5);
                notification.jsonData = cursor.getString(6);
                notification.groupSuffix = cursor.getString(7);
                notification.groupTitle = cursor.getString(8);
                notification.timestamp = cursor.getLong(9);
                // Any nonzero read_flag counts as read.
                notification.read = cursor.getInt(10) != 0;
                notification.businessTagId = cursor.getString(11);
                list.add(notification);
            }
        } finally {
            // The cursor and helper are closed in finally, so a failing query does not leave the
            // database open.
            if (cursor != null) {
                cursor.close();
            }
            notificationDatabaseHelper.close();
        }
        if (!grouped) {
            return list;
        }
        LinkedHashMap<String, ArrayList<StoredNotification>> groups = new LinkedHashMap<>();
        for (StoredNotification notification : list) {
            // String.valueOf turns a null suffix into "null", so all notifications without a
            // suffix share one group.
            String key = String.valueOf(notification.groupSuffix);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<StoredNotification>());
                // Example: newest-first suffixes A, B, A, C give the groups A=[1,3], B=[2], C=[4]
                // and the output 1, 3, 2, 4, with startsGroup set on 1, 2 and 4. Each load creates
                // fresh objects, so the flag never carries over from an earlier load.
                notification.startsGroup = true;
            }
            groups.get(key).add(notification);
        }
        ArrayList<StoredNotification> groupedList = new ArrayList<>();
        for (ArrayList<StoredNotification> group : groups.values()) {
            groupedList.addAll(group);
        }
        return groupedList;
    }

    private static class NotificationsAdapter extends ArrayAdapter<StoredNotification> {

        NotificationsAdapter(Context context, ArrayList<StoredNotification> notifications) {
            super(context, R.layout.card_notification_row, notifications);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is set on every call to avoid showing the
            // previous item's header, weight or text.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.card_notification_row, parent, false);
            StoredNotification notification = getItem(position);
            TextView groupTitle = (TextView) row.findViewById(R.id.notification_group_title);
            TextView title = (TextView) row.findViewById(R.id.notification_title);
            TextView message = (TextView) row.findViewById(R.id.notification_message);
            TextView time = (TextView) row.findViewById(R.id.notification_time);

            // Only the first row of a group gets a header, and only when its title is not blank;
            // flat lists never set startsGroup, so they show no headers.
            boolean showGroupTitle = notification.startsGroup && notification.groupTitle != null && notification.groupTitle.trim().length() > 0;
            groupTitle.setVisibility(showGroupTitle ? View.VISIBLE : View.GONE);
            groupTitle.setText(showGroupTitle ? notification.groupTitle : "");
            title.setText(notification.title);
            title.setTypeface(notification.read ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            // A non-blank innerDescription takes precedence over message; when both are blank the
            // line is hidden.
            String text = notification.innerDescription != null && notification.innerDescription.trim().length() > 0
                    ? notification.innerDescription : notification.message;
            message.setText(text);
            message.setVisibility(text != null && text.trim().length() > 0 ? View.VISIBLE : View.GONE);
            // getRelativeTimeSpanString expects milliseconds since the epoch, so the stored
            // timestamp must be in milliseconds to produce text such as "5 minutes ago".
            time.setText(DateUtils.getRelativeTimeSpanString(notification.timestamp));
            return row;
        }
    }
}
