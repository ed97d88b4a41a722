/*
 * Shows a dialog for adding or editing a file-upload form element: a label, a required flag, five
 * display flags kept in a metadata JSON string, and two upload-source flags kept in an attributes
 * JSON string. newInstance packs the element's current values into the argument Bundle, and
 * onViewCreated reads them back, parses both JSON strings and sets the checkboxes. Pressing okay
 * merges the checkbox states into copies of the original JSON, so keys the dialog does not know
 * are kept, and hands everything to the OnUploadButtonAddedListener before dismissing. The
 * listener must be set before okay is pressed.
 */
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

import me.twig.twigme.R;

import org.json.JSONObject;

public class UploadDialogFragment extends DialogFragment {
    Button      okay, cancel;
    TextInputLayout labelLayout;
    EditText    label;
    CheckBox    required, chk_is_editable, admin_view_check_box, chkHideThisElement,chkLazyLoad,
        chkLoadsWidgets,chkFileUploadThroughCameraOnly, chkFileUploadThroughFileOnly;
    int         index;
    /**
     * Filled from the argument Bundle in onViewCreated. metadata and attributes stay as raw JSON
     * text so the okay handler can rebuild them from the originals rather than from scratch.
     */
    String      id, name, hint, metadata,attributes;
    /**
     * These are the defaults used when metadata is null, unparsable or lacks a key: editable on,
     * every other flag off. onViewCreated copies them onto the checkboxes.
     */
    boolean     isEdit, isRequired, isEditable = true, IsAdminOnly = false, hideElement =
        false, isLazyLoad = false, isLoadsWidget = false;
    private OnUploadButtonAddedListener onUploadButtonAddedListener;

    public UploadDialogFragment() {
    }

    /**
     * Must be called before the user presses okay. The okay handler calls the listener without a
     * null check, and the exception that follows is caught there, so the dialog would stay open
     * with nothing saved.
     */
    public void setOnUploadButtonAddedListener(
            OnUploadButtonAddedListener onUploadButtonAddedListener) {
        this.onUploadButtonAddedListener = onUploadButtonAddedListener;
    }

