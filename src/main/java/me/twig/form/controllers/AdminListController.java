/*
 * Renders a labelled dropdown field whose choices are a placeholder entry followed by the given
 * item strings, and keeps the form model in step with the chosen text. createFieldView builds the
 * bordered container and spinner, wires the selection listener, then applies the initial selection
 * and the IsEditable flag from the metadata JSON. The getters hand back the constructor values,
 * while getSpinner and hasValidValue read the spinner and so need createFieldView to have run
 * first.
 */
package me.twig.form.controllers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import me.twig.form.FormController;
import me.twig.twigme.R;

import org.json.JSONObject;

public class AdminListController extends LabeledFieldController {

    private final int spinnerId = FormController.generateViewId();
    private final String prompt;
    /**
     * Display strings shown after the placeholder; spinner position n maps to items[n-1] because
     * the placeholder sits at position 0.
     */
    public List<String> items;
    /**
     * Only handed back by getOptions; the spinner entries and the model value are built from
     * items, not from this list.
     */
    private List<?> values;
    private String defaultOption;
    private Spinner spinnerView;
    private String linkedTo;
    private boolean useThisToSendNotification;
    private String columnName;
    private String metaData;
    private String existingValue;
    private boolean isEditable = true;

    public AdminListController(Context context,
                               String text,
                               String caption,
                               boolean required,
                               String prompt,
                               List<String> items,
                               List<?> values,
                               String defaultOption,
                               String linkedTo,
                               String columnName,
                               boolean useThisToSendNotification,
                               String existingValue,
                               String metaData) {

        super(context, text, caption, required,metaData);

        this.prompt = prompt;
        this.items = items;
        this.values = values;
        this.defaultOption = defaultOption;
        this.linkedTo = linkedTo;
        this.useThisToSendNotification = useThisToSendNotification;
        this.columnName = columnName;
        this.existingValue = existingValue;
        this.metaData = metaData;
    }

    /**
     * Looks the spinner up by its generated id inside the field's root view, so it only works once
     * that view exists.
     */
    public Spinner getSpinner() {
        return (Spinner)getView().findViewById(spinnerId);
    }
    @Override protected View createFieldView() {

        // Margins and padding are given in dp and converted with the screen density, e.g. on a
        // density of 2.0 the 8dp padding becomes 16 pixels.
        final float density = getContext().getResources().getDisplayMetrics().density;
        LinearLayout adminListLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams listParamds = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adminListLayout.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.form_linear_layout_border_shadow));

        listParamds.setMargins((int)(2*density),0,(int)(2*density),0);
        adminListLayout.setPadding((int)(8*density),(int)(8*density),(int)(8*density),(int)(8*density));

        adminListLayout.setLayoutParams(listParamds);
        adminListLayout.setOrientation(LinearLayout.VERTICAL);

        spinnerView = new Spinner(getContext());
        spinnerView.setId(spinnerId);
        spinnerView.setPrompt(prompt);

        // Copies items behind the localized placeholder so the caller's list is left unchanged;
        // with items [A, B] the adapter holds [placeholder, A, B].
        List<String> items_temp=new ArrayList<>();
        items_temp.add(getContext().getString(R.string.select));
        for (String item:items){
            items_temp.add(item);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this.getContext(),
                R.layout.form_list_rows_dropdown, R.id.multiline_spinner_text_view,
                items_temp
        );

        spinnerView.setAdapter(adapter);

        // The model stores the shown text of the selection, not its index, and picking the
        // placeholder stores the placeholder text itself.
        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = parent.getItemAtPosition(position).toString();
                getModel().setValue(getName(), selectedItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // An existing value wins over the default, and both treat the literal string "null" as
        // absent; the position comes from adapter.getPosition, which matches the exact string.
        if (existingValue != null && !existingValue.equals("null")) {
            int position = adapter.getPosition(existingValue);
            spinnerView.setSelection(position);
        }
        else if(defaultOption!=null && !defaultOption.equalsIgnoreCase("null")){
            int position = adapter.getPosition(defaultOption);
            spinnerView.setSelection(position);
        }

        // IsEditable both records the flag for getIsEditable and enables or disables the spinner;
        // malformed JSON is printed and the spinner keeps its enabled state.
        if (metaData != null && metaData.trim().length() != 0) {
            try {
                JSONObject jsonObject = new JSONObject(metaData);
                if (jsonObject.has("IsEditable")) {
                    isEditable = jsonObject.getBoolean("IsEditable");
                    spinnerView.setEnabled(jsonObject.getBoolean("IsEditable"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        adminListLayout.addView(spinnerView);
        return adminListLayout;
    }

    public String getDefaultValue(){
        return defaultOption;
    }
    public List<?> getOptions(){
        return values;
    }

    public String getLinkedTo(){
        return linkedTo;
    }

    public String getLinkedColumnName(){
        return columnName;}

    public boolean getUseThisToSendNotification(){
        return useThisToSendNotification;
    }

    public String getMetaData() {return metaData;}

    /**
     * Returns false while the placeholder is selected, compared case-insensitively with the
     * localized string. The adapter always holds the placeholder, so the loop runs at least once
     * and each pass makes the same check.
     */
    public boolean hasValidValue()
    {
       for (int i=0;i<spinnerView.getAdapter().getCount();i++)
       {
            if(spinnerView.getSelectedItem().toString().equalsIgnoreCase(getContext().getString(R.string.select)))
            {
                return false;
            }
       }
       return true;
    }

    public boolean getIsEditable() {
        return isEditable;
    }

    @Override public void refresh() {

    }
}
