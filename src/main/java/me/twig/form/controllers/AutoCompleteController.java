/*
 * Provides a text field that searches a remote endpoint as the user types and lets them pick one
 * suggestion, whose select value becomes the form model value. createFieldView reads the metadata
 * JSON: an optional SelectedAutoComplete entry restores a previous choice, and Url, Method and
 * JsonData describe the search request. A text watcher debounces edits through a Handler so a
 * fetch runs one second after the last change, the response fills a new suggestion adapter, and an
 * item click copies that suggestion's fields into title, subtitle, imgUrl and select. The
 * constructor context must be a SubmitFormActivity, since the progress bar is toggled through it.
 */
package me.twig.form.controllers;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.twig.form.FormController;
import me.twig.twigme.R;
import me.twig.twigme.activities.SubmitFormActivity;
import me.twig.twigme.adapters.AutoCompleteTextViewAdapter;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteController extends LabeledFieldController implements Serializable {

    private final int editTextId = FormController.generateViewId();
    private Context context;
    private boolean isEditable = true;
    private String title = null;
    private String subtitle = null;
    private String imgUrl = null;
    private String select = null;
    /**
     * Keyed by the field's view id, holding the JSON behind the current suggestions: the restored
     * metadata at first, then each full search response.
     */
    private HashMap<Integer, JSONObject> autoCompleteTextViewMapping = new HashMap<>();
    private AutoCompleteTextView autoCompleteEditText;


    private int inputType;
    private String placeholder;
    private String linkedTo;
    private boolean useThisToSendNotification;
    private String columnName;
    private String metaData;
    private boolean isTyping = false;
    private String existingValue;
    /**
     * When true, the typed text is stored as the model value; when false the model holds null
     * unless a suggestion was chosen or restored.
     */
    private boolean allowUserInput = false;

    public AutoCompleteController(Context context, String text, String info, String placeholder, boolean required, String linkedTo, String columnName, boolean useThisToSendNotification, String existingValue, String metaData, boolean allowUserInput) {
        super(context, text, info, required, metaData);
        this.context = context;
        this.placeholder = placeholder;
        this.inputType = inputType;
        this.linkedTo = linkedTo;
        this.useThisToSendNotification = useThisToSendNotification;
        this.columnName = columnName;
        this.existingValue = existingValue;
        this.metaData = metaData;
        this.allowUserInput = allowUserInput;
    }

    public EditText getEditText() {
        return (EditText) getView().findViewById(editTextId);
    }

    public int getInputType() {
        return inputType;
    }

    /**
     * Sets or clears the given InputType bits and, if the view already exists, pushes the new mask
     * to it right away.
     */
    private void setInputTypeMask(int mask, boolean value) {
        if (value)
            inputType |= mask;
        else
            inputType &= ~mask;

        if (isViewCreated()) {
            getEditText().setInputType(inputType);
        }
    }

    public boolean isMultiLine() {
        return (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
    }

    public void setMultiLine(boolean value) {
        setInputTypeMask(InputType.TYPE_TEXT_FLAG_MULTI_LINE, value);
    }

    public boolean isSecureEntry() {
        return (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
    }

    public void setSecureEntry(boolean value) {
        setInputTypeMask(InputType.TYPE_TEXT_VARIATION_PASSWORD, value);
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String value) {
        this.placeholder = value;
    }

    @Override
    protected View createFieldView() {

        autoCompleteEditText = new AutoCompleteTextView(getContext());
        autoCompleteEditText.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.form_edit_text_box));
        // A threshold of 1 lets the dropdown filter from the first character, although new
        // searches are only requested from two characters on.
        autoCompleteEditText.setThreshold(1);
        autoCompleteEditText.setId(editTextId);
        if (placeholder != null && !placeholder.equals("null"))
            autoCompleteEditText.setHint(placeholder);
        // Starts the model at null so a field with no restored choice and no existing value
        // reports no value.
        getModel().setValue(getName(), null);
        try {
            final JSONObject jsonMetaData = new JSONObject(metaData);
            if (jsonMetaData.has("SelectedAutoComplete") && jsonMetaData.optJSONObject("SelectedAutoComplete") != null) {
                List<SearchSuggestionModel> searchSuggestionModelList = new ArrayList<>();
                JSONObject selectedAutoCompleteJsonObj = jsonMetaData.getJSONObject("SelectedAutoComplete");
                title = selectedAutoCompleteJsonObj.has("title") ? selectedAutoCompleteJsonObj.getString("title") : null;
                subtitle = selectedAutoCompleteJsonObj.has("subtitle") ? selectedAutoCompleteJsonObj.getString("subtitle") : null;
                imgUrl = selectedAutoCompleteJsonObj.has("imgurl") ? selectedAutoCompleteJsonObj.getString("imgurl") : null;
                select = selectedAutoCompleteJsonObj.has("select") ? selectedAutoCompleteJsonObj.getString("select") : null;
                // With neither title nor select usable, the stored value is shown as plain text;
                // otherwise the previous choice is restored as a one-item adapter, with the title
                // shown and select stored in the model. This runs before any listener is attached,
                // so these setText calls neither schedule a search nor get overwritten by
                // afterTextChanged.
                if ((title == null || title.equals("null")) && (select == null || select.equals("null"))) {
                    if (existingValue != null && !existingValue.equals("null")) {
                        autoCompleteEditText.setText(existingValue);
                        getModel().setValue(getName(), autoCompleteEditText.getText().toString());
                    }
                } else {
                    searchSuggestionModelList.add(new SearchSuggestionModel(title, subtitle, imgUrl, select));
                    if (autoCompleteTextViewMapping.containsKey(autoCompleteEditText.getId()))
                        autoCompleteTextViewMapping.remove(autoCompleteEditText.getId());
                    autoCompleteTextViewMapping.put(autoCompleteEditText.getId(), jsonMetaData);
                    AutoCompleteTextViewAdapter autoCompleteTextViewAdapter = new AutoCompleteTextViewAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, searchSuggestionModelList);
                    autoCompleteEditText.setAdapter(autoCompleteTextViewAdapter);
                    autoCompleteEditText.setText(title);
                    getModel().setValue(getName(), select);
                }
            }
            // Url, Method and JsonData are required; if any is missing, the thrown exception skips
            // every listener below and is only logged, so the field never searches and never
            // updates the model.
            final String url = jsonMetaData.getString("Url");
            final String method = jsonMetaData.getString("Method");
            // The same jsonData object is reused for every request, with searchQuery overwritten
            // in place before each scheduled fetch.
            final JSONObject jsonData = jsonMetaData.getJSONObject("JsonData");
            final Handler handler = new Handler();
            // Fetches suggestions once the user has paused typing
            final Runnable typingTimeout = new Runnable() {
                // Posted on the Handler created in createFieldView; the progress bar is shown
                // through a cast of the constructor context, so that context must be a
                // SubmitFormActivity.
                public void run() {
                    isTyping = false;
                    ((SubmitFormActivity) context).showHideProgressBar(true);
                    TwigmeAPI.fetch(getContext(), url, method, jsonData.toString(), true, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult result) {
                            try {
                                List<SearchSuggestionModel> searchSuggestionModelList = new ArrayList<>();
                                // Expects data.elements in the response, and each element must
                                // carry title, subtitle, imgurl and select, or getString throws
                                // and the catch keeps the old adapter; the progress bar is still
                                // hidden because that call sits after the catch. An empty array
                                // shows a no-results toast and installs an empty adapter.
                                JSONObject object = new JSONObject(result.getResponseText());
                                JSONObject jsonObjectData = object.getJSONObject("data");
                                JSONArray elementsJsonArray = jsonObjectData.getJSONArray("elements");
                                if (elementsJsonArray.length() == 0) {
                                    Utils.showToast(context, context.getResources().getString(R.string.noResultFound));
                                } else {
                                    for (int i = 0; i < elementsJsonArray.length(); i++) {
                                        JSONObject elementObj = elementsJsonArray.getJSONObject(i);
                                        String title = elementObj.getString("title");
                                        String subtitle = elementObj.getString("subtitle");
                                        String imgurl = elementObj.getString("imgurl");
                                        String select = elementObj.getString("select");
                                        searchSuggestionModelList.add(new SearchSuggestionModel(title, subtitle, imgurl, select));
                                    }
                                }
                                if (autoCompleteTextViewMapping.containsKey(autoCompleteEditText.getId()))
                                    autoCompleteTextViewMapping.remove(autoCompleteEditText.getId());
                                // The whole response, not just the elements array, is stored for
                                // the field's id, replacing the previous entry.
                                autoCompleteTextViewMapping.put(autoCompleteEditText.getId(), object);

                                AutoCompleteTextViewAdapter autoCompleteTextViewAdapter = new AutoCompleteTextViewAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, searchSuggestionModelList);
                                autoCompleteEditText.setAdapter(autoCompleteTextViewAdapter);
                                // Opens the dropdown explicitly unless it is already showing, so
                                // new results appear without another keystroke.
                                if (!autoCompleteEditText.isPopupShowing())
                                    autoCompleteEditText.showDropDown();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ((SubmitFormActivity) context).showHideProgressBar(false);
                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult result) {
                            ((SubmitFormActivity) context).showHideProgressBar(false);
                            Utils.showToast(getContext(), "" + result.getFailureMessage());
                            // On failure the model follows the same rule as typing: the raw text
                            // when free input is allowed, otherwise null.
                            if (allowUserInput)
                                getModel().setValue(getName(), autoCompleteEditText.getText().toString());
                            else
                                getModel().setValue(getName(), null);
                        }
                    });
                }
            };

            autoCompleteEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The model gets the suggestion's select value, not the title shown in the
                    // box, and any pending search is cancelled so the filled-in text does not
                    // start a new request.
                    SearchSuggestionModel searchSuggestionModel = (SearchSuggestionModel) autoCompleteEditText.getAdapter().getItem(position);
                    getModel().setValue(getName(), searchSuggestionModel.getSelect());
                    title = searchSuggestionModel.getTitle();
                    subtitle = searchSuggestionModel.getSubtitle();
                    imgUrl = searchSuggestionModel.getImgurl();
                    select = searchSuggestionModel.getSelect();
                    handler.removeCallbacks(typingTimeout);
                }
            });

            autoCompleteEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Skips the text replacement made when a suggestion is picked, so choosing an
                    // item does not schedule another search.
                    if (autoCompleteEditText.isPerformingCompletion()) {
                        return;
                    }
                    String text = s.toString();
                    // Cancelling first makes this a debounce: typing "ab" then "abc" within a
                    // second sends one request with searchQuery "abc".
                    handler.removeCallbacks(typingTimeout);
                    // Trimmed text of two or more characters schedules a search; shorter text
                    // cancels it and resets the model value by the allowUserInput rule.
                    if (text.trim().length() > 1) {
                        try {
                            jsonData.put("searchQuery", text);
                            handler.postDelayed(typingTimeout, (long) 1000);
                            if (isTyping == false)
                                isTyping = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        isTyping = false;
                        if (allowUserInput)
                            getModel().setValue(getName(), autoCompleteEditText.getText().toString());
                        else
                            getModel().setValue(getName(), null);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit, so typing discards a previously chosen select value
                    // until another item is clicked; clearing the box also forgets the stored
                    // suggestion fields.
                    if (allowUserInput)
                        getModel().setValue(getName(), autoCompleteEditText.getText().toString());
                    else
                        getModel().setValue(getName(), null);
                    if (s.toString().length() == 0) {
                        title = subtitle = imgUrl = select = null;
                    }
                }
            });

        } catch (Exception ex) {
            Log.e("TwigMe", "JSON syntax error");
        }
        // IsEditable is read in a separate parse, so it still applies when the search settings
        // above are missing or malformed.
        if (metaData != null && metaData.trim().length() != 0)
        {
            try {
                JSONObject jsonObject = new JSONObject(metaData);
                if (jsonObject.has("IsEditable")) {
                    isEditable = jsonObject.getBoolean("IsEditable");
                    autoCompleteEditText.setEnabled(jsonObject.getBoolean("IsEditable"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return autoCompleteEditText;
    }

    public String getLinkedTo() {
        return linkedTo;
    }

    public String getLinkedColumnName() {
        return columnName;
    }

    public String getMetaData() {
        return metaData;
    }

    public boolean getUseThisToSendNotification() {
        return useThisToSendNotification;
    }

    /**
     * These getters return the last restored or clicked suggestion, or null after the box has been
     * cleared.
     */
    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getImgUrl() {
        return this.imgUrl;
    }

    public String getSelect() {
        return this.select;
    }

    public boolean getIsEditable() {
        return this.isEditable;
    }

    @Override
    public void refresh() {

    }
}
