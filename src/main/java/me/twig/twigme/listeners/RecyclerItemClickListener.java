/*
 * Feeds each touch that reaches the list to a GestureDetector from onInterceptTouchEvent. When a
 * tap completes, the detector returns true there, and the adapter position of the child under the
 * finger goes to onItemClick. A long press is resolved inside the detector's callback from where
 * the press happened. Positions equal to NO_POSITION are not reported.
 */
package me.twig.twigme.listeners;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports taps and long presses on the items of a RecyclerView with the item's adapter position.
 * A tap is consumed; a long press is reported and the touch goes on to the list.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here is what makes gestureDetector.onTouchEvent return true on
                // the up event of a tap.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // child is null when the press is not over an item, such as in padding between
                // rows.
                int position = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onLongItemClick(child, position);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            int position = recyclerView.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && listener != null) {
                listener.onItemClick(child, position);
                // Returning true intercepts the rest of this gesture, so the item's own views do
                // not also act on the tap.
                return true;
            }
        }
        return false;
    }

    /**
     * Left empty: taps are already reported from onInterceptTouchEvent.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
