package me.twig.twigme.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TimePicker;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.twig.rte.rteditor.RTEditText;
import me.twig.rte.rteditor.RTManager;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.AssetPickerView;
import me.twig.twigme.helpers.CustomTableRow;
import me.twig.twigme.helpers.DynamicTableInputWidget;
import me.twig.twigme.helpers.InteractionHelper;
import me.twig.twigme.helpers.MultiChoiceListLayout;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.ScanWidget;
import me.twig.twigme.helpers.UploadFileWidget;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.DynamicTableApiModel;
import me.twig.twigme.models.InputWidgetDataModel;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen where a form card or an input action is filled in and submitted. INPUT_WIDGETS is
 * the gzipped action (InputWidgetDataSource) with its inputs; InteractionHelper builds their widgets
 * (generateAndAddWidgetsOnScreen), which are then made editable here. Submitting sends the values by
 * widget ID, added to the action's data, to the action's URL and returns the reply as "result"
 * (909 for INPUT, 910 for INPUT_FETCH). Offline, the action of a card kept offline (saveOffline
 * with a cardID) is stored in OfflineDbHelper's card interaction table to be sent later, and the
 * result carries offlineMode instead. The action's own actions (CLOSE_POPUP, FETCH) are its menu
 * items.
 */
public class InteractionActivity extends BaseActivity {

    private static final String TAG = "TwigMe";

    Toolbar toolbar;
    ProgressBar progressBar;
    TableLayout widgetTable;
    Button btnSubmit;

    InteractionHelper interactionHelper;
    InputWidgetDataSource interaction;
    int cardID;
    boolean saveOffline;
    String contextUsertagid;

