package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView whose compound drawables (the clear icon) report taps to a
 * DrawableClickListener. setPerformInitialAutoSearch(false) keeps the next filtering from
 * running, so a default value set by code does not search or open the drop-down.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    public interface DrawableClickListener {

        /** In the order of getCompoundDrawables(). */
        enum DrawablePosition {
            LEFT, TOP, RIGHT, BOTTOM
        }

        void onClick(DrawablePosition target);
    }

    private DrawableClickListener drawableClickListener;
    private final CompoundDrawableTouch drawableTouch = new CompoundDrawableTouch();
    private boolean performInitialAutoSearch = true;

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * null removes the listener.
     */
    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    /**
     * false skips the next filtering only; filtering runs again as the user types.
     */
    public void setPerformInitialAutoSearch(boolean performInitialAutoSearch) {
        this.performInitialAutoSearch = performInitialAutoSearch;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (!performInitialAutoSearch) {
            performInitialAutoSearch = true;
            return;
        }
        super.performFiltering(text, keyCode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawableClickListener != null && drawableTouch.dispatch(this, event,
                index -> drawableClickListener.onClick(DrawableClickListener.DrawablePosition.values()[index]))) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
