/*
 * Shows and sends the messages of one chat kept in the local SQLite store. onCreate opens the
 * store, loads the contact named by "Contact ID" and finishes with a toast if there is none, then
 * builds a two-line list. onResume marks the chat active in the "CHATSTATE" preferences, listens
 * for local broadcasts about new and sent messages, and redraws; onPause undoes both. sendMessage
 * stores a message before posting it, so a failed call leaves a row to retry, and the success
 * callback marks that row sent. The store stays open from onCreate to onDestroy, and every query
 * goes through db().
 */
package me.twig.twigme.activities;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.services.chat.ChatUnsentMessageService;
import me.twig.twigme.util.Utils;

/**
 * The 1:1 chat with one contact of MessageDatabaseHelper ("Contact ID"; "Chat Room Name" and
 * "emailfrom", the other person's e-mail, default to the contact's name and e-mail). Its messages
 * are shown and the received ones marked read. A message written here is stored (sent_flag 0,
 * message_sent_status 0) and sent to ChatUnsentMessageService.SEND_MESSAGE_URL; once the server
 * has it, message_sent_status becomes 1, otherwise ChatUnsentMessageService sends it later. While
 * the chat is open, the "CHATSTATE" preferences say so, for TwigMeGcmListenerService.
 */
public class MessageActivity extends BaseActivity {

    /**
     * Table names of MessageDatabaseHelper's store, used directly in the queries below.
     */
    private static final String TABLE_CONTACT = "table_contact";
    private static final String TABLE_MESSAGE = "table_message";
    /**
     * Times are kept as the chat push carries them: UTC in this format.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * ChatUnsentMessageService.SEND_MESSAGE_URL, except in tests that point it at their own server.
     */
    static String sendMessageUrl = ChatUnsentMessageService.SEND_MESSAGE_URL;

    /**
     * Set to -1 when the extra is missing; readContact then looks that value up like any other id.
     */
    private long contactId;
    private String contactName;
    private String contactEmail;
    private String roomName;
    private MessageDatabaseHelper messageDatabaseHelper;
    /**
     * Each entry is {message text, detail line}. showMessages rebuilds it in place so the adapter
     * keeps pointing at the same list.
     */
    private final List<String[]> messages = new ArrayList<>();
    private ArrayAdapter<String[]> messagesAdapter;
    EditText edtMessage;
    ListView lstMessages;