    private final RTManager mRTManager = new RTManager();
    /**
     * The widget name each view was made from.
     */
    private final Map<View, String> viewWidgetNames = new HashMap<>();
    /**
     * The identity widget whose scan is running; it takes the id the scan screen returns.
     */
    private View pendingIdentityWidget;
    private int progressCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interaction);

        toolbar = (Toolbar) findViewById(R.id.toolbar_interaction);
        progressBar = (ProgressBar) findViewById(R.id.progress_interaction);
        widgetTable = (TableLayout) findViewById(R.id.table_interaction_widgets);
        btnSubmit = (Button) findViewById(R.id.btn_interaction_submit);
        setSupportActionBar(toolbar);
        // The helper makes every widget by its name; a sub-table is made here.
        interactionHelper = new InteractionHelper(this, this, widgetTable) {
            @Override
            public View getDynamicView(String widgetName, InputWidgetDataModel.WidgetProperties[] props) {
                View view = widgetName.equals("DynamicTableInputWidget") ? createDynamicTable(props) : super.getDynamicView(widgetName, props);
                if (view != null) {
                    viewWidgetNames.put(view, widgetName.startsWith("android.widget.") ? widgetName.substring("android.widget.".length()) : widgetName);
                }
                return view;
            }
        };

        interaction = readInteraction();
        if (interaction == null || interaction.inputs == null) {
            Utils.showToast(this, getString(R.string.invalid_data));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cardID = getIntent().getIntExtra("cardID", 0);
        saveOffline = getIntent().getBooleanExtra("saveOffline", false);
        contextUsertagid = getIntent().getStringExtra("CONTEXT_DATA_Usertagid");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(interaction.getTitle() != null ? interaction.getTitle() : Constants.APP_NAME);
        }
        interactionHelper.generateAndAddWidgetsOnScreen(interaction);
        for (Map.Entry<View, Map<String, InputWidgetDataModel.WidgetProperties>> entry : interactionHelper.getViewWidgetPropertiesMap().entrySet()) {
            makeEditable(entry.getKey(), entry.getValue());
        }

        // A form without a URL only shows its widgets.
        if (interaction.getActionUrl() == null) {
            btnSubmit.setVisibility(View.GONE);
        }
        final String submitType = interaction.getActionType() != null ? interaction.getActionType() : "INPUT";
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeAPI(interaction.getActionUrl(), interaction.getMethod(), interaction.getData(), submitType);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; interaction != null && interaction.actions != null && i < interaction.actions.size(); i++) {
            menu.add(interaction.actions.get(i).title).setOnMenuItemClickListener(new MenuItemActionsListener(this, this, interaction.actions.get(i)));
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The action this screen shows: INPUT_WIDGETS, gzipped JSON; null when missing or unreadable.
     */
    protected InputWidgetDataSource readInteraction() {
        try {
            String json = Utils.ungzip(getIntent().getByteArrayExtra("INPUT_WIDGETS"));
            return json == null ? null : new Gson().fromJson(json, InputWidgetDataSource.class);
        } catch (Exception e) {
            Log.e(TAG, "INPUT_WIDGETS not readable", e);
            return null;
        }
    }

    /**
     * An editable sub-table: ID is its ParentFormMetaID, TEXT its title and API_DETAILS the
     * DynamicTableApiModel of its rows.
     */
    private View createDynamicTable(InputWidgetDataModel.WidgetProperties[] props) {
        String api = getPropertyOfWidget(props, "API_DETAILS");
        DynamicTableApiModel apiModel = api == null ? null : new Gson().fromJson(api, DynamicTableApiModel.class);
        if (apiModel == null) {
            return null;
        }
        DynamicTableInputWidget tableWidget = new DynamicTableInputWidget(this, this);
        tableWidget.setParentFormMetaID(getPropertyOfWidget(props, "ID"));
        tableWidget.setTableTitle(getPropertyOfWidget(props, "TEXT"));
        tableWidget.setDynamicTableApiModel(apiModel);
        tableWidget.startCreatingDynamicTable();
        return tableWidget;
    }

    /**
     * A widget made by its name (see InteractionHelper.getDynamicView); null for a name that gives
     * no view.
     */
    public View getDynamicView(String widgetName, InputWidgetDataModel.WidgetProperties[] props) {
        return interactionHelper.getDynamicView(widgetName, props != null ? props : new InputWidgetDataModel.WidgetProperties[0]);
    }

    /**
     * The properties of a widget in a row of a sub-table; the row and the table hold the view
     * themselves.
     */
    public void applyProperties(CustomTableRow tableRow, View view, InputWidgetDataModel.WidgetProperties[] props, DynamicTableInputWidget dynamicTableInputWidget) {
        props = props != null ? props : new InputWidgetDataModel.WidgetProperties[0];
        interactionHelper.applyProperties(new TableLayout(this), view, props);
        Map<String, InputWidgetDataModel.WidgetProperties> propertiesMap = new HashMap<>();
        for (InputWidgetDataModel.WidgetProperties property : props) {
            propertiesMap.put(property.getName(), property);
        }
        makeEditable(view, propertiesMap);
    }

    /**
     * The value of the first property of that name (case ignored); null when props is null or has
     * none.
     */
    public String getPropertyOfWidget(InputWidgetDataModel.WidgetProperties[] props, String name) {
        if (props == null) {
            return null;
        }
        for (InputWidgetDataModel.WidgetProperties property : props) {
            if (property != null && name.equalsIgnoreCase(property.getName())) {
                return property.getValue();
            }
        }
        return null;
    }

    /**
     * A cell of a sub-table: the view in a padded layout. Data rows (rowNo 1, 2, ...) alternate
     * their background; the header is row 0 and -1 marks cells outside the numbering.
     */
    public LinearLayout createAndAddLinearLayout(View view, int rowNo) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout cell = new LinearLayout(this);
        cell.setLayoutParams(new android.widget.TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cell.setMinimumWidth((int) (120 * density));
        int padding = (int) (4 * density);
        cell.setPadding(padding, padding, padding, padding);
        if (rowNo > 0 && rowNo % 2 == 0) {
            cell.setBackgroundColor(ContextCompat.getColor(this, R.color.form_screens_row_alternate));
        }
        cell.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return cell;
    }

    /**
     * Puts the value of view into values under the widget's ID and returns values. A widget
     * without an ID, or one that holds no value (a label), adds nothing.
     */
    public JSONObject getInputValuesForView(View view, Map<String, InputWidgetDataModel.WidgetProperties> props, JSONObject values) {
        String id = valueOf(props, "ID");
        Object value = getValueOfView(view, props);
        if (id != null && value != null) {
            try {
                values.put(id, value);
            } catch (JSONException e) {
                Log.e(TAG, "Value not added: " + id, e);
            }
        }
        return values;
    }

    public RTManager getmRTManager() {
        return mRTManager;
    }

    /**
     * The CLOSE_POPUP action: this screen is the popup; it closes without sending anything.
     */
    public void closeCustomPopup() {
        Utils.hideKeyboard(this);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Counts the requests running; the progress bar shows while any is.
     */
    public void showScanProgress(boolean show) {
        progressCount = Math.max(0, progressCount + (show ? 1 : -1));
        progressBar.setVisibility(progressCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends an action of this screen and returns the reply to the caller. For the screen's own
     * submission (actionType INPUT or INPUT_FETCH) the widgets' values are checked and added to
     * data first; other actions (a FETCH of a button) send data as it is.
     */
    public void executeAPI(String url, final String method, String data, String actionType) {
        if (url == null) {
            Utils.showToast(this, getString(R.string.invalid_data));
            return;
        }
        String body = data;
        if (actionType != null && actionType.startsWith("INPUT")) {
            if (!checkRequiredValues()) {
                return;
            }
            JSONObject values = collectInputValues(data);
            if (values == null) {
                Utils.showToast(this, getString(R.string.invalid_data));
                return;
            }
            body = values.toString();
        }
        if (contextUsertagid != null) {
            url = url.concat(url.contains("?") ? "&" : "?").concat(Utils.makeUserContextUrlParameter(contextUsertagid));
        }
        if (saveOffline && cardID > 0 && !Utils.isInternetAvailable(this)) {
            storeOfflineInteraction(url, method, body);
            return;
        }

        final String requestUrl = url;
        final String requestBody = body;
        btnSubmit.setEnabled(false);
        showScanProgress(true);
        TwigmeAPI.IAPICallback answer = new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                showScanProgress(false);
                finishWithResult(requestUrl, method, requestBody, result.getResponseText());
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                showScanProgress(false);
                btnSubmit.setEnabled(true);
                Utils.showToast(InteractionActivity.this, result.getFailureMessage());
            }
        };
        // An interaction fetched with the guest login (a password reset link) is sent with it too.
        if (getIntent().getBooleanExtra("fetch_for_dummy_user", false)) {
            TwigmeAPI.fetch_for_dummy_user(this, requestUrl, method, requestBody, false, answer);
        } else {
            TwigmeAPI.fetch(this, requestUrl, method, requestBody, false, answer);
        }
    }

    /**
     * The reply goes back as "result" with the request made (url, method, jsondata), submitFetch of
     * the action, and an otp_verify the reply asks for. Without a caller waiting, its message is shown.
     */
    private void finishWithResult(String url, String method, String body, String reply) {
        Intent result = new Intent();
        result.putExtra("result", reply);
        result.putExtra("submitFetch", interaction.isSubmitFetch());
        result.putExtra("url", url);
        result.putExtra("method", method);
        result.putExtra("jsondata", body);
        try {
            JSONObject replyJson = new JSONObject(reply);
            if (replyJson.has("otp_verify")) {
                result.putExtra("otp_verify", replyJson.get("otp_verify").toString());
            }
            // No screen waits for this one's result (the reset link's form), so it shows the reply itself.
            if (getCallingActivity() == null && replyJson.has("message")) {
                Utils.showToast(this, replyJson.getString("message"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Reply is not a JSON object");
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Stores the request as the pending interaction of the card (its newest offline row, or a new
     * row when the card has none) and arms the sync.
     */
    private void storeOfflineInteraction(String url, String method, String body) {
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(this);
        offlineDbHelper.open();
        try {
            SQLiteDatabase db = offlineDbHelper.getWritableDatabase();
            String cardId = String.valueOf(cardID);
            Cursor cursor = db.query(OfflineDbHelper.TABLE_CARD_INTERACTION, new String[]{"id"}, "card_id = ?",
                    new String[]{cardId}, null, null, "id DESC", "1");
            String rowId = null;
            try {
                if (cursor.moveToFirst()) {
                    rowId = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
            if (rowId != null) {
                ContentValues values = new ContentValues();
                values.put("sync_url", url);
                values.put("sync_method", method);
                values.put("sync_json_data", body);
                values.put("sync_retry_count", 0);
                db.update(OfflineDbHelper.TABLE_CARD_INTERACTION, values, "id = ?", new String[]{rowId});
            } else {
                offlineDbHelper.createOfflineCardInteractionEntry(url, cardId, null, url, method, body);
            }
        } finally {
            offlineDbHelper.close();
        }
        Utils.startCardInteractionDataSynService(this);
        Utils.showToast(this, getString(R.string.interaction_saved_offline));
        Intent result = new Intent();
        result.putExtra("offlineMode", true);
        result.putExtra("clickedCardId", String.valueOf(cardID));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The action's data (a JSON object, or none) with every widget's value added by its ID; null
     * when data is not a JSON object.
     */
    JSONObject collectInputValues(String data) {
        JSONObject values;
        try {
            values = data == null || data.trim().length() == 0 ? new JSONObject() : new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
        for (Map.Entry<View, Map<String, InputWidgetDataModel.WidgetProperties>> entry : interactionHelper.getViewWidgetPropertiesMap().entrySet()) {
            getInputValuesForView(entry.getKey(), entry.getValue(), values);
        }
        return values;
    }

    /**
     * False, with the field marked, when a shown widget with REQUIRED "true" has no value.
     */
    boolean checkRequiredValues() {
        for (Map.Entry<View, Map<String, InputWidgetDataModel.WidgetProperties>> entry : interactionHelper.getViewWidgetPropertiesMap().entrySet()) {
            View view = entry.getKey();
            if (!"true".equalsIgnoreCase(valueOf(entry.getValue(), "REQUIRED")) || !view.isShown()) {
                continue;
            }
            Object value = getValueOfView(view, entry.getValue());
            if (value == null || value.toString().trim().length() == 0 || Boolean.FALSE.equals(value)
                    || (value instanceof JSONArray && ((JSONArray) value).length() == 0)) {
                String label = valueOf(entry.getValue(), "HINT");
                String message = getString(R.string.interaction_field_required, label != null ? label : "");
                if (view instanceof EditText) {
                    ((EditText) view).setError(message);
                    view.requestFocus();
                }
                Utils.showToast(this, message);
                return false;
            }
        }
        return true;
    }

    private static String valueOf(Map<String, InputWidgetDataModel.WidgetProperties> props, String name) {
        if (props == null) {
            return null;
        }
        for (Map.Entry<String, InputWidgetDataModel.WidgetProperties> entry : props.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                return entry.getValue().getValue();
            }
        }
        return null;
    }

    /**
     * What a widget holds: text, a checked state, the chosen entry's return value, a rating, the
     * scanned id, the files, or a sub-table's rows. Null for views that hold no value.
     */
    private Object getValueOfView(View view, Map<String, InputWidgetDataModel.WidgetProperties> props) {
        if (view instanceof DynamicTableInputWidget) {
            return ((DynamicTableInputWidget) view).getDynamicTableInputWidgetDataForSave();
        } else if (view instanceof ScanWidget) {
            return ((ScanWidget) view).getScannedValue();
        } else if (view instanceof UploadFileWidget) {
            return ((UploadFileWidget) view).getValue();
        } else if (view instanceof AssetPickerView) {
            return ((AssetPickerView) view).getSelectedAsset();
        } else if (view instanceof MultiChoiceListLayout) {
            return new JSONArray(((MultiChoiceListLayout) view).getCheckedValues());
        } else if (view instanceof Spinner) {
            // The helper shows a list in a new spinner; the one it hides holds no entries.
            Object item = ((Spinner) view).getSelectedItem();
            return ((Spinner) view).getAdapter() == null ? null : item != null ? item.toString() : "";
        } else if (view instanceof RadioGroup) {
            View checked = view.findViewById(((RadioGroup) view).getCheckedRadioButtonId());
            return checked instanceof RadioButton ? ((RadioButton) checked).getText().toString() : "";
        } else if (view instanceof RatingBar) {
            return ((RatingBar) view).getRating();
        } else if (view instanceof CompoundButton) {
            return ((CompoundButton) view).isChecked();
        } else if (view instanceof AutoCompleteTextView) {
            // The shown suggestion gives its select value, other text stands for itself.
            String text = ((AutoCompleteTextView) view).getText().toString();
            ListAdapter adapter = ((AutoCompleteTextView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof SearchSuggestionModel && text.equals(((SearchSuggestionModel) item).getTitle())) {
                    return ((SearchSuggestionModel) item).getSelect();
                }
            }
            return text;
        } else if (view instanceof EditText) {
            return ((EditText) view).getText().toString();
        } else if (view instanceof Button && valueOf(props, "IDTYPE") != null) {
            return view.getTag() != null ? view.getTag().toString() : "";
        }
        return null;
    }

    /**
     * InteractionHelper builds its widgets to show values only: a widget without READ_ONLY "true"
     * is enabled here, with what only this screen does: scanning for an identity (IDTYPE, its
     * DEFAULT the id) or a scan widget, the date and time pickers and the rich text editor.
     */
    private void makeEditable(final View view, Map<String, InputWidgetDataModel.WidgetProperties> props) {
        boolean readOnly = "true".equalsIgnoreCase(valueOf(props, "READ_ONLY"));
        if (view instanceof RTEditText) {
            mRTManager.registerEditor((RTEditText) view, true);
        }
        if (view instanceof ScanWidget) {
            final ScanWidget scanWidget = (ScanWidget) view;
            scanWidget.setDefaultValue(valueOf(props, "DEFAULT"));
            scanWidget.setEnable(!readOnly);
            scanWidget.startCreatingWidget();
            if (!readOnly) {
                scanWidget.getBtnScan().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startIdentityScan(scanWidget, null);
                    }
                });
            }
        } else if (view instanceof UploadFileWidget) {
            ((UploadFileWidget) view).setEnable(!readOnly);
        } else {
            view.setEnabled(!readOnly);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                ((ViewGroup) view).getChildAt(i).setEnabled(!readOnly);
            }
        }
        final String idType = valueOf(props, "IDTYPE");
        if (view instanceof Button && idType != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startIdentityScan(view, idType);
                }
            });
            String id = valueOf(props, "DEFAULT");
            if (id != null && id.length() > 0) {
                setIdentityValue(view, id);
            }
        }
        String widgetName = viewWidgetNames.get(view);
        if ("DatePicker".equals(widgetName) || "TimePicker".equals(widgetName)) {
            final boolean isDate = "DatePicker".equals(widgetName);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPicker((EditText) view, isDate);
                }
            });
        }
    }

    /**
     * A date field takes yyyy-MM-dd, a time field HH:mm.
     */
    private void showPicker(final EditText field, boolean isDate) {
        Calendar now = Calendar.getInstance();
        if (isDate) {
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    field.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                }
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
        } else {
            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    field.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
                }
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
        }
    }

    /**
     * An identity widget's IDTYPE names its scanner: BT or BLUETOOTH, WIFI, QR (a tag's QR code);
     * any other type, and a scan widget, take any code's text.
     */
    private void startIdentityScan(View widget, String idType) {
        String type = idType == null ? "" : idType.trim().toUpperCase(Locale.US);
        Intent intent;
        int requestCode;
        if (type.equals("BT") || type.equals("BLUETOOTH")) {
            intent = new Intent(this, ScanBluetoothIdentityActivity.class);
            requestCode = Constants.REQUEST_USER_IDENTITY_BT;
        } else if (type.equals("WIFI") || type.equals("WI-FI")) {
            intent = new Intent(this, ScanWifiIdentityActivity.class);
            requestCode = Constants.REQUEST_USER_IDENTITY_WIFI;
        } else {
            intent = new Intent(this, ScanQRIdentityActivity.class);
            intent.putExtra("scanAllTypesOfCodes", !type.equals("QR"));
            requestCode = Constants.REQUEST_USER_IDENTITY_QR;
        }
        if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
            intent.putExtra("title", getSupportActionBar().getTitle().toString());
        }
        pendingIdentityWidget = widget;
        startActivityForResult(intent, requestCode);
    }

    private void setIdentityValue(View widget, String id) {
        if (widget instanceof ScanWidget) {
            ((ScanWidget) widget).setScanValueText(id);
        } else {
            widget.setTag(id);
            ((Button) widget).setText(id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_USER_IDENTITY_QR || requestCode == Constants.REQUEST_USER_IDENTITY_BT
                || requestCode == Constants.REQUEST_USER_IDENTITY_WIFI) {
            View widget = pendingIdentityWidget;
            pendingIdentityWidget = null;
            if (resultCode == RESULT_OK && data != null && widget != null) {
                String id = data.getStringExtra("zviceid");
                if (id == null) {
                    id = data.getStringExtra("scannedValue");
                }
                if (id != null) {
                    setIdentityValue(widget, id);
                }
            }
        }
    }
}
