/*
 * Runs one Wi-Fi scan for each delivered intent on the IntentService worker thread, turns matching
 * SSIDs into tag IDs, posts them to the server and notifies the user with the titles that come
 * back. onHandleIntent registers mWifiScanReceiver, starts the scan, then polls the shared waiting
 * flag until an API callback clears it or maxWaitingTime passes. The receiver runs on the main
 * thread and fills scannedTagIDs. sendNotification later packs that list into the notification's
 * PendingIntent, so it must still hold this run's IDs when the notification is built. The worker,
 * the receiver and the callbacks all share scannedTagIDs, waiting, apiResponseSource and
 * notificationMessage as plain instance fields.
 */
package me.twig.twigme.services.wifiscan;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.util.TwigMeChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiScanSchedulingService extends IntentService {
    private WifiManager wifiManager;
    /**
     * Collects tag IDs without duplicates. It is cleared at the start of each run, so only IDs from
     * the current scan are posted.
     */
    final ArrayList<String> scannedTagIDs = new ArrayList<>();
    /**
     * Set to true at the start of each run and set to false by the success and failure callbacks.
     */
    boolean waiting = true;
    /**
     * Upper bound in milliseconds for the polling loop. With 200 ms steps, waitingTime reaches
     * 5000 after 25 sleeps, and the loop then breaks.
     */
    int maxWaitingTime = 5000;
    /**
     * Replaced by the parse of each successful response. The initial instance is only a default
     * until the first callback.
     */
    ApiResponseSource apiResponseSource = new ApiResponseSource();
    /**
     * Titles of the elements in the latest response. They are cleared before each fill so that
     * titles never carry over between runs.
     */
    final ArrayList<String> notificationMessage = new ArrayList<>();
    /**
     * A fixed id, so each notify call replaces the previous TwigMe notification instead of adding
     * another one.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public WifiScanSchedulingService() {
        // IntentService uses this name for its worker thread.
        super(WifiScanSchedulingService.class.getSimpleName());
    }

    private boolean isWifiOn() {
        // The null check covers getSystemService returning no WifiManager. In that case no scan is
        // started.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver when the service stops. IntentService stops itself once its
        // queue of intents is empty.
        unregisterReceiver(mWifiScanReceiver);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Use a WakefulBroadcastReceiver to ensure that the device
        // does not go back to sleep mid-process.

        scannedTagIDs.clear();
        // Reset before the scan so the loop below waits for this run's callback, not an earlier
        // one.
        waiting = true;
        wifiManager = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before startScan, so a results broadcast cannot arrive before anything is
        // listening. While registered, the receiver reacts to any scan-results broadcast, not only
        // to this scan's.
        registerReceiver(mWifiScanReceiver, filter);

        // When Wi-Fi is off, no scan is started and no wait happens; the intent is completed at
        // once.
        if (isWifiOn()) {
            wifiManager.startScan();

            int waitingTime = 0;
            // Blocks the worker thread while the receiver runs on the main thread. If no TwigMe
            // SSID is found, no request is sent, waiting stays true and the loop runs the full
            // 5000 ms.
            while (waiting) {
                try {
                    Thread.sleep(200);
                    waitingTime += 200;
                    if (waitingTime >= maxWaitingTime) {
                        break;
                    }
                } catch (InterruptedException e) {
                    // An interrupted sleep adds nothing to waitingTime, so the loop simply goes
                    // on.
                    e.printStackTrace();
                }
                Log.i("WiFiService", "Wifi WAITING");
            }
        }
        // Reached on every path: Wi-Fi off, callback done, or timeout. This ends the wakeful start
        // of the intent.
        WifiScanAlarmReceiver.completeWakefulIntent(intent);
    }


    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Only scan results are handled. Wi-Fi state changes match the filter but fall through
            // without doing anything.
            if (action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                for (ScanResult wifiNetwork : wifiManager.getScanResults()) {
                    if (TwigMeChecker.isTwigMeWiFiSsid(wifiNetwork.SSID)) {
                        String tagID = TwigMeChecker.getTwigMeTagFromWiFiSsid(wifiNetwork.SSID);
                        // Keeps the list free of duplicates across repeated broadcasts in one run.
                        // For example, two access points carrying the same tag add one entry.
                        if (!scannedTagIDs.contains(tagID)) {
                            scannedTagIDs.add(tagID);
                        }
                    }
                }
                // With no tag found, no request is sent and waiting is left as it is.
                if (!scannedTagIDs.isEmpty()) {
                    JSONArray jsonArray = null;
                    JSONObject postParamsObject = null;
                    try {
                        // Builds a body such as {"tagIds":["a","b"]} from the collected IDs.
                        jsonArray = new JSONArray(scannedTagIDs);
                        postParamsObject = new JSONObject();
                        postParamsObject.put("tagIds", jsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // POSTs the tag IDs to BASECARD_URL. Both callbacks clear waiting, which
                    // releases the polling loop.
                    TwigmeAPI.fetch(context, Constants.BASECARD_URL, "POST", postParamsObject.toString(), true, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult callResult) {
                            apiResponseSource = new Gson().fromJson(callResult.getResponseText(), ApiResponseSource.class);
                            // If the parse gives no object, or data or elements is missing, no
                            // notification is sent, but waiting is still cleared below.
                            if (apiResponseSource != null && apiResponseSource.data != null && apiResponseSource.data.elements != null) {
                                notificationMessage.clear();
                                for (int i = 0; i < apiResponseSource.data.elements.size(); i++) {
                                    notificationMessage.add(apiResponseSource.data.elements.get(i).getTitle());

                                }
                                // ArrayList.toString formats titles Cafe and Museum as "Explore
                                // [Cafe, Museum]". The list is cleared first, so only titles from
                                // this response are in it.
                                sendNotification("Explore " + notificationMessage.toString());
                            }
                            // Cleared only after sendNotification returns, so the worker does not
                            // finish before the notification has been posted.
                            waiting = false;
                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult callResult) {
                            Log.i("Interaction", callResult.getFailureMessage());
                            // A failed request also ends the wait, so server errors do not hold
                            // the worker until the timeout.
                            waiting = false;
                        }
                    });
                }
            }
        }
    };

    /**
     * Posts a notification whose tap opens MainActivity with this scan's tag IDs. The text msg
     * appears in a custom layout.
     */
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Targets MainActivity. The tag IDs added next are what the activity receives when the
        // notification is tapped.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // A String[], which MainActivity reads with getStringArrayExtra("tagIds").
        notificationIntent.putExtra("tagIds", scannedTagIDs.toArray(new String[0]));
        // FLAG_UPDATE_CURRENT puts this scan's tag IDs into an existing PendingIntent for the same
        // activity and request code, so a later notification opens its own places.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

//        Built-in notification sound
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentTitle("TwigMe")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);
        mBuilder.setContentIntent(contentIntent);

        mBuilder.setSound(notificationSound);



        // Custom layout with the app icon, the title "TwigMe" and msg. It is the content of the
        // notification actually posted.
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_bar);
        remoteView.setImageViewResource(R.id.imagenotileft, R.mipmap.ic_notification);
        remoteView.setTextViewText(R.id.title, "TwigMe");
        remoteView.setTextViewText(R.id.text, msg);

        // setAutoCancel removes the notification once it is tapped, and it uses the same content
        // intent and sound as above.
        NotificationCompat.Builder notif = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notification)
                .setTicker("You have been twigged")
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSound(notificationSound)
                .setContent(remoteView);


        // Posting under NOTIFICATION_ID replaces any earlier scan notification.
        mNotificationManager.notify(NOTIFICATION_ID, notif.build());
        Log.i("WifiScanService", "Sending notification");
    }
}
