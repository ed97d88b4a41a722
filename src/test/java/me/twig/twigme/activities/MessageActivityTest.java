/*
 * Tests that MessageActivity shows a conversation, stores each typed message and posts it to a
 * local HTTP server whose reply decides whether the message counts as sent. startServer runs
 * before each test. It opens a JDK HttpServer on a free loopback port and points the static
 * MessageActivity.sendMessageUrl at it. The handler passes each request body to the test through a
 * queue and answers with success or an error, depending on the accept flag. stopServer puts the
 * URL constant back so later tests see the normal address. The stored helper polls the message
 * table until the activity's background work has written a row's status.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.twig.twigme.R;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.services.chat.ChatUnsentMessageService;
import me.twig.twigme.util.StoredData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * A new server is started for each test and stopped in stopServer.
     */
    private HttpServer server;
    /**
     * The handler reads this flag on the server's own thread while the test thread changes it, so
     * it is volatile to make the change visible there.
     */
    private volatile boolean accept = true;
    /**
     * Carries request bodies from the server thread to the test, which waits on them with poll and
     * a timeout.
     */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and a backlog of 0 asks for the system default. The
        // real port is read back from getAddress() below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v17/chat/message", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The "\A" delimiter (start of input) never matches again after the first
                // position, so the Scanner's first token is the whole request body.
                String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                // The reply is chosen when each request is handled, so changing accept only
                // affects requests that arrive after the change.
                byte[] reply = (accept ? "{\"error\":false}" : "{\"error\":true,\"errorCode\":0,\"message\":\"Down\"}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
                // The body is queued only after the reply has been written and closed, so when the
                // test receives a body, the server's answer has already gone out.
                bodies.add(body);
            }
        });
        server.start();
        // The field is static, so this redirects every MessageActivity send in this JVM until
        // stopServer resets it.
        MessageActivity.sendMessageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v17/chat/message";
    }

    @After
    public void stopServer() {
        server.stop(0);
        MessageActivity.sendMessageUrl = ChatUnsentMessageService.SEND_MESSAGE_URL;
    }

    /** sent_flag and message_sent_status of the message text, once it has the wanted status (2 s at most). */
    private static String stored(MessageDatabaseHelper helper, String text, int wantedStatus) throws InterruptedException {
        String row = null;
        // Up to 100 rounds of 20 ms, about 2 s. If the status never appears, the last row seen is
        // returned, so the assertion shows the actual values.
        for (int i = 0; i < 100; i++) {
            // Runs the main-looper work that the send task has posted, so its database update can
            // land before the query.
            shadowOf(Looper.getMainLooper()).idle();
            Cursor cursor = helper.getReadableDatabase().rawQuery(
                    "SELECT sent_flag, message_sent_status FROM table_message WHERE message = ?", new String[]{text});
            // Only the first matching row counts. The result is formatted as "sent_flag,status",
            // for example "0,1", or null when no row exists yet.
            row = cursor.moveToFirst() ? cursor.getInt(0) + "," + cursor.getInt(1) : null;
            cursor.close();
            // Only the status part is compared. sent_flag is returned for the caller to check.
            if (row != null && row.endsWith("," + wantedStatus)) {
                break;
            }
            Thread.sleep(20);
        }
        return row;
    }

    @Test
    public void messageIsStoredAndSentAndOneTheServerRefusesIsLeftUnsent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The logged-in user name is needed before the helper seeds contacts and messages for that
        // owner.
        StoredData.set(context, StoredData.UNAME, "me@example.com");
        MessageDatabaseHelper helper = new MessageDatabaseHelper(context);
        helper.open();
        long contactId = helper.createEntryContact("me@example.com", "Ravi", null, "ravi@example.com", null);
        // Seeds one message from the contact, so the list starts with one entry and the unread
        // count can drop to zero once the screen opens.
        helper.createEntryMessage(contactId, "Hi there", "2024-01-02 03:04:05", 1, 0, 0, 0, "Ravi", "m-1");

        // The "Contact ID" extra selects the conversation. setup() drives create, start and
        // resume.
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class,
                new Intent(context, MessageActivity.class).putExtra("Contact ID", contactId)).setup();
        MessageActivity activity = controller.get();
        // The activity records the open chat in the "CHATSTATE" preferences: "active" with the
        // contact's email while resumed, and "nonactive" after pause.
        SharedPreferences chatState = context.getSharedPreferences("CHATSTATE", Context.MODE_PRIVATE);
        assertEquals("active", chatState.getString("chat_state", null));
        assertEquals("ravi@example.com", chatState.getString("emailfrom", null));
        // the received message is shown and read
        assertEquals(0, helper.getUnreadMessageCount("me@example.com"));
        assertEquals(1, ((ListView) activity.findViewById(R.id.lstChatMessages)).getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.edtChatMessage)).setText("Hello Ravi");
        activity.findViewById(R.id.btnChatSend).performClick();
        // Waits up to 10 s for the first posted body. Its fields show which JSON keys the activity
        // sends.
        JSONObject sent = new JSONObject(bodies.poll(10, TimeUnit.SECONDS));
        assertEquals("ravi@example.com", sent.getString("emailto"));
        assertEquals("Hello Ravi", sent.getString("msg"));
        assertEquals("Ravi", sent.getString("chatroomname"));
        assertNotNull(sent.getString("messageid"));
        // After the server accepted the message, the row holds sent_flag 0 and message_sent_status
        // 1.
        assertEquals("0,1", stored(helper, "Hello Ravi", 1));

        // From here on the server answers with error true, though it still receives the request.
        accept = false;
        ((EditText) activity.findViewById(R.id.edtChatMessage)).setText("Are you there?");
        activity.findViewById(R.id.btnChatSend).performClick();
        // The refused message is still posted; only the reply differs.
        assertNotNull(bodies.poll(10, TimeUnit.SECONDS));
        // left for ChatUnsentMessageService
        assertEquals("0,0", stored(helper, "Are you there?", 1));
        // Three rows: the seeded message plus the two typed ones, including the refused one.
        assertEquals(3, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "table_message"));

        // Pausing is what flips the stored chat state to "nonactive".
        controller.pause();
        assertEquals("nonactive", chatState.getString("chat_state", null));
        helper.close();
    }
}
