/*
 * Runs LTShareLocationService under Robolectric against a local HTTP server on the tracking path,
 * feeds it simulated GPS fixes and checks what reaches the server. The server's reply depends on
 * the shared accept flag, so the test can have fixes accepted first and refused later, and each
 * request body is queued in bodies for the test thread to poll. A refused fix must be kept in
 * SyncDataService's store with one alarm scheduled. A later SyncDataService run must then send it,
 * empty the store and clear the alarm, and a stop command must end the service and its GPS
 * requests.
 */
package me.twig.twigme.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.twig.twigme.api.Constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LTShareLocationServiceTest {

    private HttpServer server;
    private String base;
    /**
     * The test thread writes this and the server's handler thread reads it, hence volatile; true
     * makes the server reply with success, false with an error reply.
     */
    private volatile boolean accept = true;
    /** Bodies of the requests the server got. */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the system pick a free port, which is why base is built from the bound
        // address after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v17/entity/track", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token.
                String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                // Both replies go out as HTTP 200, so success or refusal is told only by the error
                // field in the JSON.
                byte[] reply = (accept ? "{\"error\":false,\"added\":1}"
                        : "{\"error\":true,\"errorCode\":0,\"message\":\"Down\"}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
                // The body is queued only after the reply is written and closed, so a successful
                // poll also means the service has been sent its response.
                bodies.add(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Sets the given wall-clock time in ms and stamps elapsed realtime from the current clock, so
     * the fix also carries a present-time age.
     */
    private static Location fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void sharedLocationReachesTheServerAndAnUnsentOneIsSentLaterBySyncDataService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting fine location and enabling GPS lets the shadow LocationManager serve the
        // service's location requests and deliver simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A one-element array lets the anonymous receiver hand the broadcast's jsondata extra back
        // to the test.
        final String[] broadcast = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast[0] = intent.getStringExtra("jsondata");
            }
        }, new IntentFilter(Constants.LTS_SHARE_RESULT));

        // startUrl points at the local server's tracking path; the journey field inside data is
        // expected back in every body the service sends.
        JSONObject action = new JSONObject().put("share_location", true).put("startUrl", base + "/v17/entity/track")
                .put("startMethod", "POST").put("data", "{\"journey\":\"J1\"}");
        Intent start = new Intent(app, LTShareLocationService.class).putExtra("shared_action_data", action.toString());
        ServiceController<LTShareLocationService> controller =
                Robolectric.buildService(LTShareLocationService.class, start).create().startCommand(0, 1);

        // The request reaches the server on its own thread, so after idling the main looper the
        // test blocks for up to 10 s on the queue.
        shadowOf(locationManager).simulateLocation(fix(12.5, 77.25, 1700000000000L));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject sent = new JSONObject(bodies.poll(10, TimeUnit.SECONDS));
        assertEquals(12.5, sent.getDouble("lat"), 0);
        assertEquals(77.25, sent.getDouble("lng"), 0);
        // ts is sent in seconds: the fix's 1700000000000 ms becomes 1700000000.
        assertEquals(1700000000L, sent.getLong("ts"));
        assertEquals("J1", sent.getString("journey"));
        // The result broadcast can arrive after the server has replied, so this retries up to 100
        // times 20 ms, about 2 s, idling the looper each time so the receiver runs.
        for (int i = 0; i < 100 && broadcast[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("{\"error\":false,\"added\":1}", broadcast[0]);

        // a fix the server refuses is kept, with the sync alarm armed, and sent by SyncDataService
        accept = false;
        // Moves the main looper's clock 30 s on before the next fix, whose wall-clock time is 60 s
        // after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        shadowOf(locationManager).simulateLocation(fix(13.0, 77.5, 1700000060000L));
        shadowOf(Looper.getMainLooper()).idle();
        // The refused fix still reaches the server; only the error reply marks it as unsent.
        assertNotNull(bodies.poll(10, TimeUnit.SECONDS));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Waits up to about 2 s (100 × 20 ms) for the sync alarm; exactly one alarm and one stored
        // row must then exist.
        for (int i = 0; i < 100 && shadowOf(alarmManager).getScheduledAlarms().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        SyncDataService.SyncDataDbHelper store = SyncDataService.SyncDataDbHelper.getInstance(app);
        assertEquals(1, store.getRows().size());

        accept = true;
        // With the server accepting again, one direct onHandleWork run must send the stored fix,
        // then both the row and the alarm must be gone.
        Robolectric.setupService(SyncDataService.class).onHandleWork(new Intent());
        assertEquals(13.0, new JSONObject(bodies.poll(1, TimeUnit.SECONDS)).getDouble("lat"), 0);
        assertTrue(store.getRows().isEmpty());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        // the sharing period's end stops the service and its location updates
        LTShareLocationService service = controller.get();
        // The stopService extra is sent to the instance created earlier; it must stop itself and
        // leave no GPS location requests registered.
        service.onStartCommand(new Intent(app, LTShareLocationService.class).putExtra("stopService", true), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
