/*
 * Renders one radio button per option label inside an inflated RadioGroup and writes the checked
 * button's label text into the model under the field name. An existing value, when present and not
 * the literal "null", checks the button whose label matches it; otherwise the default option does.
 * An "IsEditable" boolean in the JSON metadata enables or disables the buttons, and metadata that
 * fails to parse is logged and leaves them enabled. The values list is only returned by getOptions
 * and plays no part in building the buttons.
 */
package me.twig.form.controllers;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;

import org.json.JSONObject;

public class RadioButtonController extends LabeledFieldController {

    // The option labels shown as radio buttons
    private final List<String> items;
    // The option values
    private final List<?> values;

    private final String defaultOption;
    private String existingValue;

    private String metaData;

    /**
     * Base id; button i gets 101010 + i, so the third option has id 101012, and every instance
     * uses the same base.
     */
    private static final int RADIOBUTTON_ID = 101010;

    public RadioButtonController(Context context, String name, String label, boolean required,
                                 List<String> items, List<?> values, String defaultOption, String existingValue, String metaData) {
        super(context, name, label, required, metaData);
        this.items = items;
        this.values = values;
        this.defaultOption = defaultOption;
        this.existingValue = existingValue;
        this.metaData = metaData;
    }

    @Override
    protected View createFieldView() {
        // The layout's root must be a RadioGroup or this cast throws.
        RadioGroup radioGroup = (RadioGroup) View.inflate(getContext(), R.layout.form_radiobutton_container, null);

        // Copy the option labels into a local list
        List<String> items = new ArrayList<>();
        for (String item : this.items) {
            items.add(item);
        }

        int countOfRadioButton = items.size();

        boolean isEditable = true;
        if(metaData != null && metaData.trim().length() != 0) {
            // Read the editable flag from the metadata
            try {
                JSONObject jsonMetaData = new JSONObject(metaData);

                if (jsonMetaData.has("IsEditable")) {
                    isEditable = jsonMetaData.getBoolean("IsEditable");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Create a RadioButton for each option
        for (int i = 0; i < countOfRadioButton; i++) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(items.get(i));
            radioButton.setId(RADIOBUTTON_ID + i);

            // Stores the label text, a CharSequence, rather than an entry of values.
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        getModel().setValue(getName(), compoundButton.getText());
                    }
                }
            });

            // An existing value takes priority over the default: when it is set but matches no
            // label, nothing is checked, even if a default exists.
            if (existingValue != null && !existingValue.equals("null")) {
                if(items.get(i).equals(existingValue)) {
                    // setChecked fires the listener attached above, which already stores the
                    // label; the next line stores it again as the String.
                    radioButton.setChecked(true);
                    getModel().setValue(getName(), existingValue);
                }
            } else {
                if (defaultOption != null && items.get(i).equals(defaultOption)) {
                    radioButton.setChecked(true);
                    getModel().setValue(getName(), defaultOption);
                }
            }

            // The editable flag is applied to each button, not to the group.
            radioButton.setEnabled(isEditable);
            radioGroup.addView(radioButton);
        }

        return radioGroup;
    }

    public String getDefaultValue() {
        return this.defaultOption;
    }

    public List<?> getOptions() {
        return this.values;
    }

    public String getMetaData() {
        return metaData;
    }

    @Override
    public void refresh() {
    }
}
