package me.twig.form.dialogfragments;

import org.json.JSONObject;

/**
 * Dialog for adding or editing a label (TEXT_VIEW) form element: its text, which may span lines,
 * and the admin-only and hide flags. A label has no Required or Editable flag. Reports the result
 * through OnLabelAddedListener.
 */
public class LabelDialogFragment extends ElementDialogFragment {
    private OnLabelAddedListener listener;

    public LabelDialogFragment() {
    }

    public void setOnLabelAddedListener(OnLabelAddedListener listener) {
        this.listener = listener;
    }

    public static LabelDialogFragment newInstance(int index, boolean isEdit, String id, String label,
                                                  String metadata, String attributes) {
        LabelDialogFragment f = new LabelDialogFragment();
        f.setArguments(arguments(index, isEdit, id, label, false, metadata, attributes));
        return f;
    }

    @Override
    protected boolean hasRequired() {
        return false;
    }

    @Override
    protected boolean hasEditable() {
        return false;
    }

    @Override
    protected boolean addElement(String label, boolean isRequired, JSONObject metaData) {
        listener.onLabelAdded(index, isEdit, label, label, metaData.toString(), attributes);
        return true;
    }

    public interface OnLabelAddedListener {
        void onLabelAdded(int index, boolean isEdit, String id, String label, String metadata, String attributes);
    }
}
