/*
 * Runs UploadFileWidget inside a Robolectric activity against a local HttpServer that records each
 * request and answers with an upload result. With upload-first on, a picked file is sent as JSON,
 * holding the configured extra fields plus the filename and Base64 data, to the configured url
 * with the configured method. The widget's value then becomes the url the server returned. With
 * upload-first off, no request is sent: files are copied into a local folder and listed in a JSON
 * array capped by the maximum. pick writes a real file and waits for the widget to finish handling
 * it before the test asserts.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.twig.twigme.api.Constants;

@RunWith(RobolectricTestRunner.class)
public class UploadFileWidgetTest {

    private HttpServer server;
    private String base;
    /**
     * The handler runs on the server's dispatcher thread while the test reads on the main thread,
     * hence the synchronized list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;
    private UploadFileWidget widget;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; the real port is read into base once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = read(exchange.getRequestBody());
                // Each request is recorded as "METHOD path body" so the test can match the prefix
                // and then parse the JSON that follows it.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
                // A body naming "bad.txt" gets an error reply. Any other body gets a url ending in
                // the count of recorded requests, this one included, so the nth request answers
                // /v17/image/n.
                String reply = body.contains("\"bad.txt\"")
                        ? "{\"error\":true,\"errorCode\":0,\"message\":\"No file in the request\"}"
                        : "{\"error\":false,\"data\":{\"url\":\"" + base + "/v17/image/" + requests.size() + "\"}}";
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                // The status is 200 even for the error reply; the refusal is carried only in the
                // JSON "error" field.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        widget = new UploadFileWidget(activity);
        // createFileWidget builds the child views, including the status line that pick reads as
        // child 1.
        widget.createFileWidget();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void aPickedFileIsUploadedToTheUploadUrlAndStandsForTheReturnedUrl() throws Exception {
        widget.setUpload_to_api_first(true);
        widget.setUpload_url(base + "/forms/7/files");
        widget.setUpload_http_method("PUT");
        // These fields are expected to be merged into the upload body next to filename and data.
        widget.setUpload_json_data("{\"formId\":\"7\"}");
        pick("note.txt", "hello");
        assertEquals(1, requests.size());
        String request = requests.get(0);
        assertTrue(request, request.startsWith("PUT /forms/7/files "));
        // Removing the "PUT /forms/7/files " prefix leaves only the JSON body.
        JSONObject body = new JSONObject(request.substring("PUT /forms/7/files ".length()));
        assertEquals("7", body.getString("formId"));
        assertEquals("note.txt", body.getString("filename"));
        assertEquals("hello", new String(Base64.decode(body.getString("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
        // This was the first request, so the returned url ends in /1.
        assertEquals(base + "/v17/image/1", widget.getValue());

        // a refused upload keeps the file the widget has; a single-file widget replaces it
        pick("bad.txt", "x");
        // The refused upload was request 2 and did not change the value.
        assertEquals(base + "/v17/image/1", widget.getValue());
        pick("second.txt", "y");
        // second.txt was request 3, and its url replaces the earlier one instead of being added.
        assertEquals(base + "/v17/image/3", widget.getValue());
    }

    @Test
    public void withoutUploadFirstFilesAreKeptLocallyUpToTheMaximum() throws Exception {
        widget.setMultiUploadEnabled(true);
        widget.setMaxMultiUpload(2);
        // The default value already holds one remote url, which counts toward the maximum of 2.
        widget.setDefaultValue("[\"" + base + "/v17/image/9\"]");
        pick("a.txt", "local");
        // no room left for a third file
        pick("b.txt", "more");
        // Without upload-first, no request reaches the server.
        assertEquals(0, requests.size());
        org.json.JSONArray value = new org.json.JSONArray(widget.getValue());
        assertEquals(2, value.length());
        // The second array entry is a local file path, not a url.
        File copy = new File(value.getString(1));
        assertEquals(Constants.OFFLINE_INTERACTION_IMAGES_FOLDER, copy.getParentFile().getName());
        assertEquals("local", read(new java.io.FileInputStream(copy)));
    }

    /** Hands the widget a file as the chooser would and waits until it is handled. */
    private void pick(String name, String content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.close();
        widget.onFilesPicked(Collections.singletonList(Uri.fromFile(file)));
        // the "Uploading…" line shows while the file is handled
        View status = widget.getChildAt(1);
        // The wait is capped at 10 seconds so a widget that never hides the status line cannot
        // hang the test.
        long end = System.currentTimeMillis() + 10000;
        while (status.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            // Idling the main looper runs the work posted to it, which is where the widget can
            // update its value and hide the status line.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads the stream to its end in 4 KB chunks, closes it and decodes the bytes as UTF-8. The
     * handler uses it for request bodies and the test uses it for the copied file.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
