package me.twig.twigme.helpers;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Tells which compound drawable of a TextView a touch gesture taps. Indices follow
 * TextView.getCompoundDrawables(): 0 left, 1 top, 2 right, 3 bottom. A tap counts when the finger
 * goes down and up on the same drawable; the whole gesture is then kept from the view itself.
 */
final class CompoundDrawableTouch {

    /** The gesture does not concern a drawable; the view handles it as usual. */
    static final int NOT_HANDLED = -2;
    /** Part of a gesture on a drawable that is not (yet) a tap. */
    static final int CONSUMED = -1;

    /** Receives the index of a tapped drawable. */
    interface TapListener {
        void onTap(int index);
    }

    private int downIndex = -1;

    /**
     * Feeds event to onTouch and reports a finished tap to listener. True when the event belongs
     * to a drawable gesture, so the view must not handle it itself.
     */
    boolean dispatch(TextView view, MotionEvent event, TapListener listener) {
        int tapped = onTouch(view, event);
        if (tapped >= 0) {
            listener.onTap(tapped);
        }
        return tapped != NOT_HANDLED;
    }

    /**
     * Returns the index of the tapped drawable on the up event that ends a tap, CONSUMED for the
     * other events of a gesture that began on a drawable, NOT_HANDLED otherwise.
     */
    int onTouch(TextView view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downIndex = drawableAt(view, event.getX(), event.getY());
                return downIndex >= 0 ? CONSUMED : NOT_HANDLED;
            case MotionEvent.ACTION_UP:
                if (downIndex < 0) {
                    return NOT_HANDLED;
                }
                int down = downIndex;
                downIndex = -1;
                return drawableAt(view, event.getX(), event.getY()) == down ? down : CONSUMED;
            case MotionEvent.ACTION_CANCEL:
                if (downIndex < 0) {
                    return NOT_HANDLED;
                }
                downIndex = -1;
                return CONSUMED;
            default:
                return downIndex >= 0 ? CONSUMED : NOT_HANDLED;
        }
    }

    /**
     * The drawable whose strip (between the view's edge and its text area) holds the point, or -1.
     */
    static int drawableAt(TextView view, float x, float y) {
        Drawable[] drawables = view.getCompoundDrawables();
        if (x < 0 || y < 0 || x > view.getWidth() || y > view.getHeight()) {
            return -1;
        }
        if (drawables[2] != null && x >= view.getWidth() - view.getTotalPaddingRight()) {
            return 2;
        }
        if (drawables[0] != null && x <= view.getTotalPaddingLeft()) {
            return 0;
        }
        if (drawables[1] != null && y <= view.getTotalPaddingTop()) {
            return 1;
        }
        if (drawables[3] != null && y >= view.getHeight() - view.getTotalPaddingBottom()) {
            return 3;
        }
        return -1;
    }
}
