/*
 * Each refresh runs one SQL query and fills two lists in step. contacts holds the UserModel behind
 * each row and rows holds the two lines shown, so a tapped position indexes both. showContacts
 * runs on every resume and on each local unread-update broadcast, which is received only between
 * onResume and onPause. Each refresh opens and closes its own MessageDatabaseHelper.
 */
package me.twig.twigme.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.models.UserModel;
import me.twig.twigme.util.Utils;

/**
 * The signed-in user's chat contacts from MessageDatabaseHelper, latest chat first, each with its
 * unread count and last message; a tap opens the chat in MessageActivity. Started by MainActivity
 * (request 921, which recounts the unread messages when this screen closes) and by the chat
 * notification.
 */
public class ContactActivity extends BaseActivity {

    /**
     * Columns are 0 id, 1 name, 2 email, 3 the count of the contact's messages with sent_flag 1
     * and read_flag 0, and 4 the text of the contact's message with the highest id. The WHERE is
     * left open for showContacts to add the owner condition.
     */
    private static final String CONTACTS_QUERY = "SELECT c.id, c.name, c.email,"
            + " (SELECT COUNT(*) FROM table_message m WHERE m.contact_id = c.id AND m.sent_flag = 1 AND m.read_flag = 0),"
            + " (SELECT m.message FROM table_message m WHERE m.contact_id = c.id ORDER BY m.id DESC LIMIT 1)"
            + " FROM table_contact c WHERE ";
    /**
     * The contact with the newest message comes first. A contact without messages has a NULL key,
     * which SQLite sorts last in descending order, and equal keys fall back to the higher contact
     * id.
     */
    private static final String CONTACTS_ORDER = " ORDER BY (SELECT MAX(m.id) FROM table_message m WHERE m.contact_id = c.id) DESC, c.id DESC";

    private final List<UserModel> contacts = new ArrayList<>();
    private final List<String[]> rows = new ArrayList<>();
    private ArrayAdapter<String[]> contactsAdapter;

    /**
     * Rebuilds the whole list, so an unread count or last message changed elsewhere shows at once.
     */
    private final BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showContacts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        ListView lstContacts = (ListView) findViewById(R.id.lstContacts);
        lstContacts.setEmptyView(findViewById(R.id.txtContactsEmpty));
        // The default ArrayAdapter view would only put the array's toString into text1, so getView
        // overwrites text1 and fills text2 from the row's two strings.
        contactsAdapter = new ArrayAdapter<String[]>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position)[0]);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position)[1]);
                return row;
            }
        };
        lstContacts.setAdapter(contactsAdapter);
        lstContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserModel contact = contacts.get(position);
                Intent chat = new Intent(ContactActivity.this, MessageActivity.class);
                chat.putExtra("Contact ID", contact.getId());
                chat.putExtra("Chat Room Name", contact.getName());
                chat.putExtra("emailfrom", contact.getEmail());
                startActivity(chat);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so broadcasts never refresh a paused screen; the
        // refresh after it shows what changed while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(unreadReceiver,
                new IntentFilter("push_message_notification_last_message_unread_update"));
        showContacts();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadReceiver);
        super.onPause();
    }

    private void showContacts() {
        // A null username takes the IS NULL query, because "= ?" never matches a NULL me_email.
        String meEmail = Utils.getUsername(this);
        contacts.clear();
        rows.clear();
        MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(this);
        messageDatabaseHelper.open();
        Cursor cursor = meEmail == null
                ? messageDatabaseHelper.getReadableDatabase().rawQuery(CONTACTS_QUERY + "c.me_email IS NULL" + CONTACTS_ORDER, null)
                : messageDatabaseHelper.getReadableDatabase().rawQuery(CONTACTS_QUERY + "c.me_email = ?" + CONTACTS_ORDER, new String[]{meEmail});
        try {
            while (cursor.moveToNext()) {
                UserModel contact = new UserModel();
                contact.setId(cursor.getLong(0));
                contact.setName(cursor.getString(1));
                contact.setEmail(cursor.getString(2));
                contact.setMeemail(meEmail);
                contacts.add(contact);
                // A contact without a name is shown by email.
                String name = contact.getName() != null ? contact.getName() : contact.getEmail();
                int unread = cursor.getInt(3);
                // Example: Ann with 3 unread gives the contacts_unread text built from Ann and 3,
                // while 0 unread gives just Ann. The second line is the last message, or the email
                // when there is none.
                rows.add(new String[]{unread > 0 ? getString(R.string.contacts_unread, name, unread) : name,
                        cursor.getString(4) != null ? cursor.getString(4) : contact.getEmail()});
            }
        } finally {
            // The cursor and helper close even if reading a row throws.
            cursor.close();
            messageDatabaseHelper.close();
        }
        contactsAdapter.notifyDataSetChanged();
    }
}
