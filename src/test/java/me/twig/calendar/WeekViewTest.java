/*
 * Robolectric test that loads three events into a three-day WeekView starting at March 4, 2024,
 * and lays it out so each day column is 100 px wide and all 24 hours fit. It then taps and
 * long-presses at points computed from hour times. It expects a tap on an event to reach the event
 * click listener, a tap on empty time to report nothing, and a long press on empty time to report
 * that time. It also expects the month loader to be asked for March.
 */
package me.twig.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeekViewTest {

    /**
     * Sends a down and an up at the same point. For a long press it first advances the paused main
     * looper past the long-press timeout, so any callback posted on the down runs before the up.
     */
    private static void press(WeekView view, float x, float y, boolean longPress) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void eventsSitOnTheirDaysAndTapsReachTheListeners() {
        WeekView view = new WeekView(RuntimeEnvironment.getApplication());
        // months are 1-based in this constructor
        final WeekViewEvent meeting = new WeekViewEvent(1, "Meeting", 2024, 3, 5, 9, 0, 2024, 3, 5, 10, 0);
        final WeekViewEvent call = new WeekViewEvent(2, "Call", 2024, 3, 5, 9, 30, 2024, 3, 5, 11, 0);
        final WeekViewEvent night = new WeekViewEvent(3, "Night", 2024, 3, 4, 22, 0, 2024, 3, 5, 2, 0);
        final List<String> loaded = new ArrayList<>();
        final List<Object> reported = new ArrayList<>();
        view.setMonthChangeListener(new MonthLoader.MonthChangeListener() {
            @Override
            public List<? extends WeekViewEvent> onMonthChanged(int newYear, int newMonth) {
                loaded.add(newYear + "-" + newMonth);
                // Here the month is the 0-based Calendar value, so 2 is March, unlike the 1-based
                // event constructor. Every other month gets no events.
                return newYear == 2024 && newMonth == 2 ? Arrays.asList(meeting, call, night) : new ArrayList<WeekViewEvent>();
            }
        });
        view.setOnEventClickListener(new WeekView.EventClickListener() {
            @Override
            public void onEventClick(WeekViewEvent event, RectF eventRect) {
                reported.add(event.getTitle());
            }
        });
        view.setEmptyViewLongPressListener(new WeekView.EmptyViewLongPressListener() {
            @Override
            public void onEmptyViewLongPress(Calendar time) {
                // %tF %<tR prints the same Calendar twice, as yyyy-MM-dd and then HH:mm.
                reported.add(String.format("%tF %<tR", time));
            }
        });
        Calendar first = Calendar.getInstance();
        first.set(2024, Calendar.MARCH, 4);
        view.setNumberOfVisibleDays(3);
        view.goToDate(first);
        // With three visible days, the 300 px after the time column give each day 100 px: March 4
        // spans day0 to day0 + 100, March 5 the next 100 px, and March 6 the 100 px after that.
        int width = (int) view.mTimeColumnWidth + 300;
        // The date row plus 24 hour heights shows the whole day without scrolling, so y = top + h
        // × hour is time h in any column.
        int height = (int) (view.mDateRowHeight + 24 * view.mHourHeight);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);

        float day0 = view.mTimeColumnWidth;
        float day1 = day0 + 100;
        float top = view.mDateRowHeight;
        float hour = view.mHourHeight;
        press(view, day1 + 20, top + 9.75f * hour, false);   // Meeting and Call overlap: left half
        press(view, day1 + 80, top + 9.75f * hour, false);   // right half
        press(view, day0 + 50, top + 9.75f * hour, false);   // nothing on March 4 at 9:45
        // 23:00 on March 4 and 01:00 on March 5 both fall inside Night's 22:00–02:00 span. Night
        // is expected to show, and take a tap, as one piece on each day.
        press(view, day0 + 50, top + 23 * hour, false);      // Night, first piece
        press(view, day1 + 50, top + 1 * hour, false);       // Night, piece after midnight
        // day0 + 250 is the middle of the third column, March 6, and 14.5 hours is 14:30.
        press(view, day0 + 250, top + 14.5f * hour, true);   // March 6 is empty
        assertEquals("[Meeting, Call, Night, Night, 2024-03-06 14:30]", reported.toString());
        assertTrue(loaded.toString(), loaded.contains("2024-2"));
    }
}
