/*
 * Hands the shared element editor a time picker element: newInstance packs the arguments, the base
 * class shows and fills the dialog, and on OK with a non-blank label addElement passes the label,
 * Required and merged metadata on.
 */
package me.twig.form.dialogfragments;

import org.json.JSONObject;

/**
 * Dialog for adding or editing a time picker form element: label, Required and the metadata flags.
 * Reports the result through OnTimePickerAddedListener.
 */
public class TimePickerDialogFragment extends ElementDialogFragment {
    private OnTimePickerAddedListener listener;

    public TimePickerDialogFragment() {
    }

    /**
     * Set this before OK is pressed, since addElement calls the listener without a null check.
     */
    public void setOnTimePickerAddedListener(OnTimePickerAddedListener listener) {
        this.listener = listener;
    }

    public static TimePickerDialogFragment newInstance(int index, boolean isEdit, String id, String name,
            boolean isRequired, String metadata, String attributes) {
        TimePickerDialogFragment f = new TimePickerDialogFragment();
        f.setArguments(arguments(index, isEdit, id, name, isRequired, metadata, attributes));
        return f;
    }

    @Override
    protected boolean addElement(String label, boolean isRequired, JSONObject metaData) {
        // The label is reported as id and name; returning true dismisses the dialog.
        listener.onTimePickerAdded(index, isEdit, label, label, isRequired, metaData.toString(), attributes);
        return true;
    }

    public interface OnTimePickerAddedListener {
        void onTimePickerAdded(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes);
    }
}
