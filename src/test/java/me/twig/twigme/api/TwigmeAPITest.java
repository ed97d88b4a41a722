/*
 * Runs TwigmeAPI against a local JDK HttpServer on a free port, so fetch, login and auto-login go
 * over real HTTP. The handler logs each request as one string and chooses its reply by path, and
 * the tests read that log by index, so the order of calls within a test matters. Setup points the
 * static accountHost at the server and teardown restores it. Callbacks must arrive on the main
 * looper, which the Callback helper pumps while it waits; several tests also check what the
 * offline database kept.
 */
package me.twig.twigme.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.util.StoredData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwigmeAPITest {

    /**
     * Reply for every path the handler does not single out: a success with no elements. Tests also
     * compare response text against it.
     */
    private static final String PAGE = "{\"error\":false,\"data\":{\"elements\":[]}}";

    private HttpServer server;
    private String base;
    private Context context;
    /** "METHOD path token body" of each request the server got. */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back below to form base; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = read(exchange.getRequestBody());
                String path = exchange.getRequestURI().getPath();
                String token = exchange.getRequestHeaders().getFirst("X-Login-Token");
                // The handler runs on server threads, so adding to the log takes the list's lock.
                synchronized (requests) {
                    requests.add(exchange.getRequestMethod() + " " + path + " " + token + " " + body
                            + " " + exchange.getRequestHeaders().getFirst("X-Device"));
                }
                String reply;
                if (path.equals("/v17/user/login")) {
                    // Only a body holding the password "right" gets a token and a user; any other
                    // body gets error code 8.
                    reply = body.contains("\"password\":\"right\"")
                            ? "{\"error\":false,\"loginToken\":\"tok-1\",\"data\":{\"elements\":[]},"
                            + "\"user\":{\"username\":\"asha@example.com\",\"usertagid\":\"U1\",\"phone\":null}}"
                            : "{\"error\":true,\"errorCode\":8,\"message\":\"Wrong password\"}";
                } else if (path.equals("/v17/user/autologin")) {
                    // Auto-login always fails here with code 8.
                    reply = "{\"error\":true,\"errorCode\":8,\"message\":\"Please log in again\"}";
                } else if (path.equals("/expired")) {
                    reply = "{\"error\":true,\"errorCode\":3,\"message\":\"Token expired\"}";
                } else {
                    reply = PAGE;
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The status is 200 even for error replies, so a failure shows only in the JSON
                // error flag. The fixed length lets the client read the body to its end.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // accountHost is static, so this affects every TwigmeAPI call in the test and has to be
        // reset afterwards.
        TwigmeAPI.accountHost = base;
    }

    @After
    public void stopServer() {
        server.stop(0);
        TwigmeAPI.accountHost = Constants.URL_HOST;
    }

    @Test
    public void fetchSucceedsOnTheMainThreadAndKeepsTheOfflineCopy() {
        APILocalHelper helper = new APILocalHelper();
        Callback get = new Callback();
        // This form takes an id and an APILocalHelper, and the CallResult hands both back.
        TwigmeAPI.fetch(context, 7L, base + "/page", "GET", "{\"recentTagIds\":[]}", false, helper, get);
        TwigmeAPI.CallResult result = get.await();
        assertTrue(get.succeeded);
        assertEquals(PAGE, result.getResponseText());
        assertEquals(7L, result.getId());
        assertSame(helper, result.getApiLocalHelper());
        // a GET goes out without its body; every request names the device
        assertEquals("GET /page null  android", requests.get(0));

        Callback post = new Callback();
        // The method is given in lower case but arrives as POST. This shorter form has no id or
        // helper.
        TwigmeAPI.fetch(context, base + "/form", "post", "{\"a\":1}", true, post);
        post.await();
        assertEquals("POST /form null {\"a\":1} android", requests.get(1));

        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        offlineDbHelper.open();
        // A GET's offline copy is looked up with a null body, while a POST is keyed by its body as
        // well, so a different body finds nothing.
        assertEquals(PAGE, offlineDbHelper.getOfflineEntry(base + "/page", "GET", null, false));
        assertEquals(PAGE, offlineDbHelper.getOfflineEntry(base + "/form", "POST", "{\"a\":1}", true));
        assertNull(offlineDbHelper.getOfflineEntry(base + "/form", "POST", "{\"a\":2}", true));
        offlineDbHelper.close();
    }

    @Test
    public void loginStoresTheTokenAndSendsItOnTheNextRequest() {
        Callback wrong = new Callback();
        // A wrong password comes back through failure with the server's code 8, and no token is
        // stored.
        TwigmeAPI.loginTwigMe(context, "asha@example.com", "wrong", "dev-1", wrong);
        assertEquals(8, wrong.await().getErrorCode());
        assertFalse(wrong.succeeded);
        assertNull(StoredData.get(context, StoredData.ULOGINTOKEN));

        Callback login = new Callback();
        TwigmeAPI.loginTwigMe(context, "asha@example.com", "right", "dev-1", login);
        login.await();
        assertTrue(login.succeeded);
        // The device id passed to loginTwigMe goes into the login request body.
        assertTrue(requests.get(1).contains("\"deviceId\":\"dev-1\""));
        assertEquals("tok-1", StoredData.get(context, StoredData.ULOGINTOKEN));
        assertEquals("asha@example.com", StoredData.get(context, StoredData.UNAME));
        assertEquals("U1", StoredData.get(context, StoredData.UID));
        // A null phone in the reply leaves UPHONE unset.
        assertNull(StoredData.get(context, StoredData.UPHONE));
        assertEquals(Constants.LOGIN_TWIGME, TwigmeAPI.getLoginVia(context));
        // kept offline under LOGIN_URL without the body that holds the password
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        offlineDbHelper.open();
        assertEquals(login.result.getResponseText(), offlineDbHelper.getOfflineEntry(TwigmeAPI.LOGIN_URL, "POST", null, true));
        offlineDbHelper.close();

        Callback next = new Callback();
        TwigmeAPI.fetch(context, base + "/page", "GET", null, false, next);
        next.await();
        // The token stored at login now goes out in the X-Login-Token header of later requests.
        assertTrue(requests.get(2).startsWith("GET /page tok-1 "));
    }

    @Test
    public void expiredTokenAndFailedReLoginReachFailureWithTheirCodes() throws IOException {
        // Seeds a stored login so that autoLogin has a user name and token to send.
        StoredData.set(context, StoredData.UNAME, "asha@example.com");
        StoredData.set(context, StoredData.ULOGINTOKEN, "old");

        // code 3 on a page: MainActivity skips its toast and logs in again
        Callback page = new Callback();
        // A null helper is allowed, and the id still comes back on failure.
        TwigmeAPI.fetch(context, 2L, base + "/expired", "GET", null, false, null, page);
        TwigmeAPI.CallResult expired = page.await();
        assertFalse(page.succeeded);
        assertEquals(3, expired.getErrorCode());
        assertEquals("Token expired", expired.getFailureMessage());
        assertEquals(2L, expired.getId());
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        offlineDbHelper.open();
        // A failed response is not kept offline.
        assertNull(offlineDbHelper.getOfflineEntry(base + "/expired", "GET", null, false));
        offlineDbHelper.close();

        // an auto-login without an answer keeps the stored login: the screens show "no connection"
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        TwigmeAPI.accountHost = "http://127.0.0.1:" + socket.getLocalPort();
        socket.close();
        Callback unanswered = new Callback();
        TwigmeAPI.autoLogin(context, unanswered);
        assertEquals(TwigmeAPI.NO_CONNECTION_ERROR_CODE, unanswered.await().getErrorCode());
        // The stored token survives a connection failure.
        assertEquals("old", StoredData.get(context, StoredData.ULOGINTOKEN));
        TwigmeAPI.accountHost = base;

        // code 8 from the auto-login ends the stored login, so its callers open sign-in
        Callback autoLogin = new Callback();
        TwigmeAPI.autoLogin(context, autoLogin);
        assertEquals(8, autoLogin.await().getErrorCode());
        // This is the second logged request, because the expired fetch came first and the refused
        // auto-login never reached the server. Only the user name is posted, with the old token in
        // the header.
        assertEquals("POST /v17/user/autologin old {\"username\":\"asha@example.com\"} android", requests.get(1));
        // The token is cleared but the user name is kept.
        assertNull(StoredData.get(context, StoredData.ULOGINTOKEN));
        assertEquals("asha@example.com", StoredData.get(context, StoredData.UNAME));
        try {
            // With no token stored, autoLogin throws instead of calling back.
            TwigmeAPI.autoLogin(context, new Callback());
            fail("auto-login without a stored token");
        } catch (RuntimeException expectedByMainActivity) {
            // MainActivity catches it and opens AuthenticationActivity
        }
    }

    @Test
    public void noConnectionGivesTheNoInternetMessage() throws IOException {
        // The same step as above yields a URL whose port has no listener.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/page";
        socket.close();

        Callback callback = new Callback();
        // The no-connection failure still comes through the callback, with the app's string
        // resource as its message and no response text.
        TwigmeAPI.fetch(context, 3L, closed, "GET", null, true, null, callback);
        TwigmeAPI.CallResult result = callback.await();
        assertFalse(callback.succeeded);
        assertEquals(TwigmeAPI.NO_CONNECTION_ERROR_CODE, result.getErrorCode());
        assertEquals(context.getString(R.string.no_internet_connection_message), result.getFailureMessage());
        assertNull(result.getResponseText());

        APILocalHelper quiet = new APILocalHelper();
        quiet.setShowToastMessage(false);
        // The synchronous form returns its result instead of calling back: null when the
        // connection fails, and the page when it succeeds.
        assertNull(TwigmeAPI.fetchSynchronously(context, 4L, closed, "GET", null, true, quiet, true));
        TwigmeAPI.CallResult sync = TwigmeAPI.fetchSynchronously(context, 4L, base + "/page", "GET", null, true, quiet, true);
        assertNotNull(sync);
        assertEquals(PAGE, sync.getResponseText());
    }

    /**
     * Reads the stream fully in 1 KB chunks and decodes it as UTF-8. An empty body gives an empty
     * string, which is why a GET's log entry has two spaces in a row.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Records the one answer and runs the main looper until it arrives. */
    private static class Callback implements TwigmeAPI.IAPICallback {
        /**
         * Set by success or failure; await stops polling as soon as it is not null.
         */
        volatile TwigmeAPI.CallResult result;
        /**
         * Only success sets this, so after a failure it stays false.
         */
        boolean succeeded;

        @Override
        public void success(TwigmeAPI.CallResult result) {
            // Fails the test if an answer is delivered off the main looper.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            succeeded = true;
            this.result = result;
        }

        @Override
        public void failure(TwigmeAPI.CallResult result) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            this.result = result;
        }

        /**
         * Polls for up to ten seconds, idling the main looper each round so that posted callbacks
         * run. It fails with "no answer" if nothing arrived.
         */
        TwigmeAPI.CallResult await() {
            long end = System.currentTimeMillis() + 10000;
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            assertNotNull("no answer", result);
            return result;
        }
    }
}
