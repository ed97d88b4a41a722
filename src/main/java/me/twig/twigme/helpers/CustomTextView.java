package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import me.twig.twigme.models.HorizontalTopFilterModel;

/**
 * TextView whose compound drawables report taps to a DrawableClickListener (the remove icon of a
 * filter chip). As a tab of the bar above a card list it also carries that tab's
 * HorizontalTopFilterModel.
 */
public class CustomTextView extends TextView {

    public interface DrawableClickListener {

        /** In the order of getCompoundDrawables(). */
        enum DrawablePosition {
            LEFT, TOP, RIGHT, BOTTOM
        }

        void onClick(DrawablePosition target);
    }

    private DrawableClickListener drawableClickListener;
    private final CompoundDrawableTouch drawableTouch = new CompoundDrawableTouch();
    private HorizontalTopFilterModel horizontalTopFilterModel;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * null removes the listener.
     */
    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    public HorizontalTopFilterModel getHorizontalTopFilterModel() {
        return horizontalTopFilterModel;
    }

    public void setHorizontalTopFilterModel(HorizontalTopFilterModel horizontalTopFilterModel) {
        this.horizontalTopFilterModel = horizontalTopFilterModel;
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
