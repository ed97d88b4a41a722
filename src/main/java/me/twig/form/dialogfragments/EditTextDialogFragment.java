package me.twig.form.dialogfragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import me.twig.twigme.R;

import org.json.JSONObject;

/**
 * Dialog for adding or editing a text field form element: label, hint, default value, Required,
 * the leadership board flag and the metadata flags. Reports the result through
 * OnEditTextAddedListener.
 */
public class EditTextDialogFragment extends ElementDialogFragment {
    EditText hint, defaultValue;
    CheckBox chkUseForLeadershipBoard;
    private OnEditTextAddedListener listener;

    public EditTextDialogFragment() {
    }

    public void setOnEditTextAddedListener(OnEditTextAddedListener listener) {
        this.listener = listener;
    }

    public static EditTextDialogFragment newInstance(int index, boolean isEdit, String id, String name,
                                                     boolean isRequired, String hint, String metadata,
                                                     boolean useForLeadershipBoard, String attributes,
                                                     String defaultValue) {
        EditTextDialogFragment f = new EditTextDialogFragment();
        Bundle args = arguments(index, isEdit, id, name, isRequired, metadata, attributes);
        args.putString("hint", hint);
        args.putBoolean("useForLeadershipBoard", useForLeadershipBoard);
        args.putString("defaultValue", defaultValue);
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getFieldsLayout() {
        return R.layout.form_element_edit_text;
    }

    @Override
    protected void bindFields(View view, Bundle args, JSONObject metaData) {
        hint = view.findViewById(R.id.hint_text);
        defaultValue = view.findViewById(R.id.default_value_text);
        chkUseForLeadershipBoard = view.findViewById(R.id.chkUseForLeadershipBoard);
        setText(hint, args.getString("hint"));
        setText(defaultValue, args.getString("defaultValue"));
        chkUseForLeadershipBoard.setChecked(args.getBoolean("useForLeadershipBoard", false));
    }

    /**
     * A blank hint goes out as "": CreateFormActivity reads a text field's Hint back with
     * getString, so the key must be there. A blank default value goes out as null.
     */
    @Override
    protected boolean addElement(String label, boolean isRequired, JSONObject metaData) {
        String hintText = textOrNull(hint);
        listener.onEditTextAdded(index, isEdit, label, label, hintText == null ? "" : hintText,
                isRequired, metaData.toString(), chkUseForLeadershipBoard.isChecked(), attributes,
                textOrNull(defaultValue));
        return true;
    }

    public interface OnEditTextAddedListener {
        void onEditTextAdded(int index, boolean isEdit, String id, String name, String hint, boolean required, String metadata, boolean useForLeadershipBoard, String attributes, String defaultValue);
    }
}
