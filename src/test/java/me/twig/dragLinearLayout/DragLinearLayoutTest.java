/*
 * Robolectric test of a DragLinearLayout holding three 100 px rows tagged 0 to 2 in a 300 × 300
 * area, each row its own drag handle. A drag made without first waiting past the long-press
 * timeout must cause no swap. The same drag made after the wait must swap rows 0 and 1 once,
 * report the swap to the listener, and leave the moved row with no translation.
 */
package me.twig.dragLinearLayout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DragLinearLayoutTest {

    /**
     * Sends a down at x 50, waits past the long-press timeout on the paused main looper if asked,
     * sends a move every 20 px from fromY through toY, then sends the up. Afterwards it runs
     * pending main-looper tasks and measures and lays the layout out again, so child order and
     * translations are final before the checks.
     */
    private static void drag(DragLinearLayout layout, float fromY, float toY, boolean holdFirst) {
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        if (holdFirst) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        // From 50 to 170 this sends seven moves: 50, 70, 90, 110, 130, 150 and 170.
        for (float y = fromY; y <= toY; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 300, 300);
    }

    @Test
    public void holdingAndDraggingARowSwapsItWithTheNextRow() {
        DragLinearLayout layout = new DragLinearLayout(RuntimeEnvironment.getApplication());
        final List<String> swaps = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
            row.setTag(i);
            // rows are clickable, as the form designer's cards are
            row.setClickable(true);
            layout.addView(row, new LinearLayout.LayoutParams(300, 100));
            layout.setViewDraggable(row, row);
        }
        layout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
                // Records tag@position for both views, e.g. 0@0<->1@1 when row 0 at index 0 swaps
                // with row 1 at index 1.
                swaps.add(firstView.getTag() + "@" + firstPosition + "<->" + secondView.getTag() + "@" + secondPosition);
            }
        });
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 300, 300);

        // a move without holding first is a scroll, not a drag
        drag(layout, 50, 170, false);
        assertEquals("[]", swaps.toString());

        // The finger starts in the middle of row 0 (y 0–100) and ends at 170, inside row 1
        // (100–200) and short of row 2 (200–300), so exactly one swap, with row 1, is expected.
        drag(layout, 50, 170, true);
        assertEquals("[0@0<->1@1]", swaps.toString());
        assertEquals("1 0 2", layout.getChildAt(0).getTag() + " " + layout.getChildAt(1).getTag() + " " + layout.getChildAt(2).getTag());
        // Index 1 now holds row 0. A zero translation means no drag offset is left on it after the
        // drop.
        assertEquals(0f, layout.getChildAt(1).getTranslationY(), 0f);
    }
}
