package me.twig.form;

import android.view.View;

/**
 * Helpers shared by the form field controllers.
 */
public class FormController {

    /**
     * Returns a view id not yet handed out in this process, so each field can find its own view.
     * It comes from the same pool as View.generateViewId, so it never clashes with other
     * generated ids or with aapt's resource ids.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
