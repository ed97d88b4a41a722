package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Number box of a range filter: type 0 is the lower end, bounded below by its min; type 1 is the
 * upper end, bounded above by its max (the int or, with setDecimalType(true), the double one).
 *
 * Text set by code outside the bound is replaced by the bound. Typing that would pass the max is
 * refused; a min box may be typed below its min (on the way to a larger number) and is set back
 * to the min when it loses focus. Text that is not a number is left alone.
 */
public class CustomFilterMinMaxBox extends EditText {

    public static final int TYPE_MIN = 0;
    public static final int TYPE_MAX = 1;

    private int type = -1;
    private boolean decimalType = false;
    private boolean doNotPerformAfterTextChanged = false;
    private int minInt = Integer.MIN_VALUE;
    private int maxInt = Integer.MAX_VALUE;
    private double minDbl = -Double.MAX_VALUE;
    private double maxDbl = Double.MAX_VALUE;
    /** false while the super constructor runs (it sets the first text). */
    private boolean ready;

    public CustomFilterMinMaxBox(Context context) {
        super(context);
        init();
    }

    public CustomFilterMinMaxBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomFilterMinMaxBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ready = true;
        setFilters(new InputFilter[]{new BoundFilter()});
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isDecimalType() {
        return decimalType;
    }

    public void setDecimalType(boolean decimalType) {
        this.decimalType = decimalType;
    }

    /**
     * A flag for the owner's text watcher: true asks it to skip the next text change.
     */
    public boolean isDoNotPerformAfterTextChanged() {
        return doNotPerformAfterTextChanged;
    }

    public void setDoNotPerformAfterTextChanged(boolean doNotPerformAfterTextChanged) {
        this.doNotPerformAfterTextChanged = doNotPerformAfterTextChanged;
    }

    public int getMinInt() {
        return minInt;
    }

    public void setMinInt(int minInt) {
        this.minInt = minInt;
    }

    public int getMaxInt() {
        return maxInt;
    }

    public void setMaxInt(int maxInt) {
        this.maxInt = maxInt;
    }

    public double getMinDbl() {
        return minDbl;
    }

    public double getMaxDbl() {
        return maxDbl;
    }

    public void setMaxDbl(double maxDbl) {
        this.maxDbl = maxDbl;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (ready && text != null) {
            Double value = parse(text.toString());
            if (value != null && outOfBound(value)) {
                text = boundText();
            }
        }
        super.setText(text, type);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused && type == TYPE_MIN) {
            Double value = parse(getText().toString());
            if (value != null && value < lowerBound()) {
                setText(boundText());
            }
        }
    }

    private double lowerBound() {
        return decimalType ? minDbl : minInt;
    }

    private double upperBound() {
        return decimalType ? maxDbl : maxInt;
    }

    /**
     * The bound of this box's type as text: "500" for an int bound, "99.5" for a double one.
     */
    private String boundText() {
        if (type == TYPE_MIN) {
            return decimalType ? Double.toString(minDbl) : Integer.toString(minInt);
        }
        return decimalType ? Double.toString(maxDbl) : Integer.toString(maxInt);
    }

    private static Double parse(String text) {
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean outOfBound(double value) {
        if (type == TYPE_MIN) {
            return value < lowerBound();
        }
        return type == TYPE_MAX && value > upperBound();
    }

    private class BoundFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            Double value = parse(result);
            if (type == TYPE_MAX && value != null && outOfBound(value)) {
                // typing past the max: the edit is refused
                return dest.subSequence(dstart, dend);
            }
            return null;
        }
    }
}
