package me.twig.form.controllers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.twig.form.FormModel;

import org.json.JSONObject;

/**
 * Base of a form field: a label above the field view that the subclass builds. The field keeps its
 * value in the model under its name; the view is built on the first getView call.
 */
public abstract class LabeledFieldController {

    private final Context context;
    private final String name;
    private final String label;
    private final boolean required;
    private final String metaData;
    private final FormModel model = new FormModel();
    private View view;

    public LabeledFieldController(Context context, String name, String label, boolean required,
                                  String metaData) {
        this.context = context;
        this.name = name;
        this.label = label;
        this.required = required;
        this.metaData = metaData;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public FormModel getModel() {
        return model;
    }

    public boolean isViewCreated() {
        return view != null;
    }

    /**
     * Builds the view once. It is stored before refresh runs, so refresh may look up its views
     * through getView.
     */
    public View getView() {
        if (view == null) {
            view = createView();
            // "HideElement" in the metadata keeps the field in the form but out of sight.
            if (isHidden()) {
                view.setVisibility(View.GONE);
            }
            refresh();
        }
        return view;
    }

    /**
     * The field view, without its label.
     */
    protected abstract View createFieldView();

    /**
     * Shows the model's current value in the field view.
     */
    public abstract void refresh();

    /**
     * The label above the field view. A blank label is left out.
     */
    protected View createView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView labelView = createLabelView();
        if (labelView != null) {
            layout.addView(labelView);
        }
        layout.addView(createFieldView());
        return layout;
    }

    /**
     * Returns null for a blank label. A required field's label ends in " *".
     */
    protected TextView createLabelView() {
        if (label == null || label.trim().length() == 0 || label.equals("null")) {
            return null;
        }
        TextView labelView = new TextView(context);
        labelView.setText(required ? label + " *" : label);
        labelView.setTypeface(null, Typeface.BOLD);
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        labelView.setPadding(0, padding, 0, padding);
        return labelView;
    }

    private boolean isHidden() {
        if (metaData == null || metaData.trim().length() == 0) {
            return false;
        }
        try {
            return new JSONObject(metaData).optBoolean("HideElement", false);
        } catch (Exception e) {
            // Text that is not a JSON object (such as "null") hides nothing.
            return false;
        }
    }
}
