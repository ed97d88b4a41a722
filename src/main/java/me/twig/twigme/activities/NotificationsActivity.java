/*
 * Loads the stored notifications once into a list that both the adapter and the click listener
 * read by position. A tap goes through openNotification, which writes the read flag to the
 * database, builds the result Intent and finishes. The list is never reloaded, because the screen
 * closes on the first tap.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.fragments.CardNotificationsGroupFragment.StoredNotification;
import me.twig.twigme.helpers.NotificationDatabaseHelper;

/**
 * The notifications stored on this device, newest first, unread ones in bold. A tap marks one
 * read and returns its page (url, method, jsondata) with its business (businessTagID,
 * businessLegacyID) for MainActivity to open (request 919); back returns nothing, and MainActivity
 * then updates its counts.
 */
public class NotificationsActivity extends BaseActivity {

    /**
     * Filled once in onCreate and shared by the adapter and the click listener, so a click
     * position always maps to the row that was shown for it.
     */
    final ArrayList<StoredNotification> notifications = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_notifications);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.notification);
        }

        notifications.addAll(CardNotificationsGroupFragment.loadNotifications(this, null, false));
        // The empty message is decided from this single load; nothing reloads the list while the
        // screen is open.
        findViewById(R.id.txt_notifications_empty).setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
        ListView listView = (ListView) findViewById(R.id.list_notifications);
        // With text1 as the field id, ArrayAdapter's default binding first writes the item's
        // toString into text1; getView then overwrites both lines of the simple_list_item_2 row.
        listView.setAdapter(new ArrayAdapter<StoredNotification>(this, android.R.layout.simple_list_item_2, android.R.id.text1, notifications) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                StoredNotification notification = getItem(position);
                TextView title = (TextView) row.findViewById(android.R.id.text1);
                // Title and message may carry HTML markup; a null field becomes an empty line
                // instead of going to Html.fromHtml.
                title.setText(notification.title != null ? Html.fromHtml(notification.title) : "");
                // The typeface is set on every bind because convertView may be a recycled row that
                // was bold or normal for another item.
                title.setTypeface(null, notification.read ? Typeface.NORMAL : Typeface.BOLD);
                ((TextView) row.findViewById(android.R.id.text2)).setText(notification.message != null ? Html.fromHtml(notification.message) : "");
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openNotification(notifications.get(position));
            }
        });
    }

    /**
     * Notifications are only stored for the current business (Constants.BUSINESS_ID), so its legacy
     * id is the current one.
     */
    private void openNotification(StoredNotification notification) {
        // The helper is opened, used and closed within this call, so no database handle stays open
        // while the screen is up.
        NotificationDatabaseHelper databaseHelper = new NotificationDatabaseHelper(this);
        databaseHelper.open();
        databaseHelper.updateEntryNotificationMarkAsRead(String.valueOf(notification.id));
        databaseHelper.close();

        Intent result = new Intent();
        result.putExtra("url", notification.url);
        result.putExtra("method", notification.method);
        result.putExtra("jsondata", notification.jsonData);
        // A notification without its own business tag falls back to the current business id.
        result.putExtra("businessTagID", notification.businessTagId != null ? notification.businessTagId : Constants.BUSINESS_ID);
        result.putExtra("businessLegacyID", Constants.BUSINESS_LEGACY_TAG_ID);
        // Only a tap sets RESULT_OK with extras; leaving by back keeps the default RESULT_CANCELED
        // with no data.
        setResult(RESULT_OK, result);
        finish();
    }
}
