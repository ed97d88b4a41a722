/*
 * Shows a form model value as the text of a button drawn with a caller-supplied background
 * resource. createFieldView builds the button and keeps it in view, which hideElement and
 * showElement toggle, so those two need the view to exist first; refresh copies the model value
 * into the button text.
 */
package me.twig.form.controllers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import me.twig.form.FormController;
import me.twig.twigme.R;

public class ButtonController extends LabeledFieldRightController {
    private final int buttonId = FormController.generateViewId();
    private int resId;
    private View view;
    public ButtonController(Context context, String content, String information, boolean required,int resId) {
        super(context, content, information, required);
        this.resId=resId;
    }

    public Button getButton() {
        return (Button)getView().findViewById(buttonId);
    }
    @Override protected View createFieldView() {
        Button button = new Button(getContext());
        button.setId(buttonId);
        // setBackgroundResource below replaces this transparent colour with the given drawable.
        button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.ColorPrimaryText));
        button.setBackgroundResource(resId);
        // Zeroing both the Button and the View minimum sizes lets the button shrink to its text
        // and drawable instead of the theme's default size.
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setMinimumHeight(0);
        button.setMinimumWidth(0);
        double density = getContext().getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins scale with density, e.g. 16 pixels at density 2.0, while the 5-pixel left
        // padding is not scaled.
        layoutParams.setMargins((int)(8*density),(int)(8*density),(int)(8*density),(int)(8*density));
        button.setPadding(5,0,0,0);
        button.setLayoutParams(layoutParams);
        button.setGravity(Gravity.CENTER_VERTICAL);
        view=button;
        return button;
    }

    private void refresh(Button button) {
        // A null model value shows as empty text, and the text is only set when it differs from
        // what is already shown.
        Object value = getModel().getValue(getName());
        String text = value != null ? value.toString() : "";
        if (!text.equals(button.getText().toString())) {
            button.setText(text);
        }
    }

    @Override public void refresh() {
        refresh(getButton());
    }

    public void hideElement() {
        view.setVisibility(View.GONE);
    }

    public void showElement() {
        view.setVisibility(View.VISIBLE);
    }
}
