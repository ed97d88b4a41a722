/*
 * Subclasses the library's FloatingActionButton under this package's name and adds nothing; each
 * of the three constructors passes its arguments straight to the matching superclass constructor.
 */
package me.twig.fam;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A button of the FloatingActionsMenu (com.getbase.floatingactionbutton), added with addButton.
 */
public class FloatingActionButton extends com.getbase.floatingactionbutton.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
