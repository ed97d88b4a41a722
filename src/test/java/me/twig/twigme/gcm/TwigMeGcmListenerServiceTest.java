/*
 * Feeds push payloads to TwigMeGcmListenerService through onMessageReceived and checks what it
 * stores, what it posts to the notification tray and what it broadcasts locally. Each test starts
 * logged in as a member of the app's business, with a stored business list of two domains, and a
 * local receiver collects unread-message updates. Chat payloads (id 1) are expected to be stored
 * once and announced only while a user name is stored. Business payloads (id 2) count only when
 * their domain is the app's business and is also in the stored list. A new token is expected to
 * start RegistrationIntentService with that token.
 */
package me.twig.twigme.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.List;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.helpers.NotificationDatabaseHelper;
import me.twig.twigme.models.MessageModel;
import me.twig.twigme.util.StoredData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class TwigMeGcmListenerServiceTest {

    /**
     * A chat payload with a fixed message id, so sending it again tests that repeats are ignored.
     */
    private static final String CHAT = "{\"id\":1,\"msg\":{\"emailfrom\":\"ann@x.example\",\"ts\":\"2024-05-01 10:00:00\","
            + "\"name\":\"Ann\",\"ppurl\":\"\",\"chatroomname\":\"room-1\",\"messageid\":\"m1\",\"msg\":\"Hello\"}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds the static business id so restore can put it back after tests change it.
     */
    private String businessId;

    @Before
    public void logIn() {
        businessId = Constants.BUSINESS_ID;
        Constants.BUSINESS_ID = "acme";
        StoredData.set(app, StoredData.UNAME, "me@x.example");
        StoredData.set(app, StoredData.ULOGINTOKEN, "login-1");
        StoredData.set(app, StoredData.BUSINESSLIST, "[{\"businessDomain\":\"acme\"},{\"businessDomain\":\"other\"}]");
        // Registered before any push, so every unread-update broadcast the service sends during a
        // test lands in broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("push_message_notification_last_message_unread_update"));
    }

    @After
    public void restore() {
        Constants.BUSINESS_ID = businessId;
    }

    private void push(String message) {
        Bundle extras = new Bundle();
        extras.putString("from", "sender-1");
        extras.putString("message", message);
        // Each push uses a new service instance, so repeats are recognised from stored data, not
        // from fields of one instance.
        Robolectric.buildService(TwigMeGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(extras));
        // Idling delivers local broadcasts and other posted work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String business(String domain, String title) {
        // Only domain and title vary between calls; the rest of the payload is fixed.
        return "{\"id\":2,\"msg\":{\"title\":\"" + title + "\",\"msg\":\"Body\",\"img\":null,\"url\":\"http://127.0.0.1:8585/card\","
                + "\"method\":\"GET\",\"jsondata\":\"{}\",\"timestamp\":1714550400000,\"businessDomain\":\"" + domain + "\"}}";
    }

    private ShadowNotificationManager tray() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void chatMessageIsStoredOnceTrayedAndBroadcastOnlyWhenLoggedIn() {
        StoredData.remove(app, StoredData.UNAME);
        push(CHAT);
        // With no user name stored, the chat push puts nothing in the tray.
        assertEquals(0, tray().size());
        StoredData.set(app, StoredData.UNAME, "me@x.example");

        push(CHAT);
        push(CHAT); // a repeated delivery is not stored or announced again
        MessageDatabaseHelper messages = new MessageDatabaseHelper(app);
        messages.open();
        ArrayList<MessageModel> unread = messages.getUnreadMessageList("me@x.example");
        messages.close();
        // Three chat deliveries in all leave one stored unread message.
        assertEquals(1, unread.size());
        assertEquals("Hello", unread.get(0).getMessage());
        // The room name read back is the sender's name field, not the payload's chatroomname
        // value.
        assertEquals("Ann", unread.get(0).getChat_roomname());
        // Chat notifications use tray id 1, and their text counts unread messages.
        assertEquals("1 new message", tray().getNotification(1).extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        assertEquals(1, broadcasts.size());
        assertEquals("Ann", broadcasts.get(0).getStringExtra("chatroomname"));
        assertEquals("Hello", ((MessageModel) broadcasts.get(0).getSerializableExtra("message")).getMessage());
    }

    @Test
    public void businessNotificationIsStoredAndTrayedOnlyForTheAppsBusiness() {
        push(business("acme", "Offer"));
        push(business("other", "Elsewhere")); // in the list, but another business than the app's
        Constants.BUSINESS_ID = "gone";
        push(business("gone", "Unlisted")); // the app's business, but not in the stored list
        Constants.BUSINESS_ID = "acme";
        push(business("acme", "Second"));

        NotificationDatabaseHelper notifications = new NotificationDatabaseHelper(app);
        notifications.open();
        // Of the four pushes, two are stored: one domain fails the app-business check and the
        // other fails the stored-list check.
        assertEquals(2, notifications.getUnreadNotificationsCount());
        assertEquals(2, notifications.getBusinessUnreadNotificationsCount("acme"));
        notifications.close();
        // Business notifications use tray id 2 and the count in their text grows with each stored
        // one; no chat notification was posted, so id 1 is empty.
        assertEquals("2 new notifications", tray().getNotification(2).extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        assertNull(tray().getNotification(1));
    }

    @Test
    public void newTokenIsHandedToTheRegistrationService() {
        Robolectric.buildService(TwigMeGcmListenerService.class).create().get().onNewToken("push-9");
        // getNextStartedService returns the intent the service passed to startService without
        // running that service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("push-9", started.getStringExtra("token"));
    }
}
