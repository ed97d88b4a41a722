/*
 * Builds a form screen from a JSON form description passed in the starting intent and posts the
 * user's answers. onCreate parses jsondata. addElements then walks the element tree depth first:
 * section and text entries become plain labels, and other elements become field controllers from
 * createController. Those controllers, and the required subset of them, are kept in screen order.
 * On submit, findEmptyRequiredField gates the request, getFormValues builds the body and
 * TwigmeAPI.fetch sends it, and a successful reply is handed back through setResult before the
 * screen finishes. SimpleFieldController covers the basic field kinds, each writing its changes
 * straight into its model.
 */
package me.twig.twigme.activities;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.twig.form.controllers.AdminListController;
import me.twig.form.controllers.AutoCompleteController;
import me.twig.form.controllers.ButtonController;
import me.twig.form.controllers.DatePickerController;
import me.twig.form.controllers.LabeledFieldController;
import me.twig.form.controllers.RadioButtonController;
import me.twig.form.utils.SpinnerWithItemChangeListener;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills in a form card's form. jsondata is the form (FormTitle, Elements, their SECTIONs, and
 * DataSource, as the form designer writes it); each element becomes the form controller of its
 * ElementType. Submitting sends {ElementID: value} with the method to url; the reply goes back as
 * "result" (request 928, submit and fetch) and its "refresh" as "refresh" (request 921). An empty
 * required field is refused. edit false shows the form without a submit button.
 */
public class SubmitFormActivity extends BaseActivity {

    /**
     * Log tag shared by every message of this screen, including those logged from
     * SimpleFieldController.
     */
    private static final String TAG = "TwigMe";

    /**
     * Views bound once in onCreate; progressBar is only driven through showHideProgressBar.
     */
    ProgressBar progressBar;
    LinearLayout fieldsLayout;
    Button btnSubmit;

