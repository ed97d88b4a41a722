/*
 * Checks that SyncCardInteractionService sends stored offline card interactions, removes each one
 * the server accepts and counts a retry on each one it refuses, until a retry limit. A local HTTP
 * server on every path records "path body" for each request and accepts only /ok. Three entries
 * are seeded through OfflineDbHelper, to /ok, to /fail and one with empty URL, method and data;
 * only the first two may produce requests.
 */
package me.twig.twigme.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.OfflineDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncCardInteractionServiceTest {

    private HttpServer server;
    private String base;
    /** "path body" of each request the server got. */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The handler runs on the server's thread, so each add is made under the list's
                // lock.
                synchronized (requests) {
                    requests.add(path + " " + new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                }
                // Every reply is HTTP 200, and only the error field tells the service whether the
                // path accepted the data.
                byte[] reply = (path.equals("/ok") ? "{\"error\":false}"
                        : "{\"error\":true,\"errorCode\":0,\"message\":\"Refused\"}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void sentInteractionLeavesTheTableAndAFailedOneIsRetriedUpToTheLimit() {
        Context context = RuntimeEnvironment.getApplication();
        OfflineDbHelper db = new OfflineDbHelper(context);
        db.open();
        // Entries are looked up again later by their first two values, here tab with 1 and tab
        // with 2.
        db.createOfflineCardInteractionEntry("tab", "1", "card", base + "/ok", "POST", "{\"done\":true}");
        db.createOfflineCardInteractionEntry("tab", "2", "card", base + "/fail", "POST", "{\"done\":false}");
        db.createOfflineCardInteractionEntry("tab", "3", "card", "", "", "");
        db.close();

        // onHandleWork is called directly, and the assertions right after it expect its requests
        // to have been made by the time it returns.
        SyncCardInteractionService service = Robolectric.setupService(SyncCardInteractionService.class);
        service.onHandleWork(new Intent());
        assertEquals("/ok {\"done\":true}", requests.get(0));
        assertEquals("/fail {\"done\":false}", requests.get(1));
        assertEquals(2, requests.size());

        db.open();
        // The accepted entry is gone, while the refused one stays with its retry count at 1.
        assertNull(db.getCardUnSyncDataInteractionEntry("tab", "1"));
        assertEquals(1, db.getCardUnSyncDataInteractionEntry("tab", "2").getSyncRetryCount());
        db.close();

        // the failing one is sent until it has failed OFFLINE_SYNC_FAIL_RETRY_COUNT times
        for (int i = 0; i < Constants.OFFLINE_SYNC_FAIL_RETRY_COUNT + 1; i++) {
            service.onHandleWork(new Intent());
        }
        assertEquals(1 + Constants.OFFLINE_SYNC_FAIL_RETRY_COUNT, requests.size());
        db.open();
        assertEquals(Constants.OFFLINE_SYNC_FAIL_RETRY_COUNT, db.getCardUnSyncDataInteractionEntry("tab", "2").getSyncRetryCount());
        db.close();
    }
}
