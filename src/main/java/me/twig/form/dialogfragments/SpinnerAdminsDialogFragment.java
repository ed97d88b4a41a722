package me.twig.form.dialogfragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import me.twig.twigme.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for adding or editing an admin list (TEMP_ADMIN_LIST) form element: label, Required, the
 * admins offered and the metadata flags. The admin data source is a JSON object of entries; each
 * checked entry goes into the metadata's TempAdminList as {"MapKey", "MapValue"}, and its MapKey
 * becomes an option of the list. Reports the result through OnSpinnerAdminsAddedListener.
 */
public class SpinnerAdminsDialogFragment extends ElementDialogFragment {
    LinearLayout adminsContainer;
    // The entries offered, in order, each with its box.
    private final Map<CheckBox, Object> admins = new LinkedHashMap<>();
    private Activity activity;
    private OnSpinnerAdminsAddedListener listener;

    public SpinnerAdminsDialogFragment() {
    }

    public void setOnSpinnerAdminsAddedListener(OnSpinnerAdminsAddedListener listener) {
        this.listener = listener;
    }

    /**
     * dataSource is null when the form has no admin data source; only the admins already in the
     * metadata are offered then. The activity is only held for building the boxes.
     */
    public static SpinnerAdminsDialogFragment newInstance(int index, boolean isEdit, boolean isRequired,
                                                          String id, String name, String metadata,
                                                          String dataSource, Activity activity,
                                                          String attributes) {
        SpinnerAdminsDialogFragment f = new SpinnerAdminsDialogFragment();
        Bundle args = arguments(index, isEdit, id, name, isRequired, metadata, attributes);
        args.putString("dataSource", dataSource);
        f.setArguments(args);
        f.activity = activity;
        return f;
    }

    @Override
    protected int getFieldsLayout() {
        return R.layout.form_element_admins;
    }

    /**
     * The data source's entries come first, then chosen admins it no longer has. The admins in
     * TempAdminList start checked.
     */
    @Override
    protected void bindFields(View view, Bundle args, JSONObject metaData) throws JSONException {
        adminsContainer = view.findViewById(R.id.admins_container);
        Map<String, Object> chosen = new LinkedHashMap<>();
        JSONArray tempAdminList = metaData.optJSONArray("TempAdminList");
        for (int i = 0; tempAdminList != null && i < tempAdminList.length(); i++) {
            JSONObject entry = tempAdminList.getJSONObject(i);
            chosen.put(entry.getString("MapKey"), entry.opt("MapValue"));
        }
        Map<String, Object> offered = new LinkedHashMap<>();
        String dataSource = args.getString("dataSource");
        if (dataSource != null && !dataSource.equals("null")) {
            JSONObject source = new JSONObject(dataSource);
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                offered.put(key, source.get(key));
            }
        }
        for (Map.Entry<String, Object> entry : chosen.entrySet()) {
            if (!offered.containsKey(entry.getKey())) {
                offered.put(entry.getKey(), entry.getValue());
            }
        }
        Context context = activity != null ? activity : getContext();
        for (Map.Entry<String, Object> entry : offered.entrySet()) {
            CheckBox box = new CheckBox(context);
            box.setText(entry.getKey());
            box.setChecked(chosen.containsKey(entry.getKey()));
            adminsContainer.addView(box);
            admins.put(box, entry.getValue());
        }
    }

    @Override
    protected boolean addElement(String label, boolean isRequired, JSONObject metaData)
            throws JSONException {
        JSONArray tempAdminList = new JSONArray();
        for (Map.Entry<CheckBox, Object> admin : admins.entrySet()) {
            if (admin.getKey().isChecked()) {
                JSONObject entry = new JSONObject();
                entry.put("MapKey", admin.getKey().getText().toString());
                entry.put("MapValue", admin.getValue() == null ? JSONObject.NULL : admin.getValue());
                tempAdminList.put(entry);
            }
        }
        metaData.put("TempAdminList", tempAdminList);
        listener.onSpinnerAdminsAdded(index, isEdit, isRequired, label, label, metaData.toString(),
                getArguments().getString("dataSource"), attributes);
        return true;
    }

    public interface OnSpinnerAdminsAddedListener {
        void onSpinnerAdminsAdded(int index, boolean isEdit, boolean required, String id, String name, String metadata, String dataSource, String attributes);
    }
}
