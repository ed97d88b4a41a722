/*
 * Tests that SubmitFormActivity turns a JSON form into one controller per field, refuses to submit
 * while a required field is empty, and posts a filled form to the stub server. The form is opened
 * in edit mode with isSubmitAndFetch set. After a submission, the activity finishes with RESULT_OK
 * and a refresh flag. A direct TwigmeAPI.fetch of the front-desk basecard then confirms the server
 * recorded the submitted values. Waiting on background work uses
 * InteractionActivityTest.idleUntil.
 */
package me.twig.twigme.activities;

import static me.twig.twigme.activities.InteractionActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import me.twig.form.controllers.ButtonController;
import me.twig.form.controllers.DatePickerController;
import me.twig.form.controllers.LabeledFieldController;
import me.twig.form.controllers.RadioButtonController;
import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs against the stub server on 127.0.0.1:8585 (stubs/server/server.py).
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitFormActivityTest {

    @Test
    public void formFieldsAreControllersAndAFilledFormReachesTheServer() throws Exception {
        // Logs in through InteractionActivityTest's helper before the form is opened.
        InteractionActivityTest.logIn();
        // One SECTION containing four elements. Only the four inner elements become controllers,
        // which is why 4 fields are expected below.
        String form = "{\"FormTitle\":\"Visitor log\",\"Elements\":[{\"ElementType\":\"SECTION\",\"FieldLabel\":\"Visitor\",\"Elements\":["
                + "{\"ElementType\":\"EDIT_TEXT\",\"ElementID\":\"visitor_name\",\"FieldLabel\":\"Name\",\"Required\":1,\"Hint\":\"Full name\"},"
                + "{\"ElementType\":\"DATE_PICKER\",\"ElementID\":\"visit_date\",\"FieldLabel\":\"Date\",\"Required\":0},"
                + "{\"ElementType\":\"RADIO_GROUP\",\"ElementID\":\"host\",\"FieldLabel\":\"Visiting\",\"Options\":[\"Alice\",\"Bob\"],\"DefaultValue\":\"Bob\"},"
                + "{\"ElementType\":\"TIME_PICKER\",\"ElementID\":\"arrival\",\"FieldLabel\":\"Arrival\",\"DefaultValue\":\"09:30\"}]}]}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitFormActivity.class);
        intent.putExtra("url", InteractionActivityTest.SUBMIT_URL);
        intent.putExtra("method", "POST");
        intent.putExtra("jsondata", form);
        intent.putExtra("edit", true);
        intent.putExtra("isSubmitAndFetch", true);
        final SubmitFormActivity screen = Robolectric.buildActivity(SubmitFormActivity.class, intent).setup().get();

        // The test expects keySet order to follow element order: name, date, radio group, time.
        ArrayList<LabeledFieldController> fields = new ArrayList<>(screen.controllers.keySet());
        assertEquals(4, fields.size());
        assertTrue(fields.get(1) instanceof DatePickerController);
        assertTrue(fields.get(2) instanceof RadioButtonController);
        assertTrue(fields.get(3) instanceof ButtonController);
        // The TIME_PICKER becomes a ButtonController whose button shows the DefaultValue "09:30".
        assertEquals("09:30", ((ButtonController) fields.get(3)).getButton().getText().toString());

        // the required name is empty: nothing is sent
        screen.findViewById(R.id.btn_submit_form).performClick();
        // The required name is empty, so the click keeps the screen open, and
        // findEmptyRequiredField returns the name's controller.
        assertFalse(screen.isFinishing());
        assertSame(fields.get(0), screen.findEmptyRequiredField());

        // nanoTime makes the name unique, so the fetched page can only match this run's
        // submission.
        final String visitor = "Form visitor " + System.nanoTime();
        ((EditText) ((ViewGroup) fields.get(0).getView()).getChildAt(1)).setText(visitor);
        screen.findViewById(R.id.btn_submit_form).performClick();
        // The submission is asynchronous, so the test idles until the reply has finished the
        // screen.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Refresh is reported twice: inside the "result" JSON extra and as its own boolean extra.
        assertTrue(new JSONObject(shadow.getResultIntent().getStringExtra("result")).getBoolean("refresh"));
        assertTrue(shadow.getResultIntent().getBooleanExtra("refresh", false));

        // A one-element array lets the anonymous callback hand its text back. A failure stores ""
        // so the wait still ends and the contains check fails.
        final String[] page = new String[1];
        TwigmeAPI.fetch(screen, "http://127.0.0.1:8585/v17/zvice/basecard", "POST", "{\"tagIds\":[\"FRNTDESK23456\"]}", false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                page[0] = result.getResponseText();
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                page[0] = "";
            }
        });
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page[0] != null;
            }
        });
        // "\\n" is a literal backslash-n, the JSON-escaped newline in the raw response. "Bob" is
        // the radio group's untouched default.
        assertTrue(page[0].contains("Name: " + visitor + "\\nVisiting: Bob"));
    }
}
