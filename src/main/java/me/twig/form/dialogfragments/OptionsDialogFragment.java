package me.twig.form.dialogfragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import me.twig.twigme.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor of an element with a list of options (radio group, list): the options are typed one per
 * line, and the default option, if any, must be one of them.
 */
public abstract class OptionsDialogFragment extends ElementDialogFragment {
    EditText options, defaultOption;

    static Bundle arguments(int index, boolean isEdit, String id, String name, boolean isRequired,
                            ArrayList<String> options, String defaultOption, String metadata,
                            String attributes) {
        Bundle args = arguments(index, isEdit, id, name, isRequired, metadata, attributes);
        args.putStringArrayList("options", options);
        args.putString("defaultOption", defaultOption);
        return args;
    }

    /**
     * Reports the element with at least one option; defaultOption is null when none is set.
     */
    protected abstract void addElement(String label, boolean isRequired, JSONObject metaData,
                                       ArrayList<String> options, String defaultOption);

    @Override
    protected int getFieldsLayout() {
        return R.layout.form_element_options;
    }

    @Override
    protected void bindFields(View view, Bundle args, JSONObject metaData) {
        options = view.findViewById(R.id.options_text);
        defaultOption = view.findViewById(R.id.default_option_text);
        ArrayList<String> list = args.getStringArrayList("options");
        options.setText(list == null ? "" : TextUtils.join("\n", list));
        setText(defaultOption, args.getString("defaultOption"));
    }

    /**
     * Blank lines are dropped and each option is trimmed. No option, or a default that is not
     * among them, shows an error and keeps the dialog open.
     */
    @Override
    protected boolean addElement(String label, boolean isRequired, JSONObject metaData)
            throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (String line : options.getText().toString().split("\n")) {
            if (line.trim().length() != 0) {
                list.add(line.trim());
            }
        }
        if (list.isEmpty()) {
            options.setError(getString(R.string.optionsCanNotBeEmpty));
            return false;
        }
        String defaultText = textOrNull(defaultOption);
        if (defaultText != null && !list.contains(defaultText)) {
            defaultOption.setError(getString(R.string.defaultOptionNotInOptions));
            return false;
        }
        addElement(label, isRequired, metaData, list, defaultText);
        return true;
    }
}
