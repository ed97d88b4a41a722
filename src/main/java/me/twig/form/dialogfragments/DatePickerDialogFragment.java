/*
 * Handles a date picker element, which has no fields of its own. It overrides neither
 * getFieldsLayout nor bindFields, so it takes both from ElementDialogFragment. addElement only
 * forwards the label, the Required flag, the metadata and the attributes.
 */
package me.twig.form.dialogfragments;

import org.json.JSONObject;

/**
 * Dialog for adding or editing a date picker form element: label, Required and the metadata flags.
 * Reports the result through OnDatePickerAddedListener.
 */
public class DatePickerDialogFragment extends ElementDialogFragment {
    private OnDatePickerAddedListener listener;

    public DatePickerDialogFragment() {
    }

    public void setOnDatePickerAddedListener(OnDatePickerAddedListener listener) {
        this.listener = listener;
    }

    public static DatePickerDialogFragment newInstance(int index, boolean isEdit, String id, String name,
            boolean isRequired, String metadata, String attributes) {
        DatePickerDialogFragment f = new DatePickerDialogFragment();
        f.setArguments(arguments(index, isEdit, id, name, isRequired, metadata, attributes));
        return f;
    }

    @Override
    protected boolean addElement(String label, boolean isRequired, JSONObject metaData) {
        // As in the other element dialogs, the label is used as both id and name. The listener
        // must be set first, because it is called without a null check.
        listener.onDatePickerAdded(index, isEdit, label, label, isRequired, metaData.toString(), attributes);
        return true;
    }

    public interface OnDatePickerAddedListener {
        void onDatePickerAdded(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes);
    }
}
