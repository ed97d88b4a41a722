package me.twig.form.dialogfragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import me.twig.twigme.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for adding or editing a progress slider form element: label, Required, the slider's
 * minimum, maximum and step, whether it is saved as a text field shown as a slider, and the
 * metadata flags. Reports the result through OnProgressBarAddedListener.
 */
public class ProgressBarDialogFragment extends ElementDialogFragment {
    EditText minValue, maxValue, step;
    CheckBox chkShowAsEditText;
    private OnProgressBarAddedListener listener;

    public ProgressBarDialogFragment() {
    }

    public void setOnProgressBarAddedListener(OnProgressBarAddedListener listener) {
        this.listener = listener;
    }

    public static ProgressBarDialogFragment newInstance(int index, boolean isEdit, String id, String name,
                                                        boolean isRequired, String metadata,
                                                        boolean useForLeadershipBoard, String attributes) {
        ProgressBarDialogFragment f = new ProgressBarDialogFragment();
        Bundle args = arguments(index, isEdit, id, name, isRequired, metadata, attributes);
        args.putBoolean("useForLeadershipBoard", useForLeadershipBoard);
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getFieldsLayout() {
        return R.layout.form_element_progress_bar;
    }

    /**
     * The same defaults as CreateFormActivity's slider: 0 to 100 in steps of 1.
     */
    @Override
    protected void bindFields(View view, Bundle args, JSONObject metaData) {
        minValue = view.findViewById(R.id.min_value_text);
        maxValue = view.findViewById(R.id.max_value_text);
        step = view.findViewById(R.id.step_text);
        chkShowAsEditText = view.findViewById(R.id.chkShowAsEditText);
        minValue.setText(metaData.optString("TextFieldMinVal", "0"));
        maxValue.setText(metaData.optString("TextFieldMaxVal", "100"));
        step.setText(metaData.optString("ProgressStep", "1"));
        chkShowAsEditText.setChecked(metaData.optBoolean("ShowAsProgress", false));
    }

    /**
     * Refuses bounds that are not whole numbers, a minimum not below the maximum, and a step
     * below 1 or above the range. Min and max are stored as text, as CreateFormActivity parses
     * them; ShowAsProgress marks a text field shown as a slider.
     */
    @Override
    protected boolean addElement(String label, boolean isRequired, JSONObject metaData)
            throws JSONException {
        Integer min = readInt(minValue), max = readInt(maxValue), stepValue = readInt(step);
        if (min == null || max == null || stepValue == null) {
            return false;
        }
        if (min >= max || stepValue < 1 || stepValue > max - min) {
            step.setError(getString(R.string.invalidProgressRange));
            return false;
        }
        boolean asEditText = chkShowAsEditText.isChecked();
        metaData.put("TextFieldMinVal", String.valueOf(min));
        metaData.put("TextFieldMaxVal", String.valueOf(max));
        metaData.put("ProgressStep", stepValue);
        metaData.put("ShowAsProgress", asEditText);
        listener.onProgressBarAdded(index, isEdit, label, label, isRequired, metaData.toString(),
                getArguments().getBoolean("useForLeadershipBoard", false), attributes, asEditText);
        return true;
    }

    /**
     * Null, with the field's error shown, when the text is not a whole number.
     */
    private Integer readInt(EditText editText) {
        try {
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            editText.setError(getString(R.string.invalid_data));
            return null;
        }
    }

    public interface OnProgressBarAddedListener {
        void onProgressBarAdded(int index, boolean isEdit, String id, String name, boolean required, String metadata, boolean useForLeadershipBoard, String attributes, boolean asEditText);
    }
}
