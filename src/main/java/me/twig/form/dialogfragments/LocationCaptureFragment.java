/*
 * Hands the shared element editor a location capture element: newInstance packs the arguments, the
 * base class builds the dialog and fills the label, Required box and flags, and OK calls
 * addElement once the label is not blank, passing the label, Required state and merged metadata to
 * the listener.
 */
package me.twig.form.dialogfragments;

import org.json.JSONObject;

/**
 * Dialog for adding or editing a location capture (GPS) form element: label, Required and the
 * metadata flags. Reports the result through OnLocationCaptureAddedListener.
 */
public class LocationCaptureFragment extends ElementDialogFragment {
    private OnLocationCaptureAddedListener listener;

    public LocationCaptureFragment() {
    }

    /**
     * Sets the listener that addElement calls; it must be set before OK is pressed, as addElement
     * calls it without a null check.
     */
    public void setOnUploadButtonAddedListener(OnLocationCaptureAddedListener listener) {
        this.listener = listener;
    }

    public static LocationCaptureFragment newInstance(int index, boolean isEdit, String id, String name,
            boolean isRequired, String metadata, String attributes) {
        LocationCaptureFragment f = new LocationCaptureFragment();
        f.setArguments(arguments(index, isEdit, id, name, isRequired, metadata, attributes));
        return f;
    }

    @Override
    protected boolean addElement(String label, boolean isRequired, JSONObject metaData) {
        // Returning true lets onOkay dismiss the dialog.
        listener.onLocationCaptureAdded(index, isEdit, label, label, isRequired, metaData.toString(), attributes);
        return true;
    }

    public interface OnLocationCaptureAddedListener {
        void onLocationCaptureAdded(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes);
    }
}
