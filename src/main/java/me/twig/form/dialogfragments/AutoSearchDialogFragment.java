package me.twig.form.dialogfragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for adding or editing an auto search (AUTO_COMPLETE) form element: label, hint, Required,
 * whether it is used to send notifications, the data source and its column, and the metadata
 * flags. dataSource is the form's AUTO_COMPLETE data source ({"ElementDataSource": [...]}). The
 * chosen source's DataSourceName goes out as linkedTo, and its Url, Method, JsonData (as text) and
 * DataSourceKey, with the column and the notification flag, go into the metadata, where the auto
 * complete field reads them. Reports the result through OnAutoSearchAddedListener.
 */
public class AutoSearchDialogFragment extends ElementDialogFragment {
    EditText hint;
    CheckBox chkUseThisToSendNotification;
    Spinner spinnerDataSources, spinnerColumns;
    private JSONArray dataSources = new JSONArray();
    private JSONArray columns = new JSONArray();
    // The source whose columns the column spinner shows.
    private int columnsShownFor = -1;
    private OnAutoSearchAddedListener listener;

    public AutoSearchDialogFragment() {
    }

    public void setOnSpinnerAddedListener(OnAutoSearchAddedListener listener) {
        this.listener = listener;
    }

    public static AutoSearchDialogFragment newInstance(int index, boolean isEdit, String id, String name,
                                                       String linkedTo, String column,
                                                       boolean useThisToSendNotification, String dataSource,
                                                       boolean isRequired, String dataSourceKey,
                                                       String metadata, String hint, String attributes) {
        AutoSearchDialogFragment f = new AutoSearchDialogFragment();
        Bundle args = arguments(index, isEdit, id, name, isRequired, metadata, attributes);
        args.putString("linkedTo", linkedTo);
        args.putString("column", column);
        args.putBoolean("useThisToSendNotification", useThisToSendNotification);
        args.putString("dataSource", dataSource);
        args.putString("dataSourceKey", dataSourceKey);
        args.putString("hint", hint);
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getFieldsLayout() {
        return R.layout.form_element_auto_search;
    }

    /**
     * Preselects the source whose DataSourceKey equals dataSourceKey (for a linked element) and
     * its column named column; otherwise the first of each. No data source leaves both empty.
     */
    @Override
    protected void bindFields(View view, Bundle args, JSONObject metaData) throws JSONException {
        hint = view.findViewById(R.id.hint_text);
        chkUseThisToSendNotification = view.findViewById(R.id.chkUseThisToSendNotification);
        spinnerDataSources = view.findViewById(R.id.spinnerDataSources);
        spinnerColumns = view.findViewById(R.id.spinnerColumns);
        setText(hint, args.getString("hint"));
        chkUseThisToSendNotification.setChecked(args.getBoolean("useThisToSendNotification", false));

        String dataSource = args.getString("dataSource");
        if (dataSource != null && !dataSource.equals("null")) {
            JSONArray sources = new JSONObject(dataSource).optJSONArray("ElementDataSource");
            if (sources != null) {
                dataSources = sources;
            }
        }
        List<String> names = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < dataSources.length(); i++) {
            JSONObject source = dataSources.getJSONObject(i);
            names.add(source.optString("DisplayName", source.optString("DataSourceName")));
            if (args.getString("linkedTo") != null
                    && source.optString("DataSourceKey").equals(args.getString("dataSourceKey"))) {
                selected = i;
            }
        }
        spinnerDataSources.setAdapter(adapter(names));
        if (!names.isEmpty()) {
            spinnerDataSources.setSelection(selected);
            showColumns(selected, args.getString("column"));
        }
        spinnerDataSources.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != columnsShownFor) {
                    showColumns(position, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Columns is JSON text (or an array) of {DisplayName, ColumnName, Query}. Unreadable columns
     * leave the column spinner empty.
     */
    private void showColumns(int sourceIndex, String column) {
        columnsShownFor = sourceIndex;
        List<String> names = new ArrayList<>();
        int selected = 0;
        try {
            columns = new JSONArray(dataSources.getJSONObject(sourceIndex).optString("Columns", "[]"));
            for (int i = 0; i < columns.length(); i++) {
                JSONObject col = columns.getJSONObject(i);
                names.add(col.optString("DisplayName", col.optString("ColumnName")));
                if (col.optString("ColumnName").equals(column)) {
                    selected = i;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            columns = new JSONArray();
            names.clear();
        }
        spinnerColumns.setAdapter(adapter(names));
        if (!names.isEmpty()) {
            spinnerColumns.setSelection(selected);
        }
    }

    private ArrayAdapter<String> adapter(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Without a data source, linkedTo, column and dataSourceKey go out as null and the metadata
     * keeps its JsonData (or gets "{}"); CreateFormActivity then marks the element's data invalid.
     * A blank hint goes out as "", since CreateFormActivity reads Hint back with getString.
     */
    @Override
    protected boolean addElement(String label, boolean isRequired, JSONObject metaData)
            throws JSONException {
        String linkedTo = null, column = null, dataSourceKey = null;
        int sourceIndex = spinnerDataSources.getSelectedItemPosition();
        if (sourceIndex >= 0 && sourceIndex < dataSources.length()) {
            if (sourceIndex != columnsShownFor) {
                showColumns(sourceIndex, null);
            }
            JSONObject source = dataSources.getJSONObject(sourceIndex);
            linkedTo = source.getString("DataSourceName");
            dataSourceKey = source.optString("DataSourceKey", "");
            int columnIndex = spinnerColumns.getSelectedItemPosition();
            if (columnIndex >= 0 && columnIndex < columns.length()) {
                column = columns.getJSONObject(columnIndex).getString("ColumnName");
            }
            String jsonData = source.optString("JsonData", "");
            metaData.put("Url", source.optString("Url", ""));
            metaData.put("Method", source.optString("Method", ""));
            metaData.put("JsonData", jsonData.trim().length() == 0 ? "{}" : jsonData);
            metaData.put("DataSourceKey", dataSourceKey);
            metaData.put("Column", column);
        } else if (!metaData.has("JsonData")) {
            metaData.put("JsonData", "{}");
        }
        boolean useThisToSendNotification = chkUseThisToSendNotification.isChecked();
        metaData.put("UseThisToSendNotification", useThisToSendNotification);
        String hintText = textOrNull(hint);
        listener.onAutoSearchAdded(index, isEdit, label, label, linkedTo, column, metaData.toString(),
                getArguments().getString("dataSource"), useThisToSendNotification, isRequired,
                dataSourceKey, hintText == null ? "" : hintText, attributes);
        return true;
    }

    public interface OnAutoSearchAddedListener {
        void onAutoSearchAdded(int index, boolean isEdit, String id, String name, String linkedTo, String column, String metadata, String dataSource, boolean useThisToSendNotification, boolean required, String dataSourceKey, String hint, String attributes);
    }
}
