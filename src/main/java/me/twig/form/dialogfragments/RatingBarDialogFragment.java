/*
 * Hands the shared element editor a rating bar element. newInstance stores the arguments, the base
 * class draws and fills the common fields, and a non-blank label on OK leads here to addElement,
 * which sends the label as both id and name, with Required and the merged metadata.
 */
package me.twig.form.dialogfragments;

import org.json.JSONObject;

/**
 * Dialog for adding or editing a rating bar form element: label, Required and the metadata flags.
 * Reports the result through OnRatingBarAddedListener.
 */
public class RatingBarDialogFragment extends ElementDialogFragment {
    private OnRatingBarAddedListener listener;

    public RatingBarDialogFragment() {
    }

    /**
     * Must be set before OK, since addElement calls the listener unguarded.
     */
    public void setOnRatingBarAddedListener(OnRatingBarAddedListener listener) {
        this.listener = listener;
    }

    public static RatingBarDialogFragment newInstance(int index, boolean isEdit, String id, String name,
            boolean isRequired, String metadata, String attributes) {
        RatingBarDialogFragment f = new RatingBarDialogFragment();
        f.setArguments(arguments(index, isEdit, id, name, isRequired, metadata, attributes));
        return f;
    }

    @Override
    protected boolean addElement(String label, boolean isRequired, JSONObject metaData) {
        // There is nothing extra to check, so the element is always accepted and the dialog
        // closes.
        listener.onRatingBarAdded(index, isEdit, label, label, isRequired, metaData.toString(), attributes);
        return true;
    }

    public interface OnRatingBarAddedListener {
        void onRatingBarAdded(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes);
    }
}
