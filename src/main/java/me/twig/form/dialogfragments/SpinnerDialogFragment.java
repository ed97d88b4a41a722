/*
 * Connects the options editor to a list element. OptionsDialogFragment fills and checks the
 * options and default; only a non-empty list of trimmed options and a default that is null or one
 * of them reach the five-argument addElement here, which forwards them with Required to the
 * listener.
 */
package me.twig.form.dialogfragments;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Dialog for adding or editing a list (SPINNER) form element: label, options, default option,
 * Required and the metadata flags. Reports the result through OnSpinnerAddedListener.
 */
public class SpinnerDialogFragment extends OptionsDialogFragment {
    private OnSpinnerAddedListener listener;

    public SpinnerDialogFragment() {
    }

    public void setOnSpinnerAddedListener(OnSpinnerAddedListener listener) {
        this.listener = listener;
    }

    /**
     * options is null for a new element.
     */
    public static SpinnerDialogFragment newInstance(int index, boolean isEdit, String id, String name,
                                                    ArrayList<String> options, String defaultOption,
                                                    String metadata, boolean isRequired, String attributes) {
        SpinnerDialogFragment f = new SpinnerDialogFragment();
        // The options overload of arguments adds "options" and "defaultOption" to the base keys;
        // note that newInstance takes isRequired after metadata, unlike the other editors.
        f.setArguments(arguments(index, isEdit, id, name, isRequired, options, defaultOption, metadata,
                attributes));
        return f;
    }

    @Override
    protected void addElement(String label, boolean isRequired, JSONObject metaData,
                              ArrayList<String> options, String defaultOption) {
        // defaultOption is passed on as null when none was typed, unlike the radio group, which
        // sends "".
        listener.onSpinnerAdded(index, isEdit, label, label, options, defaultOption,
                metaData.toString(), isRequired, attributes);
    }

    public interface OnSpinnerAddedListener {
        void onSpinnerAdded(int index, boolean isEdit, String id, String name, ArrayList<String> options, String defaultOption, String metadata, boolean required, String attributes);
    }
}
