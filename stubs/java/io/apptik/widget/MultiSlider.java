// Stand-in for the MultiSlider library's view (io.apptik.widget.MultiSlider): a range slider with
// two thumbs between a minimum and a maximum, reporting thumb value changes to a listener.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Unlike the library's slider, this one always has exactly two thumbs, drawn as plain circles on a
 * line, and reads none of the XML attributes for range, thumb count or colours, so the range is
 * 0..100 until setMin or setMax is called.
 */
public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    /**
     * A listener to extend, overriding only what is needed.
     */
    public static class SimpleChangeListener implements OnThumbValueChangeListener {
        @Override
        public void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value) {
        }
    }

    public class Thumb {
        private int value;

        Thumb(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Moves the thumb to value, kept within the slider's min and max. The listener hears of
         * every call, also when the value stays the same.
         */
        public void setValue(int value) {
            this.value = clamp(value, min, max);
            invalidate();
            notifyChange(this);
        }
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int min = 0;
    private int max = 100;
    private final Thumb[] thumbs = {new Thumb(0), new Thumb(100)};
    private OnThumbValueChangeListener listener;
    private Thumb draggedThumb;

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        rangePaint.setColor(0xff3f51b5);
        rangePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(0xff3f51b5);
    }

    /**
     * Thumbs outside the new range are moved onto its edge without telling the listener.
     */
    public void setMax(int max) {
        this.max = max;
        if (min > max) {
            min = max;
        }
        keepThumbsInRange();
    }

    public void setMin(int min) {
        this.min = min;
        if (max < min) {
            max = min;
        }
        keepThumbsInRange();
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /**
     * Thumb 0 is the lower end of the range, thumb 1 the upper.
     */
    public Thumb getThumb(int index) {
        return thumbs[index];
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    private void keepThumbsInRange() {
        for (Thumb thumb : thumbs) {
            thumb.value = clamp(thumb.value, min, max);
        }
        invalidate();
    }

    private void notifyChange(Thumb thumb) {
        if (listener != null) {
            listener.onValueChanged(this, thumb, indexOf(thumb), thumb.value);
        }
    }

    private int indexOf(Thumb thumb) {
        return thumb == thumbs[0] ? 0 : 1;
    }

    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        return Math.max(1f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    private float xOf(int value) {
        float share = max == min ? 0f : (value - min) / (float) (max - min);
        return trackLeft() + share * trackWidth();
    }

    /**
     * Values always move in steps of 1, since the library's step setting has no counterpart in
     * this stub.
     */
    private int valueAt(float x) {
        float share = Math.max(0f, Math.min(1f, (x - trackLeft()) / trackWidth()));
        return min + Math.round(share * (max - min));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * thumbRadius);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(trackLeft(), centerY, trackLeft() + trackWidth(), centerY, trackPaint);
        float low = xOf(thumbs[0].value);
        float high = xOf(thumbs[1].value);
        canvas.drawLine(Math.min(low, high), centerY, Math.max(low, high), centerY, rangePaint);
        canvas.drawCircle(low, centerY, thumbRadius, thumbPaint);
        canvas.drawCircle(high, centerY, thumbRadius, thumbPaint);
    }

    /**
     * A drag moves the thumb nearest to where it started; it can't pass the other thumb.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toLow = Math.abs(event.getX() - xOf(thumbs[0].value));
                float toHigh = Math.abs(event.getX() - xOf(thumbs[1].value));
                // On a tie the thumb that still has room to move in that direction is taken.
                if (toLow < toHigh || (toLow == toHigh && event.getX() < xOf(thumbs[0].value))) {
                    draggedThumb = thumbs[0];
                } else {
                    draggedThumb = thumbs[1];
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                dragTo(event.getX());
                draggedThumb = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = null;
                return true;
            default:
                return true;
        }
    }

    private void dragTo(float x) {
        if (draggedThumb == null) {
            return;
        }
        int value = valueAt(x);
        if (draggedThumb == thumbs[0]) {
            value = Math.min(value, thumbs[1].value);
        } else {
            value = Math.max(value, thumbs[0].value);
        }
        if (value != draggedThumb.value) {
            draggedThumb.setValue(value);
        }
    }
}