    /**
     * The values travel in a Bundle so the framework can rebuild the fragment with them.
     * onViewCreated reads each one back by the same key.
     */
    public static UploadDialogFragment newInstance(int index, boolean isEdit, String id,
                                                   String hint, boolean isRequired, String metadata ,String attributes) {
        UploadDialogFragment f = new UploadDialogFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("isEdit", isEdit);
        args.putString("id", id);
        args.putString("name", hint);
        args.putBoolean("required", isRequired);
        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent,
                             Bundle savedInstanceState) {
        // With a non-null parent, the two-argument inflate attaches the layout to parent and
        // returns parent. With a null parent it returns the inflated layout itself.
        return inflater.inflate(R.layout.form_upload_file_images_attributes, parent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, so the full-width
        // layout is only applied when a dialog window exists.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        labelLayout = view.findViewById(R.id.label_upload_text_layout);
        label = (EditText) view.findViewById(R.id.label_upload_text);
        // The label may span several lines. IME_FLAG_NO_ENTER_ACTION makes the Enter key insert a
        // newline instead of acting as a Done or Next button.
        label.setInputType(
                EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        required = (CheckBox) view.findViewById(R.id.required_check_box);
        chk_is_editable = (CheckBox) view.findViewById(R.id.editable_check_box);
        admin_view_check_box = (CheckBox) view.findViewById(R.id.admin_view_check_box);
        chkHideThisElement = (CheckBox) view.findViewById(R.id.chkHideThisElement);
        chkLazyLoad = (CheckBox) view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets = (CheckBox) view.findViewById(R.id.chkLoadsWidgets);
        chkFileUploadThroughCameraOnly = (CheckBox) view.findViewById(R.id.chkFileUploadThroughCameraOnly);
        chkFileUploadThroughFileOnly = (CheckBox) view.findViewById(R.id.chkFileUploadThroughFileOnly);

        okay = view.findViewById(R.id.okay);
        cancel = view.findViewById(R.id.cancel);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text made only of whitespace counts as empty, so the error is shown and the
                // dialog stays open. Otherwise the untrimmed text is what gets sent.
                if (label.getText().toString().trim().length() <= 0) {
                    labelLayout.setError(
                            getContext().getResources().getString(R.string.labelCanNotBeEmpty));
                } else {
                    try {
                        JSONObject jsonObject;
                        // Null, empty or the literal text "null" starts a fresh object. Otherwise
                        // the existing metadata is parsed so its other keys survive. For example,
                        // {"Formula":"a+b","IsEditable":false} with the editable box ticked leaves
                        // with Formula unchanged and IsEditable set to true.
                        if (metadata == null || metadata.trim().length() == 0
                                || metadata.equals("null")) {
                            jsonObject = new JSONObject();
                        } else {
                            jsonObject = new JSONObject(metadata);
                        }

                        // These five keys are always written, overwriting any stored values, so
                        // unticking a box saves false rather than dropping the key.
                        jsonObject.put("IsEditable", chk_is_editable.isChecked());
                        jsonObject.put("IsAdminOnly", admin_view_check_box.isChecked());
                        jsonObject.put("HideElement", chkHideThisElement.isChecked());
                        jsonObject.put("LazyLoad", chkLazyLoad.isChecked());
                        jsonObject.put("LoadsWidgets", chkLoadsWidgets.isChecked());
                        JSONObject jsonObject1;
                        if (attributes == null || attributes.trim().length() == 0
                                || attributes.equals("null")) {
                            jsonObject1 = new JSONObject();
                        } else {
                            jsonObject1 = new JSONObject(attributes);
                        }

                        // Both upload-source keys are always written, true or false. Nothing here
                        // links the two boxes, so both can be saved as true together.
                        if (chkFileUploadThroughCameraOnly.isChecked()) {
                            jsonObject1.put("UploadThroughCameraOnly", true);
                        }else {
                            jsonObject1.put("UploadThroughCameraOnly", false);
                        }

                        if (chkFileUploadThroughFileOnly.isChecked()) {
                            jsonObject1.put("UploadThroughFileOnly", true);
                        }else {
                            jsonObject1.put("UploadThroughFileOnly", false);
                        }
                        // The label text is passed as both id and name. index and isEdit are
                        // handed back unchanged so the caller can tell an edit from a new element
                        // and find its position.
                        onUploadButtonAddedListener.onUploadButtonAdded(index, isEdit,
                                label.getText().toString(), label.getText().toString(),
                                required.isChecked(), jsonObject.toString(), jsonObject1.toString());

                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The arguments are read after the click handlers are registered. This order is fine
        // because the handlers read metadata, attributes, index and isEdit only when clicked.
        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt("index");
            id = args.getString("id");
            name = args.getString("name");
            hint = args.getString("hint");
            isRequired = args.getBoolean("required", false);
            isEdit = args.getBoolean("isEdit", false);
            metadata = args.getString("metadata");
            attributes = args.getString("attributes");

            // An empty string passes this check, but parsing it throws and is caught, leaving the
            // field defaults. A parsed object missing a key also leaves that flag at its default.
            if (metadata != null && !metadata.equals("null")) {
                try {
                    JSONObject jsonObject = new JSONObject(metadata);
                    if (jsonObject.has("IsEditable")) {
                        isEditable = jsonObject.getBoolean("IsEditable");
                    }
                    if (jsonObject.has("IsAdminOnly")) {
                        IsAdminOnly = jsonObject.getBoolean("IsAdminOnly");
                    }
                    if (jsonObject.has("HideElement")) {
                        hideElement = jsonObject.getBoolean("HideElement");
                    }
                    if (jsonObject.has("LazyLoad")) {
                        isLazyLoad = jsonObject.getBoolean("LazyLoad");
                    }

                    if (jsonObject.has("LoadsWidgets")) {
                        isLoadsWidget = jsonObject.getBoolean("LoadsWidgets");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Unlike the metadata flags, these values go straight onto the checkboxes. An absent
            // key leaves whatever checked state the layout gave the box.
            if (attributes != null && !attributes.equals("null")) {
                try {
                    JSONObject jsonObject = new JSONObject(attributes);
                    if (jsonObject.has("UploadThroughCameraOnly")) {
                        chkFileUploadThroughCameraOnly.setChecked(jsonObject.getBoolean("UploadThroughCameraOnly"));
                    }
                    if (jsonObject.has("UploadThroughFileOnly")) {
                        chkFileUploadThroughFileOnly.setChecked(jsonObject.getBoolean("UploadThroughFileOnly"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The label starts out showing the value passed as id to newInstance, which is also the
        // value the okay handler sends back as id.
        label.setText(id);

        required.setChecked(isRequired);
        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);

        // Focusing the label and requesting a visible soft keyboard lets the user type the name as
        // soon as the dialog opens.
        label.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }


    /**
     * Receives the finished element. metaData and attributes are JSON object strings produced by
     * the okay handler, never null.
     */
    public interface OnUploadButtonAddedListener {
        void onUploadButtonAdded(int index, boolean isEdit, String id, String name, boolean isRequired, String metaData, String attributes);
    }
}
