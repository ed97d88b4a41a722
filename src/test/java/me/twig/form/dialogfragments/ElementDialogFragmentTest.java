/*
 * Drives three element editor dialogs inside a real fragment activity and checks their validation
 * and what their added-listeners receive. Each test builds a dialog with newInstance and attaches
 * a listener that copies its arguments into the shared reported list. It then shows the dialog,
 * types into fields by id and presses OK through the helpers. A refused OK must leave the dialog
 * showing and the list empty; an accepted one closes it and reports the typed values together with
 * metadata JSON that merges the passed attributes with the dialog's own settings.
 */
package me.twig.form.dialogfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.CheckBox;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import me.twig.twigme.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElementDialogFragmentTest {

    /**
     * Built with setup(), the activity has already run create, start and resume, so it can host
     * dialogs as soon as each test starts.
     */
    private final FragmentActivity activity =
            Robolectric.buildActivity(FragmentActivity.class).setup().get();
    /**
     * Listeners append their arguments here in call order, and assertions then read them back by
     * position.
     */
    private final List<Object> reported = new ArrayList<>();

    private void show(DialogFragment f) {
        FragmentManager fm = activity.getSupportFragmentManager();
        f.show(fm, "editor");
        // show only schedules the fragment transaction; running it now makes the dialog's view
        // exist before the test looks up fields.
        fm.executePendingTransactions();
    }

    private void type(DialogFragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    /** Clicks OK; true when the dialog closed. */
    private boolean okay(DialogFragment f) {
        f.getView().findViewById(R.id.okay).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // A refused OK keeps the fragment added; only a dismissal removes it once pending
        // transactions have run.
        return !f.isAdded();
    }

    @Test
    public void listEditorRefusesBlankLabelAndStrayDefaultThenReportsTheElement() throws Exception {
        SpinnerDialogFragment f = SpinnerDialogFragment.newInstance(3, true, "Colour", "Colour",
                new ArrayList<>(Arrays.asList("Red", "Blue")), "Blue",
                "{\"Keep\":1,\"IsEditable\":false}", false, null);
        f.setOnSpinnerAddedListener(new SpinnerDialogFragment.OnSpinnerAddedListener() {
            @Override
            public void onSpinnerAdded(int index, boolean isEdit, String id, String name,
                                       ArrayList<String> options, String defaultOption,
                                       String metadata, boolean required, String attributes) {
                reported.addAll(Arrays.asList(index, isEdit, id, name, options, defaultOption,
                        metadata, required, attributes));
            }
        });
        show(f);
        assertEquals("Red\nBlue", ((EditText) f.getView().findViewById(R.id.options_text)).getText().toString());

        // A label of spaces only is refused, and the error is set on the label's layout.
        type(f, R.id.label_text, "  ");
        assertFalse(okay(f));
        assertNotNull(((TextInputLayout) f.getView().findViewById(R.id.label_text_layout)).getError());

        type(f, R.id.label_text, "Size");
        // The options text has a blank line and padding around M. The later report of S, M, L
        // shows that blank lines are dropped and entries trimmed.
        type(f, R.id.options_text, "S\n\n M \nL");
        // XL is not one of the typed options, so OK is refused and the listener is never called.
        type(f, R.id.default_option_text, "XL");
        assertFalse(okay(f));
        assertTrue(reported.isEmpty());

        type(f, R.id.default_option_text, "M");
        ((CheckBox) f.getView().findViewById(R.id.required_check_box)).setChecked(true);
        assertTrue(okay(f));
        // The first six reported values are index 3, edit mode, the new label used as both id and
        // name, the cleaned options and the default M.
        assertEquals(Arrays.asList(3, true, "Size", "Size", Arrays.asList("S", "M", "L"), "M"),
                reported.subList(0, 6));
        JSONObject metaData = new JSONObject((String) reported.get(6));
        // Keep and IsEditable come through unchanged from the attributes JSON passed in, while
        // HideElement is added as false.
        assertEquals(1, metaData.getInt("Keep"));
        assertFalse(metaData.getBoolean("IsEditable"));
        assertFalse(metaData.getBoolean("HideElement"));
        assertEquals(true, reported.get(7));
        // The required flag follows the checkbox, and the null attributes argument is passed on as
        // null.
        assertNull(reported.get(8));
    }

    @Test
    public void progressEditorChecksItsRangeAndStoresIt() throws Exception {
        // Only the metadata, the leader-board flag and the as-text flag are recorded, at positions
        // 0, 1 and 2.
        ProgressBarDialogFragment f = ProgressBarDialogFragment.newInstance(2, false, null, null,
                false, null, true, null);
        f.setOnProgressBarAddedListener(new ProgressBarDialogFragment.OnProgressBarAddedListener() {
            @Override
            public void onProgressBarAdded(int index, boolean isEdit, String id, String name,
                                           boolean required, String metadata,
                                           boolean useForLeadershipBoard, String attributes,
                                           boolean asEditText) {
                reported.addAll(Arrays.asList(metadata, useForLeadershipBoard, asEditText));
            }
        });
        show(f);
        type(f, R.id.label_text, "Done");
        type(f, R.id.min_value_text, "10");
        type(f, R.id.step_text, "91");
        // The first attempt has a minimum of 10, a step of 91 and no maximum, and OK is refused.
        assertFalse(okay(f));
        type(f, R.id.max_value_text, "x");
        type(f, R.id.step_text, "5");
        // The second attempt has a non-numeric maximum, and OK is refused again, so no report has
        // been made.
        assertFalse(okay(f));
        assertTrue(reported.isEmpty());

        // A maximum of 50 with step 5 and minimum 10 is accepted.
        type(f, R.id.max_value_text, "50");
        ((CheckBox) f.getView().findViewById(R.id.chkShowAsEditText)).setChecked(true);
        assertTrue(okay(f));
        JSONObject metaData = new JSONObject((String) reported.get(0));
        // The limits are stored in the metadata as strings, while the step is read back as an
        // integer and ShowAsProgress is true.
        assertEquals("10", metaData.getString("TextFieldMinVal"));
        assertEquals("50", metaData.getString("TextFieldMaxVal"));
        assertEquals(5, metaData.getInt("ProgressStep"));
        assertTrue(metaData.getBoolean("ShowAsProgress"));
        assertEquals(Arrays.asList(true, true), reported.subList(1, 3));
    }

    @Test
    public void autoSearchEditorLinksTheChosenSourceAndColumn() throws Exception {
        // Two data sources, each with a Columns value that is itself a JSON array inside a string;
        // the dialog must find the shops entry by name among them.
        String dataSource = "{\"ElementDataSource\":["
                + "{\"DataSourceName\":\"people\",\"DisplayName\":\"People\",\"DataSourceKey\":\"k1\","
                + "\"Columns\":\"[{\\\"DisplayName\\\":\\\"Name\\\",\\\"ColumnName\\\":\\\"name\\\",\\\"Query\\\":\\\"q\\\"}]\"},"
                + "{\"DataSourceName\":\"shops\",\"DisplayName\":\"Shops\",\"DataSourceKey\":\"k2\","
                + "\"Url\":\"http://127.0.0.1:8585/s\",\"Method\":\"POST\",\"JsonData\":\"{\\\"a\\\":1}\","
                + "\"Columns\":\"[{\\\"DisplayName\\\":\\\"Town\\\",\\\"ColumnName\\\":\\\"town\\\",\\\"Query\\\":\\\"q\\\"},"
                + "{\\\"DisplayName\\\":\\\"Zip\\\",\\\"ColumnName\\\":\\\"zip\\\",\\\"Query\\\":\\\"q\\\"}]\"}]}";
        AutoSearchDialogFragment f = AutoSearchDialogFragment.newInstance(4, true, "Shop", "Shop",
                "shops", "zip", false, dataSource, true, "k2", "{}", null, null);
        f.setOnSpinnerAddedListener(new AutoSearchDialogFragment.OnAutoSearchAddedListener() {
            @Override
            public void onAutoSearchAdded(int index, boolean isEdit, String id, String name,
                                          String linkedTo, String column, String metadata,
                                          String dataSource, boolean useThisToSendNotification,
                                          boolean required, String dataSourceKey, String hint,
                                          String attributes) {
                reported.addAll(Arrays.asList(linkedTo, column, dataSourceKey, hint, required,
                        metadata));
            }
        });
        show(f);
        assertTrue(okay(f));
        // The hint comes back as an empty string although none was given, and the required flag is
        // true.
        assertEquals(Arrays.asList("shops", "zip", "k2", "", true), reported.subList(0, 5));
        JSONObject metaData = new JSONObject((String) reported.get(5));
        // The metadata copies the chosen source's Url and its JsonData. JsonData stays a string
        // that parses to an object with a = 1, alongside the key and the chosen column.
        assertEquals("http://127.0.0.1:8585/s", metaData.getString("Url"));
        assertEquals(1, new JSONObject(metaData.getString("JsonData")).getInt("a"));
        assertEquals("k2", metaData.getString("DataSourceKey"));
        assertEquals("zip", metaData.getString("Column"));
    }
}