    /**
     * Destination of the submission, read from the intent; when it is null onCreate hides the
     * submit button.
     */
    String url;
    /**
     * HTTP method passed unchanged to TwigmeAPI.fetch.
     */
    String method;
    /**
     * Not used to build the request; it is only copied into the result intent so the caller gets
     * it back.
     */
    boolean isSubmitAndFetch;
    /**
     * The form's fields in screen order, with their labels.
     */
    final Map<LabeledFieldController, String> controllers = new LinkedHashMap<>();
    /**
     * Subset of the controllers whose element was marked required, in the same insertion order, so
     * findEmptyRequiredField reports the topmost empty field first.
     */
    final List<LabeledFieldController> requiredControllers = new ArrayList<>();
    /**
     * Number of requests currently showing the progress bar; showHideProgressBar never lets it
     * drop below zero.
     */
    private int progressCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_form);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_submit_form);
        setSupportActionBar(toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progress_submit_form);
        fieldsLayout = (LinearLayout) findViewById(R.id.layout_submit_form_fields);
        btnSubmit = (Button) findViewById(R.id.btn_submit_form);

        // All inputs of the screen come from intent extras; any of them may be absent.
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        method = intent.getStringExtra("method");
        isSubmitAndFetch = intent.getBooleanExtra("isSubmitAndFetch", false);
        String backgroundUrl = intent.getStringExtra("background_url");
        // The background is loaded only for a non-empty URL; Picasso fills the image view once the
        // image arrives.
        if (backgroundUrl != null && backgroundUrl.length() > 0) {
            Picasso.with(this).load(backgroundUrl).into((ImageView) findViewById(R.id.img_submit_form_background));
        }

        JSONObject form;
        // The NullPointerException catch covers an absent jsondata extra, so a missing form and
        // malformed JSON both cancel the screen.
        try {
            form = new JSONObject(intent.getStringExtra("jsondata"));
        } catch (JSONException | NullPointerException e) {
            Utils.showToast(this, getString(R.string.invalid_data));
            setResult(RESULT_CANCELED);
            finish();
            // Returning here keeps the rest of onCreate from touching a form that was never
            // parsed.
            return;
        }
        if (getSupportActionBar() != null) {
            // FormTitle falls back to the app name when the form has no title.
            getSupportActionBar().setTitle(form.optString("FormTitle", Constants.APP_NAME));
        }
        // AllowUserInput is read once for the whole form and passed to every AUTO_COMPLETE field,
        // including those nested in sections.
        addElements(form.optJSONArray("Elements"), allowsUserInput(form.optJSONArray("DataSource")));

        // Without edit set to true, or with no url to post to, the button is taken out of the
        // layout; the fields are still built.
        if (!intent.getBooleanExtra("edit", false) || url == null) {
            btnSubmit.setVisibility(View.GONE);
        }
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * AllowUserInput of the form's AUTO_COMPLETE data source.
     */
    private static boolean allowsUserInput(JSONArray dataSources) {
        // Only the first AUTO_COMPLETE data source counts. For example, [{ElementType:
        // AUTO_COMPLETE, AllowUserInput: true}, {ElementType: AUTO_COMPLETE}] gives true. No
        // DataSource, or no matching entry, gives false.
        if (dataSources != null) {
            for (int i = 0; i < dataSources.length(); i++) {
                JSONObject dataSource = dataSources.optJSONObject(i);
                if (dataSource != null && "AUTO_COMPLETE".equals(dataSource.optString("ElementType"))) {
                    return dataSource.optBoolean("AllowUserInput", false);
                }
            }
        }
        return false;
    }

    /**
     * Walks elements depth first. A SECTION or TEXT_VIEW adds its label and then recurses into its
     * own Elements, so nested fields appear directly under their heading in fieldsLayout. A null
     * elements array or a non-object entry adds nothing.
     */
    private void addElements(JSONArray elements, boolean allowUserInput) {
        if (elements == null) {
            return;
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element == null) {
                continue;
            }
            String type = element.optString("ElementType");
            // The isNull check turns a JSON null label into an empty string, so the label never
            // shows null as text.
            String label = element.isNull("FieldLabel") ? "" : element.optString("FieldLabel");
            // A TEXT_VIEW is the same label without the bold, larger styling of a SECTION; both
            // may carry child elements.
            if (type.equals("SECTION") || type.equals("TEXT_VIEW")) {
                TextView text = new TextView(this);
                text.setText(label);
                if (type.equals("SECTION")) {
                    text.setTypeface(null, Typeface.BOLD);
                    text.setTextSize(18);
                }
                fieldsLayout.addView(text);
                addElements(element.optJSONArray("Elements"), allowUserInput);
                continue;
            }
            // Unsupported types are logged and skipped, so they appear neither on screen nor in
            // the submitted values.
            LabeledFieldController controller = createController(element, type, label, allowUserInput);
            if (controller == null) {
                Log.e(TAG, "Form element not shown here: " + type);
                continue;
            }
            // The label stored as the map value is what the required-field toast names.
            controllers.put(controller, label);
            // A required field is tracked separately so validation need not walk every field.
            if (isRequired(element)) {
                requiredControllers.add(controller);
            }
            fieldsLayout.addView(controller.getView());
        }
    }

    /**
     * Accepts boolean true, the number or string 1, or the string true in any casing. A missing
     * key gives null, whose String.valueOf is "null", so the field is not required; likewise 1.0
     * gives "1.0" and is not required.
     */
    private static boolean isRequired(JSONObject element) {
        Object required = element.opt("Required");
        return Boolean.TRUE.equals(required) || "1".equals(String.valueOf(required)) || "true".equalsIgnoreCase(String.valueOf(required));
    }

    /**
     * Returns null for a missing object, a missing key or a JSON null, so callers can tell absent
     * from empty; any other value comes back as its string form.
     */
    private static String textOf(JSONObject object, String key) {
        return object == null || object.isNull(key) ? null : object.optString(key);
    }

    /**
     * The controller of an element type; null for a type this screen does not fill in (uploads,
     * location capture).
     */
    private LabeledFieldController createController(JSONObject element, String type, String label, boolean allowUserInput) {
        // A missing ElementID gives an empty name, which then becomes the field's key in the
        // submitted values.
        String id = element.optString("ElementID");
        boolean required = isRequired(element);
        String defaultValue = textOf(element, "DefaultValue");
        JSONObject metaJson = element.optJSONObject("MetaData");
        // MetaData is handed to the controllers as JSON text; SimpleFieldController parses it
        // again for IsEditable.
        String metaData = metaJson != null ? metaJson.toString() : null;
        String linkedTo = textOf(element, "LinkedTo");
        // Column and UseThisToSendNotification are read only from MetaData, never from the element
        // itself.
        String column = textOf(metaJson, "Column");
        boolean notify = metaJson != null && metaJson.optBoolean("UseThisToSendNotification", false);
        List<String> options = new ArrayList<>();
        JSONArray optionArray = element.optJSONArray("Options");
        // The null check in the loop condition lets a missing Options array yield an empty list.
        for (int i = 0; optionArray != null && i < optionArray.length(); i++) {
            options.add(optionArray.optString(i));
        }
        // PROGRESS_BAR is entered as a decimal number in a text box rather than drawn as a bar.
        switch (type) {
            case "EDIT_TEXT":
                return new SimpleFieldController(this, id, label, required, metaData, SimpleFieldController.TEXT, textOf(element, "Hint"), defaultValue, null);
            case "PROGRESS_BAR":
                return new SimpleFieldController(this, id, label, required, metaData, SimpleFieldController.NUMBER, textOf(element, "Hint"), defaultValue, null);
            case "CHECK_BOX":
                return new SimpleFieldController(this, id, label, required, metaData, SimpleFieldController.CHECK, null, defaultValue, null);
            case "RATING_BAR":
                return new SimpleFieldController(this, id, label, required, metaData, SimpleFieldController.RATING, null, defaultValue, null);
            case "SPINNER":
                return new SimpleFieldController(this, id, label, required, metaData, SimpleFieldController.SPINNER, null, defaultValue, options);
            case "RADIO_GROUP":
                return new RadioButtonController(this, id, label, required, options, options, defaultValue, null, metaData);
            case "TEMP_ADMIN_LIST":
                return new AdminListController(this, id, label, required, label, options, options, defaultValue, linkedTo, column, notify, null, metaData);
            case "AUTO_COMPLETE":
                return new AutoCompleteController(this, id, label, textOf(element, "Hint"), required, linkedTo, column, notify, defaultValue, metaData, allowUserInput);
            case "DATE_PICKER":
                // The date formatter is built with Locale.US, so the yyyy-MM-dd pattern does not
                // vary with the device locale.
                return new DatePickerController(this, id, label, required, new SimpleDateFormat("yyyy-MM-dd", Locale.US), defaultValue, metaData);
            case "TIME_PICKER":
                return createTimeController(id, label, required, defaultValue);
            default:
                // Null tells addElements to log and skip the element.
                return null;
        }
    }

    /**
     * A time is chosen in a TimePickerDialog; the button shows it as HH:mm.
     */
    private ButtonController createTimeController(final String id, String label, boolean required, String defaultValue) {
        final ButtonController controller = new ButtonController(this, id, label, required, R.drawable.form_edit_text_box);
        // A null or empty default leaves the model without a value for this field.
        if (defaultValue != null && defaultValue.length() > 0) {
            controller.getModel().setValue(id, defaultValue);
        }
        controller.getButton().setHint(R.string.select);
        controller.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog always opens at 12:00 in 24-hour mode, whatever value the field
                // already holds.
                new TimePickerDialog(SubmitFormActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Zero-padded 24-hour text; for example 9 hours 5 minutes is stored as
                        // "09:05".
                        controller.getModel().setValue(id, String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
                        controller.refresh();
                    }
                }, 12, 0, true).show();
            }
        });
        // Refreshes once up front so a default value is shown before any pick.
        controller.refresh();
        return controller;
    }

    /**
     * Shown while a request of this screen (the submission, a field's suggestions) runs.
     */
    public void showHideProgressBar(boolean show) {
        // Counts overlapping requests: two shows and one hide leave the count at 1 and the bar
        // visible. An extra hide is clamped at zero, so a later show still makes the bar visible.
        progressCount = Math.max(0, progressCount + (show ? 1 : -1));
        progressBar.setVisibility(progressCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The first required field without a value, or null when every required field has one.
     */
    LabeledFieldController findEmptyRequiredField() {
        // Iteration follows insertion order, so the first hit is the highest required field on
        // screen.
        for (LabeledFieldController controller : requiredControllers) {
            // Admin lists decide validity through hasValidValue instead of the model check below.
            if (controller instanceof AdminListController) {
                if (!((AdminListController) controller).hasValidValue()) {
                    return controller;
                }
                continue;
            }
            Object value = controller.getModel().getValue(controller.getName());
            // Whitespace-only text counts as empty, and so does a false check box, so a required
            // check box must be ticked.
            if (value == null || value.toString().trim().length() == 0 || Boolean.FALSE.equals(value)) {
                return controller;
            }
        }
        return null;
    }

    /**
     * {ElementID: value} of every field that has a value.
     */
    JSONObject getFormValues() throws JSONException {
        // Keys are ElementIDs, so two elements with the same ID leave only the later value.
        JSONObject values = new JSONObject();
        for (LabeledFieldController controller : controllers.keySet()) {
            Object value = controller.getModel().getValue(controller.getName());
            // Fields that never got a value are left out of the body rather than sent as null.
            if (value != null) {
                // Booleans and numbers keep their JSON type; for example a rating of 3 goes out as
                // the number 3.0, while spinner and text entries go out as strings.
                values.put(controller.getName(), value instanceof Boolean || value instanceof Number ? value : value.toString());
            }
        }
        return values;
    }

    void submit() {
        // Validation runs before the body is built, so nothing is sent while a required field is
        // empty.
        LabeledFieldController empty = findEmptyRequiredField();
        if (empty != null) {
            Utils.showToast(this, getString(R.string.interaction_field_required, controllers.get(empty)));
            // Focus moves to the offending field's view so the user sees which one is empty.
            empty.getView().requestFocus();
            return;
        }
        String body;
        try {
            body = getFormValues().toString();
        } catch (JSONException e) {
            Utils.showToast(this, getString(R.string.invalid_data));
            return;
        }
        // The button stays disabled while the request runs, preventing a second submission; only
        // failure enables it again.
        btnSubmit.setEnabled(false);
        showHideProgressBar(true);
        TwigmeAPI.fetch(this, url, method, body, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                showHideProgressBar(false);
                Intent data = new Intent();
                // The raw reply text is returned whether or not it parses as JSON.
                data.putExtra("result", result.getResponseText());
                try {
                    // When the reply is not a JSON object the refresh extra is simply left out and
                    // the result is still returned.
                    data.putExtra("refresh", new JSONObject(result.getResponseText()).optBoolean("refresh", false));
                } catch (JSONException e) {
                    Log.e(TAG, "Reply is not a JSON object");
                }
                data.putExtra("isSubmitAndFetch", isSubmitAndFetch);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // On failure the screen stays open, with the button enabled again so the user can
                // retry.
                showHideProgressBar(false);
                btnSubmit.setEnabled(true);
                Utils.showToast(SubmitFormActivity.this, result.getFailureMessage());
            }
        });
    }

    /**
     * Text, number, check box, rating and spinner (SpinnerWithItemChangeListener) fields; each
     * keeps its value in the model as it changes. IsEditable false in the metadata disables it.
     */
    static class SimpleFieldController extends LabeledFieldController {
        /**
         * Kind codes chosen by createController; any kind that is not CHECK, RATING or SPINNER is
         * drawn as a text box, NUMBER with numeric input.
         */
        static final int TEXT = 0;
        static final int NUMBER = 1;
        static final int CHECK = 2;
        static final int RATING = 3;
        static final int SPINNER = 4;

        private final int kind;
        private final String hint;
        private final String defaultValue;
        private final List<String> options;
        /**
         * Decided once in the constructor from MetaData and applied to the field's view when it is
         * created.
         */
        private final boolean editable;

        SimpleFieldController(Context context, String name, String label, boolean required, String metaData, int kind,
                              String hint, String defaultValue, List<String> options) {
            super(context, name, label, required, metaData);
            this.kind = kind;
            this.hint = hint;
            this.defaultValue = defaultValue;
            this.options = options;
            boolean isEditable = true;
            try {
                // A null metadata string, or an object without IsEditable, leaves the field
                // editable; only an explicit false disables it.
                isEditable = metaData == null || new JSONObject(metaData).optBoolean("IsEditable", true);
            } catch (JSONException e) {
                // metadata that is not a JSON object leaves the field editable
            }
            this.editable = isEditable;
        }

        @Override
        protected View createFieldView() {
            View view;
            // An empty default is treated like none for the rating, spinner and text kinds; CHECK
            // ignores this flag.
            boolean hasDefault = defaultValue != null && defaultValue.length() > 0;
            if (kind == CHECK) {
                CheckBox checkBox = new CheckBox(getContext());
                // parseBoolean checks the box only for "true" in any casing; null or any other
                // default leaves it unchecked.
                checkBox.setChecked(Boolean.parseBoolean(defaultValue));
                // The initial state goes into the model at once, so an untouched box submits false
                // rather than nothing.
                getModel().setValue(getName(), checkBox.isChecked());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        getModel().setValue(getName(), isChecked);
                    }
                });
                view = checkBox;
            } else if (kind == RATING) {
                RatingBar ratingBar = new RatingBar(getContext());
                ratingBar.setNumStars(5);
                // Five whole-star steps, so a user can only pick ratings from 0 to 5 in steps of
                // 1.
                ratingBar.setStepSize(1);
                if (hasDefault) {
                    try {
                        // The model takes the bar's own rating after setRating, so it holds what
                        // the bar accepted rather than the raw default text.
                        ratingBar.setRating(Float.parseFloat(defaultValue));
                        getModel().setValue(getName(), ratingBar.getRating());
                    } catch (NumberFormatException e) {
                        // An unparseable default leaves the bar empty and the model unset.
                        Log.e(TAG, "Default is not a rating: " + defaultValue);
                    }
                }
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                        getModel().setValue(getName(), rating);
                    }
                });
                ratingBar.setEnabled(editable);
                // The bar is placed in a layout at wrap_content size, so the field gets a
                // container around the bar rather than the bar itself.
                LinearLayout wrapper = new LinearLayout(getContext());
                wrapper.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                view = wrapper;
            } else if (kind == SPINNER) {
                final SpinnerWithItemChangeListener spinner = new SpinnerWithItemChangeListener(getContext());
                final List<String> entries = new ArrayList<>();
                // The placeholder at position 0 shifts every option one place down in entries.
                entries.add(getContext().getString(R.string.select));
                entries.addAll(options);
                spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, entries));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // The leading "select" entry is no value.
                        getModel().setValue(getName(), position > 0 ? entries.get(position) : null);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // With nothing selected the field has no value, which a required check
                        // treats as empty.
                        getModel().setValue(getName(), null);
                    }
                });
                // Only a default found after the placeholder is selected; otherwise position 0 is
                // used. For example, options [A, B] and default B give entries [placeholder, A, B]
                // and position 2.
                int position = hasDefault ? entries.indexOf(defaultValue) : -1;
                spinner.setSelection(position > 0 ? position : 0);
                view = spinner;
            } else {
                EditText editText = new EditText(getContext());
                editText.setBackgroundResource(R.drawable.form_edit_text_box);
                editText.setInputType(kind == NUMBER ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                editText.setHint(hint);
                if (hasDefault) {
                    editText.setText(defaultValue);
                    // The model is set directly because the text watcher is only attached after
                    // setText and so never sees the default.
                    getModel().setValue(getName(), defaultValue);
                }
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit stores the whole current text; clearing the box stores an
                        // empty string, not null.
                        getModel().setValue(getName(), s.toString());
                    }
                });
                view = editText;
            }
            // Enabling applies to the returned view; for a rating this is the wrapper, the bar
            // having been set above.
            view.setEnabled(editable);
            return view;
        }

        @Override
        public void refresh() {
        }
    }
}
