package me.twig.form.dialogfragments;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Dialog for adding or editing a radio group form element: label, options, default option and
 * the metadata flags. A radio group has no Required flag. Reports the result through
 * OnRadioGroupAddedListener.
 */
public class RadioGroupDialogFragment extends OptionsDialogFragment {
    private OnRadioGroupAddedListener listener;

    public RadioGroupDialogFragment() {
    }

    public void setOnRadioGroupAddedListener(OnRadioGroupAddedListener listener) {
        this.listener = listener;
    }

    /**
     * options is null for a new element.
     */
    public static RadioGroupDialogFragment newInstance(int index, boolean isEdit, String id, String name,
                                                       ArrayList<String> options, String defaultOption,
                                                       String metadata, String attributes) {
        RadioGroupDialogFragment f = new RadioGroupDialogFragment();
        f.setArguments(arguments(index, isEdit, id, name, false, options, defaultOption, metadata,
                attributes));
        return f;
    }

    @Override
    protected boolean hasRequired() {
        return false;
    }

    /**
     * No default goes out as "": CreateFormActivity reads a radio group's DefaultValue back with
     * getString, so the key must be there.
     */
    @Override
    protected void addElement(String label, boolean isRequired, JSONObject metaData,
                              ArrayList<String> options, String defaultOption) {
        listener.onRadioGroupAdded(index, isEdit, label, label, options,
                defaultOption == null ? "" : defaultOption, metaData.toString(), attributes);
    }

    public interface OnRadioGroupAddedListener {
        void onRadioGroupAdded(int index, boolean isEdit, String id, String name, ArrayList<String> options, String defaultOption, String metadata, String attributes);
    }
}
