/*
 * Robolectric test of a CustomCalendarView showing March 2024, with weeks starting on Monday,
 * overflow days shown and one event on March 5. The test reads the grid through its TextViews: day
 * cells are the TextViews tagged with a Date, and the next-month control is the TextView with the
 * arrow text. It taps the March 5 cell and then the arrow, and expects the listener to get the
 * selection and then the new month, in that order.
 */
package me.twig.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCalendarViewTest {

    /**
     * Depth-first walk that gathers every TextView under the view in child order, so the first
     * cell found is the grid's first day.
     */
    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void monthGridShowsEventsOnTheirDaysAndReportsTaps() {
        final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        CustomCalendarView view = new CustomCalendarView(RuntimeEnvironment.getApplication());
        final List<String> reported = new ArrayList<>();
        view.setCalendarListener(new CalendarListener() {
            @Override
            public void onDateSelected(Date date) {
                reported.add("selected " + day.format(date));
            }

            @Override
            public void onDateLongClicked(Date date) {
            }

            @Override
            public void onMonthChanged(Date date) {
                reported.add("month " + day.format(date));
            }
        });
        Calendar march = Calendar.getInstance();
        // Only the year, month, day, hour and minute are set, so seconds and milliseconds keep the
        // current time's values; the day-level checks ignore them.
        march.set(2024, Calendar.MARCH, 5, 10, 0);
        view.setFirstDayOfWeek(Calendar.MONDAY);
        view.setShowOverflowDate(true);
        view.refreshCalendar(march);
        view.setEvent(march.getTime(), "Meeting", "#D81B60");

        List<TextView> texts = new ArrayList<>();
        collect(view, texts);
        List<TextView> cells = new ArrayList<>();
        TextView next = null;
        for (TextView text : texts) {
            if (text.getTag() instanceof Date) {
                cells.add(text);
            } else if ("\u203A".contentEquals(text.getText())) {
                next = text;
            }
        }
        // weeks start on Monday: the grid opens with Monday 26 February
        assertEquals("2024-02-26", day.format((Date) cells.get(0).getTag()));
        for (TextView cell : cells) {
            boolean isMarch5 = "2024-03-05".equals(day.format((Date) cell.getTag()));
            // The formatted date is the failure message, so a miss names the cell. The title may
            // appear only in the March 5 cell, not in any other March cell or in the February and
            // April overflow cells.
            assertEquals(day.format((Date) cell.getTag()), isMarch5, cell.getText().toString().contains("Meeting"));
            if (isMarch5) {
                cell.performClick();
            }
        }
        next.performClick();
        assertEquals("[selected 2024-03-05, month 2024-04-01]", reported.toString());
        // 42 cells are six Monday-first weeks, from 26 February to 7 April 2024: four February
        // days, all 31 March days and seven April days.
        assertTrue(cells.size() == 42);
    }
}
