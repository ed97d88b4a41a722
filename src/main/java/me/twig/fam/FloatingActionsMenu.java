/*
 * Extends the library menu only to translate listener types.
 * setOnFloatingActionsMenuUpdateListener wraps the caller's listener in an adapter of the
 * library's interface, so the library's expand and collapse events reach it. The constructors
 * forward unchanged to the superclass.
 */
package me.twig.fam;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The floating action menu of com.getbase.floatingactionbutton, reporting expand and collapse
 * through this package's listener type. Takes the same fab_* XML attributes.
 */
public class FloatingActionsMenu extends com.getbase.floatingactionbutton.FloatingActionsMenu {

    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    public FloatingActionsMenu(Context context) {
        super(context);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnFloatingActionsMenuUpdateListener(final OnFloatingActionsMenuUpdateListener listener) {
        // A null listener is passed through as null instead of being wrapped, so the superclass
        // keeps no adapter that would forward events to a null listener.
        if (listener == null) {
            super.setOnFloatingActionsMenuUpdateListener(null);
            return;
        }
        super.setOnFloatingActionsMenuUpdateListener(new com.getbase.floatingactionbutton.FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                listener.onMenuExpanded();
            }

            @Override
            public void onMenuCollapsed() {
                listener.onMenuCollapsed();
            }
        });
    }
}
