/*
 * Runs one pass over the signed-in user's unsent chat messages each time ChatMessageAlarmReceiver
 * starts it. onHandleIntent checks for a stored user name and a connection. sendUnsentMessages
 * then reads the pending rows with each recipient's email, posts them one after another to
 * SEND_MESSAGE_URL, and marks and announces only those that got a non-null result. Rows that fail
 * keep message_sent_status 0 and are picked up again on a later start, and the wake lock is
 * released whenever the intent is not null.
 */
package me.twig.twigme.services.chat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.receivers.ChatMessageAlarmReceiver;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;

/**
 * Sends again the signed-in user's own chat messages that have not reached the server (in
 * MessageDatabaseHelper: sent_flag 0 = written here, message_sent_status 0 = not sent), oldest
 * first. A sent message gets message_sent_status 1, and Constants.MESSAGE_SENT_UPDATE_STATUS is
 * broadcast inside the app ("Contact ID", "messageid") so an open chat can show it. Started by
 * ChatMessageAlarmReceiver.
 */
public class ChatUnsentMessageService extends IntentService
{
    private static final String TAG = "TwigMe";

    /**
     * Where a chat message is sent: POST {"emailto","msg","ts","messageid","chatroomname"}, the
     * keys the chat push carries back to the receiver (with "emailfrom").
     */
    public static final String SEND_MESSAGE_URL = Constants.URL_HOST + "/" + Constants.API_VERSION + "/chat/message";

    // Tables and columns of MessageDatabaseHelper
    private static final String TABLE_CONTACT = "table_contact";
    private static final String TABLE_MESSAGE = "table_message";

    public ChatUnsentMessageService()
    {
        super(ChatUnsentMessageService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            Context context = getApplicationContext();
            // With no stored user name, or with no connection, this pass sends nothing and every
            // pending message waits for the next start; the finally below still runs.
            String meEmail = StoredData.get(context, StoredData.UNAME);
            if (meEmail != null && Utils.isInternetAvailable(context))
            {
                sendUnsentMessages(context, meEmail);
            }
        }
        finally
        {
            // Releases the wake lock that ChatMessageAlarmReceiver took.
            if (intent != null)
            {
                ChatMessageAlarmReceiver.completeWakefulIntent(intent);
            }
        }
    }

    private void sendUnsentMessages(Context context, String meEmail)
    {
        // A new helper is opened for each pass and closed in the outer finally, so the database is
        // released even when a JSON error ends the loop early.
        MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(context);
        messageDatabaseHelper.open();
        try
        {
            SQLiteDatabase db = messageDatabaseHelper.getWritableDatabase();
            // The join takes the recipient's email from table_contact, and me_email limits the
            // rows to the current user's contacts. ORDER BY m.id sends the oldest first, and the
            // column indexes 0 to 6 used below follow this select list.
            Cursor cursor = db.rawQuery("SELECT m.id, m.contact_id, c.email, m.message, m.created_at, m.message_id, m.room_name"
                    + " FROM " + TABLE_MESSAGE + " m JOIN " + TABLE_CONTACT + " c ON m.contact_id = c.id"
                    + " WHERE m.sent_flag = 0 AND m.message_sent_status = 0 AND c.me_email = ? ORDER BY m.id", new String[]{meEmail});
            try
            {
                while (cursor.moveToNext())
                {
                    long rowId = cursor.getLong(0);
                    long contactId = cursor.getLong(1);
                    String messageId = cursor.getString(5);
                    JSONObject body = new JSONObject();
                    body.put("emailto", cursor.getString(2));
                    body.put("msg", cursor.getString(3));
                    body.put("ts", cursor.getString(4));
                    body.put("messageid", messageId);
                    body.put("chatroomname", cursor.getString(6));

                    APILocalHelper localHelper = new APILocalHelper();
                    localHelper.setShowToastMessage(false);
                    TwigmeAPI.CallResult result = TwigmeAPI.fetchSynchronously(context, rowId, SEND_MESSAGE_URL, Constants.METHOD_POST,
                            body.toString(), false, localHelper, false);
                    // A null result leaves the row at status 0, so this message is tried again on
                    // the next start while the loop moves on to the next row.
                    if (result == null)
                    {
                        Log.e(TAG, "Chat message " + rowId + " still not sent");
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("message_sent_status", 1);
                    // Status becomes 1 only after a non-null result, which takes the row out of
                    // the query's filter on later passes.
                    db.update(TABLE_MESSAGE, values, "id = ?", new String[]{String.valueOf(rowId)});

                    // The broadcast stays inside this app; an open chat can match contactId and
                    // messageId to update that message's shown status.
                    Intent sent = new Intent(Constants.MESSAGE_SENT_UPDATE_STATUS);
                    sent.putExtra("Contact ID", contactId);
                    sent.putExtra("messageid", messageId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(sent);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        catch (JSONException e)
        {
            // A JSONException while building a body ends the whole pass: the cursor is closed by
            // its finally, and the remaining rows wait for the next start.
            Log.e(TAG, "Chat message not sent", e);
        }
        finally
        {
            messageDatabaseHelper.close();
        }
    }
}
