/*
 * Exercises the custom input views of the helpers package inside a bare Activity under
 * Robolectric. It covers compound-drawable taps on CustomEditText and CustomTextView, clamping in
 * CustomFilterMinMaxBox, the date-then-time dialogs of DateTimePicker, and the checked values of
 * MultiChoiceListLayout. Taps are simulated by laying a view out at a fixed 300 by 80 size and
 * sending it a down and an up event, so where each drawable sits is known.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aTapOnACompoundDrawableReachesTheListenerWithItsPosition() {
        final List<String> taps = new ArrayList<>();
        CustomEditText editText = new CustomEditText(activity);
        // The 40-wide icon sits at the right edge of the 300-wide view, so x 290 falls on it and x
        // 100 falls on the text.
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, icon(), null);
        editText.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
            @Override
            public void onClick(DrawablePosition target) {
                taps.add("edit " + target);
            }
        });
        layOut(editText);
        tap(editText, 290, 40, 290);
        // A tap on the text area is expected to reach no listener.
        tap(editText, 100, 40, 100);
        // down on the icon, up on the text: no tap
        tap(editText, 290, 40, 100);

        CustomTextView textView = new CustomTextView(activity);
        // Here the icon sits on the left, so x 10 falls on it and x 290, where the right icon was,
        // hits nothing.
        textView.setCompoundDrawablesWithIntrinsicBounds(icon(), null, null, null);
        textView.setDrawableClickListener(new CustomTextView.DrawableClickListener() {
            @Override
            public void onClick(DrawablePosition target) {
                taps.add("text " + target);
            }
        });
        layOut(textView);
        tap(textView, 10, 40, 10);
        tap(textView, 290, 40, 290);
        // Only two of the five taps count: the right tap on the edit text and the left tap on the
        // text view.
        assertEquals("[edit RIGHT, text LEFT]", taps.toString());
    }

    @Test
    public void theMinMaxBoxKeepsItsValueWithinItsBound() {
        CustomFilterMinMaxBox max = new CustomFilterMinMaxBox(activity, null);
        // Type 1 with setMaxInt gives an upper bound of 500.
        max.setType(1);
        max.setMaxInt(500);
        max.setText("50");
        // 50 plus a typed 0 reaches exactly 500, which is kept.
        max.getText().append("0");
        assertEquals("500", max.getText().toString());
        // A further 1 would make 5001, so the text is held at 500.
        max.getText().append("1");
        assertEquals("500", max.getText().toString());
        // A value set directly is clamped too, not only typed input.
        max.setText("900");
        assertEquals("500", max.getText().toString());
        max.setDecimalType(true);
        max.setMaxDbl(99.5);
        // In decimal mode the double bound applies: 120.25 is above 99.5 and is replaced by it.
        max.setText("120.25");
        assertEquals("99.5", max.getText().toString());

        CustomFilterMinMaxBox min = new CustomFilterMinMaxBox(activity, null);
        min.setType(0);
        min.setMinInt(10);
        // Type 0 with setMinInt gives a lower bound; while the box lacks focus, 3 is raised to 10
        // at once.
        min.setText("3");
        assertEquals("10", min.getText().toString());
        EditText other = new EditText(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(min);
        layout.addView(other);
        // A second field in the layout gives focus somewhere to go, so the focus-loss check can be
        // tested.
        activity.setContentView(layout);
        min.setText("");
        min.requestFocus();
        // typing may pass below the min on the way to a larger number
        min.getText().append("3");
        // While the box has focus a value below the minimum is left alone, so the user can keep
        // typing toward a larger number.
        assertEquals("3", min.getText().toString());
        other.requestFocus();
        // Moving focus away applies the minimum.
        assertEquals("10", min.getText().toString());
    }

    @Test
    public void theDateTimePickerStartsAtItsValueAndWritesTheNewOneInTheSameFormat() {
        DateTimePicker picker = new DateTimePicker(activity);
        picker.setText("2024-03-05 14:30:00");
        picker.performClick();
        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so the third month of the set text reads back as 2.
        assertEquals(2024, dateDialog.getDatePicker().getYear());
        assertEquals(2, dateDialog.getDatePicker().getMonth());
        assertEquals(5, dateDialog.getDatePicker().getDayOfMonth());
        // updateDate also takes a zero-based month, so 11 is the twelfth; confirming the date
        // dialog opens the time dialog.
        dateDialog.updateDate(2024, 11, 31);
        dateDialog.onClick(dateDialog, DialogInterface.BUTTON_POSITIVE);

        // The time dialog is now the latest dialog and starts at the hour and minute of the
        // original text.
        TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(14, shadowOf(timeDialog).getHourOfDay());
        assertEquals(30, shadowOf(timeDialog).getMinute());
        timeDialog.updateTime(9, 5);
        timeDialog.onClick(timeDialog, DialogInterface.BUTTON_POSITIVE);
        // Date and time are written back with zero-padded fields, in the same pattern as the text
        // that was set.
        assertEquals("2024-12-31 09:05:00", picker.getText().toString());
    }

    @Test
    public void theMultiChoiceLayoutGivesTheValuesOfTheCheckedBoxes() {
        MultiChoiceListLayout layout = new MultiChoiceListLayout(activity);
        // Disabled before any box is added, to check that boxes added later take the layout's
        // state.
        layout.setEnabled(false);
        for (String value : new String[]{"a", "b", "c"}) {
            CheckBox box = new CheckBox(activity);
            box.setText("Choice " + value);
            // The tag, not the visible text, is what getCheckedValues returns; only b is left
            // unchecked.
            box.setTag(value);
            box.setChecked(!value.equals("b"));
            layout.addView(box);
        }
        assertEquals("[a, c]", layout.getCheckedValues().toString());
        // boxes added to a disabled layout are disabled, and enabling it enables them
        assertFalse(layout.getChildAt(1).isEnabled());
        layout.setEnabled(true);
        assertTrue(layout.getChildAt(1).isEnabled());
    }

    private static GradientDrawable icon() {
        GradientDrawable icon = new GradientDrawable();
        icon.setSize(40, 40);
        return icon;
    }

    private static void layOut(TextView view) {
        // EXACTLY specs make the measured size 300 by 80 whatever the content, and the layout at
        // 0,0 fixes the drawable bounds without a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 80);
    }

    private static void tap(TextView view, float downX, float y, float upX) {
        // Down and up go straight to onTouchEvent, 10 ms apart and at the same y; separate x
        // values let a test require both events to land on the drawable.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX, y, 0);
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, upX, y, 0);
        view.onTouchEvent(down);
        view.onTouchEvent(up);
        // The events are recycled to the MotionEvent pool once delivered.
        down.recycle();
        up.recycle();
    }
}