    /**
     * Registered for two actions in onResume and removed by a single unregister in onPause.
     */
    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new message of this chat or a sent one: the store already has it.
            showMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        messageDatabaseHelper = new MessageDatabaseHelper(this);
        messageDatabaseHelper.open();
        contactId = getIntent().getLongExtra("Contact ID", -1);
        // Returns before any view is set up, so later callbacks must not touch the views; onResume
        // checks isFinishing for this.
        if (!readContact()) {
            Utils.showToast(this, getString(R.string.chat_contact_not_found));
            finish();
            return;
        }
        roomName = getIntent().getStringExtra("Chat Room Name");
        if (roomName == null) {
            roomName = contactName;
        }
        // Runs after readContact, so an "emailfrom" extra overrides the contact's stored e-mail.
        if (getIntent().getStringExtra("emailfrom") != null) {
            contactEmail = getIntent().getStringExtra("emailfrom");
        }
        ((TextView) findViewById(R.id.txtChatRoomName)).setText(roomName);
        edtMessage = (EditText) findViewById(R.id.edtChatMessage);
        lstMessages = (ListView) findViewById(R.id.lstChatMessages);
        // super.getView fills text1 from the array's toString, so both lines are set again from
        // the two entries.
        messagesAdapter = new ArrayAdapter<String[]>(this, android.R.layout.simple_list_item_2, android.R.id.text1, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                String[] message = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(message[0]);
                ((TextView) row.findViewById(android.R.id.text2)).setText(message[1]);
                return row;
            }
        };
        lstMessages.setAdapter(messagesAdapter);
        findViewById(R.id.btnChatSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(edtMessage.getText().toString().trim());
            }
        });
    }

    /**
     * Writable, because showMessages and the send callback update rows through the same handle.
     */
    private SQLiteDatabase db() {
        return messageDatabaseHelper.getWritableDatabase();
    }

    /**
     * The contact's name and e-mail; false when there is no such contact.
     */
    private boolean readContact() {
        Cursor cursor = db().query(TABLE_CONTACT, new String[]{"name", "email"}, "id = ?",
                new String[]{String.valueOf(contactId)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            contactName = cursor.getString(0);
            contactEmail = cursor.getString(1);
            return true;
        } finally {
            cursor.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen that is finishing gets no receivers and no chat state.
        if (isFinishing()) {
            return;
        }
        setChatState(true);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(chatReceiver, new IntentFilter("push_message_notification"));
        broadcastManager.registerReceiver(chatReceiver, new IntentFilter(Constants.MESSAGE_SENT_UPDATE_STATUS));
        showMessages();
    }

    @Override
    protected void onPause() {
        // The receiver is removed before the state goes to "nonactive", so no redraw follows it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
        setChatState(false);
        super.onPause();
    }

    private void setChatState(boolean active) {
        // commit writes before returning, so the push listener reads the new state straight away.
        SharedPreferences.Editor editor = getSharedPreferences("CHATSTATE", MODE_PRIVATE).edit();
        editor.putString("chat_state", active ? "active" : "nonactive");
        editor.putString("room_name", roomName);
        editor.putString("emailfrom", contactEmail);
        editor.commit();
    }

    /**
     * Shows the chat's messages, oldest first, and marks the received ones read.
     */
    private void showMessages() {
        // Received messages (sent_flag 1) are marked read first; those written here are stored
        // with sent_flag 0 and are never touched.
        ContentValues read = new ContentValues();
        read.put("read_flag", 1);
        db().update(TABLE_MESSAGE, read, "contact_id = ? AND sent_flag = 1 AND read_flag = 0", new String[]{String.valueOf(contactId)});

        messages.clear();
        // Ordering by id gives insertion order, oldest first.
        Cursor cursor = db().query(TABLE_MESSAGE, new String[]{"message", "created_at", "sent_flag", "message_sent_status"},
                "contact_id = ?", new String[]{String.valueOf(contactId)}, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                boolean received = cursor.getInt(2) == 1;
                // The stored UTC time is shown in local time in the same format; a missing time
                // shows as blank.
                String time = cursor.getString(1) == null ? "" : Utils.convertUTCTimeToLocalTime(TIME_FORMAT, TIME_FORMAT, cursor.getString(1));
                String detail = (received ? contactName : getString(R.string.chat_me)) + "  " + time;
                // An own message whose message_sent_status is still 0 gets the "not sent yet" note
                // until the server confirms it.
                if (!received && cursor.getInt(3) == 0) {
                    detail = detail + "  " + getString(R.string.chat_not_sent_yet);
                }
                messages.add(new String[]{cursor.getString(0), detail});
            }
        } finally {
            cursor.close();
        }
        messagesAdapter.notifyDataSetChanged();
        // Scrolls to the newest message; with an empty list the position is -1.
        lstMessages.setSelection(messages.size() - 1);
    }

    private void sendMessage(String text) {
        // Blank or whitespace-only input sends nothing, since the caller trims it.
        if (text.length() == 0) {
            return;
        }
        // UTC with Locale.US, so the timestamp matches TIME_FORMAT with ASCII digits whatever the
        // device settings are.
        SimpleDateFormat utc = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String ts = utc.format(new Date());
        // The same id goes to the server as "messageid" and into the stored row, tying both copies
        // together.
        String messageId = UUID.randomUUID().toString();
        // Stored before the network call; rowId is the row that the success callback marks as
        // sent.
        final long rowId = messageDatabaseHelper.createEntryMessage(contactId, text, ts, 0, 0, 1, 0, roomName, messageId);
        edtMessage.setText("");
        // Redraws at once, so the new message shows with its "not sent yet" note.
        showMessages();

        JSONObject body = new JSONObject();
        try {
            body.put("emailto", contactEmail);
            body.put("msg", text);
            body.put("ts", ts);
            body.put("messageid", messageId);
            body.put("chatroomname", roomName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TwigmeAPI.fetch(this, sendMessageUrl, Constants.METHOD_POST, body.toString(), false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                ContentValues sent = new ContentValues();
                sent.put("message_sent_status", 1);
                db().update(TABLE_MESSAGE, sent, "id = ?", new String[]{String.valueOf(rowId)});
                // The response can arrive after the screen is gone; then there is no list to
                // redraw.
                if (isDestroyed()) {
                    // db() opened the store again after onDestroy closed it.
                    messageDatabaseHelper.close();
                } else {
                    showMessages();
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // Left unsent: ChatUnsentMessageService sends it on its next run.
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the store opened in onCreate; this also runs when onCreate finished early.
        messageDatabaseHelper.close();
        super.onDestroy();
    }
}
