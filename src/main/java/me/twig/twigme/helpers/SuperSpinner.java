package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;

import me.twig.form.utils.SpinnerWithItemChangeListener;

/**
 * Spinner of SuperSpinnerModel entries. As a SpinnerWithItemChangeListener it reports every pick,
 * also of the entry already selected, and not the selection made when it is first laid out.
 */
public class SuperSpinner extends SpinnerWithItemChangeListener {

    public SuperSpinner(Context context) {
        super(context);
    }

    public SuperSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
