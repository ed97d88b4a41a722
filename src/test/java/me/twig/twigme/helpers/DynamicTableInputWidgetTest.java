/*
 * Builds an InteractionActivity from a gzipped INPUT action holding a DynamicTableInputWidget and
 * a ScanWidget, then edits the table, scans a code and submits. The table widget loads its header
 * and saved rows from the URL in its API_DETAILS property. The test polls the main looper until
 * those rows arrive, adds one row up to maxRows and deletes the saved row. It then returns a scan
 * result through the activity result and reads the submitted body from a queue the server fills.
 * The assertions pin the body's shape: the scanned value under the scan widget's id, and under the
 * table's id one entry per changed row with its operation type.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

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

import me.twig.twigme.activities.InteractionActivity;
import me.twig.twigme.activities.ScanQRIdentityActivity;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * A form with an editable sub-table and a scan field; the table's rows come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicTableInputWidgetTest {

    /**
     * Reply for the rows request: two header EditTexts, item and qty, and one saved row with
     * submission id S1 under parent P1, whose fields default to Nut and 2.
     */
    static final String TABLE = "{\"error\":false,\"data\":{\"headerWidgets\":["
            + "{\"widget\":\"EditText\",\"properties\":[{\"name\":\"ID\",\"value\":\"item\"},{\"name\":\"label\",\"value\":\"Item\"}]},"
            + "{\"widget\":\"EditText\",\"properties\":[{\"name\":\"ID\",\"value\":\"qty\"},{\"name\":\"label\",\"value\":\"Qty\"}]}],"
            + "\"dynamicTableRowsModel\":[{\"operationType\":\"UPDATE\",\"parentFormMetaID\":\"items\",\"parentFormSubmissionID\":\"P1\",\"formSubmissionID\":\"S1\","
            + "\"nestedSubmissionModel\":{\"rowWidgets\":["
            + "{\"widget\":\"EditText\",\"properties\":[{\"name\":\"ID\",\"value\":\"item\"},{\"name\":\"DEFAULT\",\"value\":\"Nut\"}]},"
            + "{\"widget\":\"EditText\",\"properties\":[{\"name\":\"ID\",\"value\":\"qty\"},{\"name\":\"DEFAULT\",\"value\":\"2\"}]}]}}]}}";

    private HttpServer server;
    private String base;
    /**
     * Carries bodies of requests other than the rows request from the server thread to the test
     * thread; poll with a timeout waits for the submit.
     */
    private final BlockingQueue<String> submitted = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                // An empty body yields an empty string instead of the exception next would throw.
                String body = scanner.hasNext() ? scanner.next() : "";
                // Paths ending in /rows get the table JSON; any other path is taken as the form
                // submit, answered with refresh true, and its body is queued.
                boolean table = exchange.getRequestURI().getPath().endsWith("/rows");
                byte[] reply = (table ? TABLE : "{\"error\":false,\"refresh\":true}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
                if (!table) {
                    submitted.add(body);
                }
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
    public void addedAndDeletedRowsAndAScannedCodeAreSentWithTheForm() throws Exception {
        // maxRows 2 with one saved row leaves room for exactly one added row, and allowedActions
        // permits both adding and deleting.
        String api = new JSONObject().put("url", base + "/v17/order/rows").put("method", "POST").put("jsonData", "{}")
                .put("allowedActions", new JSONArray().put("ADD").put("DELETE")).put("maxRows", 2).toString();
        JSONObject action = new JSONObject("{\"actionType\":\"INPUT\",\"method\":\"POST\",\"inputs\":["
                + "{\"widget\":\"DynamicTableInputWidget\",\"properties\":[{\"name\":\"ID\",\"value\":\"items\"},{\"name\":\"TEXT\",\"value\":\"Items\"}]},"
                + "{\"widget\":\"me.twig.twigme.helpers.ScanWidget\",\"properties\":[{\"name\":\"ID\",\"value\":\"serial\"}]}]}");
        action.put("actionUrl", base + "/v17/order/submit");
        // API_DETAILS is appended to the table widget's properties with the API JSON as a string
        // value, not as a nested object.
        action.getJSONArray("inputs").getJSONObject(0).getJSONArray("properties").put(new JSONObject().put("name", "API_DETAILS").put("value", api));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InteractionActivity.class);
        // The action JSON goes through Utils.gzip into the INPUT_WIDGETS extra that the activity
        // is built from.
        intent.putExtra("INPUT_WIDGETS", Utils.gzip(action.toString()));
        InteractionActivity form = Robolectric.buildActivity(InteractionActivity.class, intent).setup().get();

        // Widget views are looked up by the hash code of their ID property, so the ids here must
        // match those in the action JSON.
        DynamicTableInputWidget table = (DynamicTableInputWidget) form.findViewById("items".hashCode());
        // The rows arrive from a background request and are applied on the main thread, so the
        // loop idles the looper every 10 ms, for up to about 10 s, until the row list fills.
        for (int i = 0; i < 1000 && table.getTableRowsWidgetsAndOperationArrLst().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two children: the header row and the saved row.
        assertEquals(2, table.dynamicTableInputLayout.getChildCount());
        assertEquals("Nut", ((EditText) table.getTableRowsWidgetsAndOperationArrLst().get(0).getRowViews().get(0)).getText().toString());

        // one row added up to maxRows, the saved row deleted
        table.btnAddMore.performClick();
        // One saved row plus the new one reaches maxRows 2, so the add button is hidden.
        assertEquals(ViewGroup.GONE, table.btnAddMore.getVisibility());
        ((EditText) table.getTableRowsWidgetsAndOperationArrLst().get(1).getRowViews().get(0)).setText("Bolt");
        ((EditText) table.getTableRowsWidgetsAndOperationArrLst().get(1).getRowViews().get(1)).setText("4");
        // The delete control is the first child of the saved row's last child view.
        ViewGroup savedRow = (ViewGroup) table.dynamicTableInputLayout.getChildAt(1);
        ((ViewGroup) savedRow.getChildAt(savedRow.getChildCount() - 1)).getChildAt(0).performClick();
        // Adding made three children and deleting the saved row brings the count back to two; the
        // deletion is still sent below as a DELETE entry.
        assertEquals(2, table.dynamicTableInputLayout.getChildCount());

        ScanWidget scan = (ScanWidget) form.findViewById("serial".hashCode());
        // The scan button is expected to start ScanQRIdentityActivity for a result, asking for
        // every code type.
        scan.getBtnScan().performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(ScanQRIdentityActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertTrue(scanner.intent.getBooleanExtra("scanAllTypesOfCodes", false));
        // receiveResult hands back scannedValue as the scanner activity would, filling the scan
        // widget before submit.
        shadowOf(form).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("scannedValue", "SN-77"));

        form.findViewById(me.twig.twigme.R.id.btn_interaction_submit).performClick();
        // The submit request is made off the test thread, so the test blocks on the queue for up
        // to 10 s for its body.
        JSONObject sent = new JSONObject(submitted.poll(10, TimeUnit.SECONDS));
        assertEquals("SN-77", sent.getString("serial"));
        JSONArray rows = sent.getJSONArray("items");
        assertEquals(2, rows.length());
        // Rows come in this order: the DELETE of the saved row, carrying its submission and parent
        // ids, then the ADD of the new row.
        JSONObject deleted = rows.getJSONObject(0);
        assertEquals("DELETE", deleted.getString("OperationType"));
        assertEquals("S1", deleted.getString("FormSubmissionID"));
        assertEquals("P1", deleted.getString("ParentFormSubmissionID"));
        JSONObject added = rows.getJSONObject(1);
        assertEquals("ADD", added.getString("OperationType"));
        assertEquals("items", added.getString("ParentFormMetaID"));
        // The added row has no submission id yet, and its field values sit under RequestBody keyed
        // by widget id.
        assertFalse(added.has("FormSubmissionID"));
        assertEquals("Bolt", added.getJSONObject("RequestBody").getString("item"));
        assertEquals("4", added.getJSONObject("RequestBody").getString("qty"));
    }
}
