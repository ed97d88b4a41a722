package me.twig.form.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import me.twig.twigme.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the form designer's element editors, in the manner of UploadDialogFragment: a label that
 * may not be blank, the Required box, the metadata flags IsEditable, IsAdminOnly and HideElement,
 * and OK and Cancel. An editor with more settings inflates its own layout into element_fields.
 * The label text is reported as both the element's id and its label.
 */
public abstract class ElementDialogFragment extends DialogFragment {
    TextInputLayout labelLayout;
    EditText        label;
    CheckBox        required, chk_is_editable, admin_view_check_box, chkHideThisElement;
    int             index;
    boolean         isEdit;
    String          id, metadata, attributes;

    /**
     * The arguments every editor reads. The name is kept under "name", as UploadDialogFragment
     * does; the label field is filled from id.
     */
    static Bundle arguments(int index, boolean isEdit, String id, String name, boolean isRequired,
                            String metadata, String attributes) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("isEdit", isEdit);
        args.putString("id", id);
        args.putString("name", name);
        args.putBoolean("required", isRequired);
        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        return args;
    }

    /**
     * The layout of the editor's own settings, or 0 when it has none.
     */
    protected int getFieldsLayout() {
        return 0;
    }

    /**
     * False for elements that have no Required flag (the listener takes none).
     */
    protected boolean hasRequired() {
        return true;
    }

    /**
     * False for elements the user does not fill in.
     */
    protected boolean hasEditable() {
        return true;
    }

    /**
     * Fills the editor's own settings from its arguments and the incoming metadata.
     */
    protected void bindFields(View view, Bundle args, JSONObject metaData) throws JSONException {
    }

    /**
     * Checks the editor's own settings and reports the element to the listener. Returns false
     * after showing why a setting is refused; the dialog then stays open. metaData already holds
     * the incoming keys and the flags of this dialog.
     */
    protected abstract boolean addElement(String label, boolean isRequired, JSONObject metaData)
            throws JSONException;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.form_element_dialog, parent, false);
        if (getFieldsLayout() != 0) {
            LinearLayout fields = view.findViewById(R.id.element_fields);
            inflater.inflate(getFieldsLayout(), fields, true);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        labelLayout = view.findViewById(R.id.label_text_layout);
        label = view.findViewById(R.id.label_text);
        // Multi-line input with no enter action, so a label may span lines.
        label.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        required = view.findViewById(R.id.required_check_box);
        chk_is_editable = view.findViewById(R.id.editable_check_box);
        admin_view_check_box = view.findViewById(R.id.admin_view_check_box);
        chkHideThisElement = view.findViewById(R.id.chkHideThisElement);
        required.setVisibility(hasRequired() ? View.VISIBLE : View.GONE);
        chk_is_editable.setVisibility(hasEditable() ? View.VISIBLE : View.GONE);

        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        index = args.getInt("index");
        isEdit = args.getBoolean("isEdit", false);
        id = args.getString("id");
        metadata = args.getString("metadata");
        attributes = args.getString("attributes");

        label.setText(id);
        required.setChecked(args.getBoolean("required", false));
        try {
            JSONObject metaData = parseMetaData();
            // An absent flag keeps its default: editable, not admin-only, shown.
            chk_is_editable.setChecked(metaData.optBoolean("IsEditable", true));
            admin_view_check_box.setChecked(metaData.optBoolean("IsAdminOnly", false));
            chkHideThisElement.setChecked(metaData.optBoolean("HideElement", false));
            bindFields(view, args, metaData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Button okay = view.findViewById(R.id.okay);
        Button cancel = view.findViewById(R.id.cancel);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkay();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        label.requestFocus();
        if (getDialog() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * A blank label shows an error and keeps the dialog open. The dialog is dismissed only after
     * the listener ran; an exception is printed and leaves it open.
     */
    void onOkay() {
        String text = label.getText().toString();
        if (text.trim().length() == 0) {
            labelLayout.setError(getString(R.string.labelCanNotBeEmpty));
            return;
        }
        labelLayout.setError(null);
        try {
            // Reparsed from the arguments, so keys this dialog does not own survive the edit.
            JSONObject metaData = parseMetaData();
            if (hasEditable()) {
                metaData.put("IsEditable", chk_is_editable.isChecked());
            }
            metaData.put("IsAdminOnly", admin_view_check_box.isChecked());
            metaData.put("HideElement", chkHideThisElement.isChecked());
            if (addElement(text, hasRequired() && required.isChecked(), metaData)) {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The incoming metadata; none, blank or the text "null" give an empty object.
     */
    JSONObject parseMetaData() throws JSONException {
        if (metadata == null || metadata.trim().length() == 0 || metadata.equals("null")) {
            return new JSONObject();
        }
        return new JSONObject(metadata);
    }

    /**
     * The text of an optional setting: blank gives null.
     */
    static String textOrNull(EditText editText) {
        String text = editText.getText().toString().trim();
        return text.length() == 0 ? null : text;
    }

    /**
     * An argument shown in a text field: null and the text "null" show nothing.
     */
    static void setText(EditText editText, String text) {
        editText.setText(text == null || text.equals("null") ? "" : text);
    }
}
