/*
 * Checks that RecyclerItemClickListener turns a short tap on a RecyclerView row into onItemClick
 * with that row's adapter position. The list has three rows, each 100 pixels high, measured and
 * laid out by hand inside a 480 by 800 area. A down/up pair is then sent straight through
 * dispatchTouchEvent. Long presses are recorded as negated positions, so a long-click callback
 * would show up as a different entry in the list.
 */
package me.twig.twigme.listeners;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecyclerItemClickListenerTest {

    @Test
    public void aTapOnARowReportsItsPosition() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // A fixed height of 100 pixels puts row 0 at y 0 to 100 and row 1 at y 100 to 200.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three rows fit easily within the 800-pixel height, so all of them are laid out.
                return 3;
            }
        });
        final List<Integer> taps = new ArrayList<>();
        list.addOnItemTouchListener(new RecyclerItemClickListener(activity, list, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                taps.add(position);
            }

            @Override
            public void onLongItemClick(View view, int position) {
                taps.add(-position);
            }
        }));
        activity.setContentView(list);
        // Measuring and laying out by hand places the rows before any touch arrives, without
        // waiting for a drawn frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        long now = SystemClock.uptimeMillis();
        // The point (50, 150) falls inside row 1.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 150, 0));
        // The up event comes 50 ms after the down, well within a short tap rather than a long
        // press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 150, 0));
        // Exactly one short tap must be reported, and for row 1 only.
        assertEquals("[1]", taps.toString());
    }
}
