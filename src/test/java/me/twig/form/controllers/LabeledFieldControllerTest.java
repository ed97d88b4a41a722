/*
 * Exercises two form field controllers under Robolectric. One is a radio group that builds its
 * view only on request and writes the checked choice into its model. Another is a button whose
 * text follows its model value. The last is a radio group that its attributes JSON hides.
 */
package me.twig.form.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LabeledFieldControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void controllersHoldAndShowTheirValues() {
        RadioButtonController radio = new RadioButtonController(context, "size", "Size", true,
                Arrays.asList("S", "M"), Arrays.asList("s", "m"), "M", null, "{\"IsEditable\":true}");
        assertFalse(radio.isViewCreated());
        View view = radio.getView();
        assertTrue(radio.isViewCreated());
        // Before any click, the model holds the default choice passed to the constructor.
        assertEquals("M", radio.getModel().getValue("size"));
        ((RadioButton) view.findViewById(101010)).setChecked(true);
        // Checking that button sets the model to the label S, not the value s, so the model stores
        // the shown text.
        assertEquals("S", radio.getModel().getValue("size").toString());
        assertEquals(View.VISIBLE, view.getVisibility());

        ButtonController button = new ButtonController(context, "go", "Go", false, 0);
        // The button's text changes as soon as the model value is set; no refresh call is needed
        // for this first check.
        button.getModel().setValue("go", "Open");
        assertEquals("Open", button.getButton().getText().toString());
        button.getModel().setValue("go", null);
        // After the value is cleared to null, a refresh must show empty text rather than keeping
        // Open.
        button.refresh();
        assertEquals("", button.getButton().getText().toString());

        RadioButtonController hidden = new RadioButtonController(context, "h", "H", false,
                Arrays.asList("a"), Arrays.asList("a"), null, null, "{\"HideElement\":true}");
        // HideElement true in the attributes JSON makes the created view GONE instead of VISIBLE.
        assertEquals(View.GONE, hidden.getView().getVisibility());
    }
}
