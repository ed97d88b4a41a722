package me.twig.form.controllers;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A form field on one line: the label takes the free width at the start and the field view sits
 * at the right end (also when there is no label).
 */
public abstract class LabeledFieldRightController extends LabeledFieldController {

    public LabeledFieldRightController(Context context, String name, String label,
                                       boolean required) {
        super(context, name, label, required, null);
    }

    @Override
    protected View createView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView labelView = createLabelView();
        if (labelView != null) {
            labelView.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layout.addView(labelView);
        }
        layout.addView(createFieldView());
        return layout;
    }
}
