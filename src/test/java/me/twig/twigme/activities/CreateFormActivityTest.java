/*
 * Checks the form designer against a local HTTP server. The activity is started with a save URL
 * and its title dialog is answered. Elements are then added from the bottom-sheet grid through
 * their editor dialog fragments, edited, deleted, dragged and finally saved twice. The helpers
 * share the activity: add picks a type from the grid, fill completes the editor fragment found by
 * tag, and rowButton reaches a row's edit or delete button by the index tag the row carries. The
 * main looper is idled after UI steps so that dialog and fragment transactions complete before
 * assertions. The server refuses the first save and keeps the last request body.
 */
package me.twig.twigme.activities;

import static me.twig.twigme.activities.InteractionActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import me.twig.twigme.R;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tests idle Robolectric's main looper themselves after each step that posts work.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateFormActivityTest {

    /** Picks the element type from the bottom sheet and types the label (and options) into its editor. */
    private static DialogFragment add(CreateFormActivity screen, int title, String tag, String label, String options) {
        // fam opens the sheet of element types; its GridView is found by searching the window's
        // view tree.
        screen.findViewById(R.id.fam).performClick();
        GridView grid = find(screen.getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            // Types are matched by their title string from resources, and every matching cell is
            // clicked.
            if (item instanceof CustomDialogModel && screen.getString(title).equals(((CustomDialogModel) item).getTitle())) {
                grid.performItemClick(null, i, i);
            }
        }
        return fill(screen, tag, label, options);
    }

    private static DialogFragment fill(CreateFormActivity screen, String tag, String label, String options) {
        // Idling first lets the editor fragment's transaction commit, so findFragmentByTag can see
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment editor = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        ((EditText) editor.getView().findViewById(R.id.label_text)).setText(label);
        // Options are typed one per line; "Alice\nBob" is expected to come back as a two-element
        // JSON array.
        if (options != null) {
            ((EditText) editor.getView().findViewById(R.id.options_text)).setText(options);
        }
        editor.getView().findViewById(R.id.okay).performClick();
        // Idling after okay lets the row be added, or the editor stay open for a refused label,
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first, returning the root itself when it matches, otherwise the first matching
        // descendant or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The edit (0) or delete (1) button of the row stored at index. */
    private static View rowButton(CreateFormActivity screen, int index, int which) {
        // Rows are found by index tag; child 1 is the row's card, and the card's last child holds
        // the buttons, edit then delete. rowButton(screen, 5, 1) is the delete button of the row
        // tagged 5.
        ViewGroup card = (ViewGroup) ((ViewGroup) screen.formElementsLayout.findViewWithTag(index)).getChildAt(1);
        return ((ViewGroup) card.getChildAt(card.getChildCount() - 1)).getChildAt(which);
    }

    @Test
    public void designedFormIsEditedReorderedAndSavedToItsUrl() throws Exception {
        // One-element holders let the handler, on the server's thread, record the body and count
        // calls for the test thread.
        final String[] saved = new String[1];
        final int[] calls = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/forms", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // With the \A delimiter, next() returns the whole request body as one token.
                String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                // the first save is refused, as when the server is busy
                byte[] reply = (calls[0]++ == 0 ? "{\"error\":true,\"message\":\"Busy\"}"
                        : "{\"error\":false,\"refresh\":true}").getBytes(StandardCharsets.UTF_8);
                // Both replies use status 200; the refusal is only in the JSON body.
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
                // Overwritten on each call, so after the second save this holds the accepted body.
                saved[0] = body;
            }
        });
        server.start();
        try {
            // as ActionsListener starts it for ADD_FORM
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateFormActivity.class);
            // The URL points at the server's port chosen by the system, so the activity's save
            // reaches this handler.
            intent.putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/forms");
            intent.putExtra("method", "POST");
            // jsondata carries an empty JSON object compressed with Utils.gzip.
            intent.putExtra("jsondata", Utils.gzip("{}"));
            // setup runs the lifecycle through resume, which shows the title dialog read next.
            ActivityController<CreateFormActivity> controller = Robolectric.buildActivity(CreateFormActivity.class, intent).setup();
            final CreateFormActivity screen = controller.get();
            AlertDialog title = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) title.findViewById(R.id.title_edit_text)).setText("Visit");
            // The title "Visit" later appears as the section's label in the saved JSON.
            title.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // header is tag 0, the section takes 1, elements 2, 3, 4, 5
            add(screen, R.string.add_label, "fragment_label", "Welcome", null);
            add(screen, R.string.add_edit_text, "fragment_edit_text", "Name", null);
            add(screen, R.string.add_radio_group, "fragment_radio_group", "Visiting", "Alice\nBob");
            // The checkbox editor uses the edit-text fragment's tag, so fill finds it under
            // "fragment_edit_text".
            add(screen, R.string.add_checkbox, "fragment_edit_text", "Agree", null);
            assertEquals(5, screen.formElementsLayout.getChildCount());

            // a rotation keeps the rows and opens no second title dialog
            int dialogs = ShadowDialog.getShownDialogs().size();
            // A copy of the current configuration with only the orientation changed, passed
            // through the controller like a rotation.
            Configuration turned = new Configuration(screen.getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            assertEquals(5, controller.configurationChange(turned).get().formElementsLayout.getChildCount());
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

            // a blank label is refused and the editor stays open
            DialogFragment blank = add(screen, R.string.add_edit_text, "fragment_edit_text", "  ", null);
            // The label is only spaces, so it counts as blank; isAdded shows the editor fragment
            // was not dismissed.
            assertTrue(blank.isAdded());
            assertNotNull(((TextInputLayout) blank.getView().findViewById(R.id.label_text_layout)).getError());
            // Cancel closes the editor without adding a row, so the count stays at five.
            blank.getView().findViewById(R.id.cancel).performClick();
            assertEquals(5, screen.formElementsLayout.getChildCount());

            // edit "Name" in place, delete "Agree"
            rowButton(screen, 3, 0).performClick();
            // The edit button of the row tagged 3 ("Name") reopens the edit-text editor, which
            // fill completes with the new label.
            fill(screen, "fragment_edit_text", "Full name", null);
            // The delete button of the row tagged 5 ("Agree") asks for confirmation, accepted on
            // the next line.
            rowButton(screen, 5, 1).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, screen.formElementsLayout.getChildCount());

            // drag "Full name" (child 2) above "Welcome" (child 1)
            ViewGroup rows = screen.formElementsLayout;
            // Measuring and laying out at 480 px wide gives the rows real tops and heights, which
            // the touch positions below are computed from.
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            rows.layout(0, 0, 480, rows.getMeasuredHeight());
            View name = rows.getChildAt(2);
            // from lies 10 px inside the dragged row; to is higher by half the two rows' combined
            // height plus 10. With two 100 px rows and a top of 300, from is 310 and to is 310 -
            // 100 - 10 = 200.
            float from = name.getTop() + 10, to = from - (name.getHeight() + rows.getChildAt(1).getHeight()) / 2f - 10;
            long down = SystemClock.uptimeMillis();
            rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, from, 0));
            // Advancing the clock past the long-press timeout registers a long press before any
            // move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            // Moves go in 10 px steps from from to to; 310 down to 200 gives 12 moves.
            for (float y = from; y >= to; y -= 10) {
                rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, to, 0));
            assertEquals(name, rows.getChildAt(1));

            // an edited row keeps the place the drag gave it; a deleted element's name is free again
            rowButton(screen, 2, 0).performClick();
            // The row tagged 2, "Welcome", is given the label "Hello" through the label editor.
            fill(screen, "fragment_label", "Hello", null);
            add(screen, R.string.add_checkbox, "fragment_edit_text", "Agree", null);
            // Four remaining rows plus the new "Agree" make five children again.
            assertEquals(5, rows.getChildCount());

            shadowOf(screen).clickMenuItem(R.id.menu_save);
            // Waits for the server's first call and for the save item to be visible again, so the
            // refusal was handled and another save is possible.
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return calls[0] == 1 && screen.miActionSaveItem.isVisible();
                }
            });
            shadowOf(screen).clickMenuItem(R.id.menu_save);
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return screen.isFinishing();
                }
            });
            // refresh comes from the second reply's JSON and is passed on in the activity's
            // result.
            assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("refresh", false));
            // The body has one top-level element, the section named after the title, with the rows
            // nested inside it.
            assertEquals(1, new JSONObject(saved[0]).getJSONArray("Elements").length());
            JSONObject section = new JSONObject(saved[0]).getJSONArray("Elements").getJSONObject(0);
            assertEquals("SECTION Visit", section.getString("ElementType") + " " + section.getString("FieldLabel"));
            JSONArray elements = section.getJSONArray("Elements");
            // Each element becomes "TYPE:label ", so the whole order is checked in one comparison.
            StringBuilder order = new StringBuilder();
            for (int i = 0; i < elements.length(); i++) {
                JSONObject e = elements.getJSONObject(i);
                order.append(e.getString("ElementType")).append(':').append(e.getString("FieldLabel")).append(' ');
            }
            // The order shows the drag (Full name before the label) and both edits (Full name,
            // Hello).
            assertEquals("EDIT_TEXT:Full name TEXT_VIEW:Hello RADIO_GROUP:Visiting CHECK_BOX:Agree ", order.toString());
            // Element 2 is the radio group, whose options come from the two typed lines.
            assertEquals("[\"Alice\",\"Bob\"]", elements.getJSONObject(2).getJSONArray("Options").toString());
        } finally {
            // Stopped with no delay, even when an assertion failed.
            server.stop(0);
        }
    }
}
