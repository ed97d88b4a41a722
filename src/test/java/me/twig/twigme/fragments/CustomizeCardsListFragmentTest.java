/*
 * Checks the page where cards are put in order by hand. The fragment is shown with three cards,
 * one card view is moved within its container, and customizeCardsOrder is expected to PUT the card
 * ids, in on-screen order, to the page URL that MainActivity holds as a static. A local HttpServer
 * records each request and answers with an error body for paths ending in /locked, so the second
 * case checks that the server's message appears as a toast. The static URL is saved when the test
 * object is made and put back after each test.
 */
package me.twig.twigme.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomizeCardsListFragmentTest {

    /**
     * Bound to a free loopback port by start and stopped in stop, so stop relies on the test
     * having called start.
     */
    private HttpServer server;
    /** "METHOD path body" of each request the server got. */
    private final List<String> requests = new ArrayList<>();
    /**
     * Captured at construction, before any test changes the static, so stop can restore the value
     * for later tests.
     */
    private final String previousUrl = MainActivity.getCurrentUrl();

    @After
    public void stop() {
        server.stop(0);
        MainActivity.setCurrentUrl(previousUrl);
    }

    private String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[1024];
                // The whole request body is read before replying, so the recorded line holds the
                // complete JSON the client sent.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                String path = exchange.getRequestURI().getPath();
                // The handler runs on the server's thread while awaitRequest polls from the test
                // thread, so both sides lock on requests.
                synchronized (requests) {
                    requests.add(exchange.getRequestMethod() + " " + path + " " + body.toString("UTF-8"));
                }
                // Every reply has status 200 and only the body differs: paths ending in /locked
                // get error true with a message, so the client has to read the error flag to see a
                // refusal.
                byte[] reply = (path.endsWith("/locked") ? "{\"error\":true,\"message\":\"Order is locked\"}"
                        : "{\"error\":false}").getBytes(StandardCharsets.UTF_8);
                // Giving the exact byte length sets Content-Length, so closing the stream ends the
                // response.
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private CustomizeCardsListFragment showPage(String url) {
        // Set before the fragment is created, because the order is saved to this URL; each test
        // that calls showPage changes it again.
        MainActivity.setCurrentUrl(url);
        CustomizeCardsListFragment fragment = new CustomizeCardsListFragment();
        Bundle bundle = new Bundle();
        // Three basecards with ids 11, 12 and 13 in that order; only the first has an action, and
        // that one is used to show that taps do not open cards.
        bundle.putString("cardsJson", "{\"pagetype\":4,\"data\":{\"elements\":["
                + "{\"cardType\":\"basecard\",\"cardId\":11,\"title\":\"Pumps\",\"actions\":[{\"actionType\":\"FETCH\",\"title\":\"Open\",\"actionUrl\":\"x\",\"method\":\"GET\"}]},"
                + "{\"cardType\":\"basecard\",\"cardId\":12,\"title\":\"Valves\"},"
                + "{\"cardType\":\"basecard\",\"cardId\":13,\"title\":\"Pipes\"}]}}");
        fragment.setArguments(bundle);
        CardsPagerFragmentTest.host(fragment);
        return fragment;
    }

    /**
     * Polls every 5 ms for up to 10 s until at least count requests have arrived, then returns the
     * count-th one, counting from 1: awaitRequest(2) returns requests.get(1). It throws
     * AssertionError on timeout.
     */
    private String awaitRequest(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (requests) {
                if (requests.size() >= count) {
                    return requests.get(count - 1);
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no request");
    }

    @Test
    public void theOrderOnScreenIsSavedToThePageUrlAndARefusalIsShown() throws Exception {
        String base = start();
        CustomizeCardsListFragment page = showPage(base + "/v17/customize/home");
        // One child view per card, in JSON order.
        assertEquals(3, page.cardsContainer.getChildCount());
        // here a tap on a card does not open it
        assertEquals(false, page.cardsContainer.getChildAt(0).hasOnClickListeners());

        // the last card dragged to the top
        View pipes = page.cardsContainer.getChildAt(2);
        page.cardsContainer.removeView(pipes);
        // Moving the third view to index 0 stands in for a drag; the expected body lists 13, 11,
        // 12, so the saved order is read from the container's children, not from the JSON.
        page.cardsContainer.addView(pipes, 0);
        page.customizeCardsOrder();
        assertEquals("PUT /v17/customize/home {\"cardIds\":[13,11,12]}", awaitRequest(1));

        CustomizeCardsListFragment locked = showPage(base + "/v17/customize/locked");
        locked.customizeCardsOrder();
        // Left untouched, the second page sends the JSON order, and the server refuses it.
        assertEquals("PUT /v17/customize/locked {\"cardIds\":[11,12,13]}", awaitRequest(2));
        long end = System.currentTimeMillis() + 10000;
        // The toast can only appear after the reply is handled and its result reaches the main
        // thread, so the loop keeps running main-looper tasks until a toast exists or 10 s pass.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("Order is locked", ShadowToast.getTextOfLatestToast());
    }
}
