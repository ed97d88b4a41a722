/*
 * Collects a checkbox element's settings in a dialog built on ElementDialogFragment. newInstance
 * packs the starting values into the arguments bundle. bindFields loads the default-checked state
 * from that bundle into the layout's checkbox. addElement hands the box's current state to the
 * listener. The listener must be set before addElement runs, because addElement calls it without a
 * null check.
 */
package me.twig.form.dialogfragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import me.twig.twigme.R;

import org.json.JSONObject;

/**
 * Dialog for adding or editing a checkbox form element: label, whether the box starts checked,
 * and the metadata flags. A checkbox has no Required flag. Reports the result through
 * OnCheckBoxAddedListener.
 */
public class CheckBoxDialogFragment extends ElementDialogFragment {
    CheckBox chkDefaultValue;
    private OnCheckBoxAddedListener listener;

    public CheckBoxDialogFragment() {
    }

    public void setOnCheckBoxAddedListener(OnCheckBoxAddedListener listener) {
        this.listener = listener;
    }

    public static CheckBoxDialogFragment newInstance(int index, boolean isEdit, String id, String name,
                                                     boolean defaultValue, String metadata, String attributes) {
        CheckBoxDialogFragment f = new CheckBoxDialogFragment();
        // Required is always passed as false here, to match hasRequired returning false.
        Bundle args = arguments(index, isEdit, id, name, false, metadata, attributes);
        args.putBoolean("defaultValue", defaultValue);
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getFieldsLayout() {
        return R.layout.form_element_check_box;
    }

    @Override
    protected boolean hasRequired() {
        return false;
    }

    @Override
    protected void bindFields(View view, Bundle args, JSONObject metaData) {
        chkDefaultValue = view.findViewById(R.id.chkDefaultValue);
        // A bundle without defaultValue starts the box unchecked.
        chkDefaultValue.setChecked(args.getBoolean("defaultValue", false));
    }

    @Override
    protected boolean addElement(String label, boolean isRequired, JSONObject metaData) {
        // The label fills both the id and the name arguments, and the metadata goes out as JSON
        // text.
        listener.onCheckBoxAdded(index, isEdit, label, label, chkDefaultValue.isChecked(),
                metaData.toString(), attributes);
        return true;
    }

    public interface OnCheckBoxAddedListener {
        void onCheckBoxAdded(int index, boolean isEdit, String id, String name, boolean defaultValue, String metadata, String attributes);
    }
}
