package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText whose compound drawables (the clear, search, help or picker icons the screens put on
 * the right) report taps to a DrawableClickListener. A tap on a drawable does not reach the text
 * field itself, so it neither moves the cursor nor counts as a click on the field.
 */
public class CustomEditText extends EditText {

    public interface DrawableClickListener {

        /** In the order of getCompoundDrawables(). */
        enum DrawablePosition {
            LEFT, TOP, RIGHT, BOTTOM
        }

        void onClick(DrawablePosition target);
    }

    private DrawableClickListener drawableClickListener;
    private final CompoundDrawableTouch drawableTouch = new CompoundDrawableTouch();

    /**
     * Set by a card list for the search box of a top-level page.
     */
    private boolean firstTimeTopLevelSearch = false;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * null removes the listener; drawable taps then act as taps on the field.
     */
    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    public void setFirstTimeTopLevelSearch(boolean firstTimeTopLevelSearch) {
        this.firstTimeTopLevelSearch = firstTimeTopLevelSearch;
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
