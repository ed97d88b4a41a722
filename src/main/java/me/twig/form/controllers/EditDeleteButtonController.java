/*
 * Builds a horizontal row holding two drawable-backed buttons, one for edit and one for delete,
 * each with a view id generated in the constructor so the getters can find it again in the field
 * view. createFieldView must run before getEditButton, getDeleteButton, hideElement or
 * showElement, since they all read the view it builds. refresh copies the model value for this
 * field's name into the edit button's text; the delete button's text is not set by this class.
 */
package me.twig.form.controllers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import me.twig.form.FormController;
import me.twig.twigme.R;

public class EditDeleteButtonController extends LabeledFieldRightController {
    /**
     * Assigned once per instance; getEditButton looks it up with findViewById on the field view.
     */
    private final int editButtonId;
    /**
     * Drawable resource id used as the edit button's background.
     */
    private int editResId;

    private final int deleteButtonId;
    private int deleteResId;

    /**
     * Holds the layout built by createFieldView; it is null until then, so hideElement and
     * showElement need that call first.
     */
    private View view;

    public EditDeleteButtonController(
            Context context, String name, String label, boolean required,
            int editResId, int deleteResId) {
        super(context, name, label, required);

        editButtonId = FormController.generateViewId();
        this.editResId = editResId;

        deleteButtonId = FormController.generateViewId();
        this.deleteResId = deleteResId;
    }

    public Button getEditButton() {
        return (Button) getView().findViewById(editButtonId);
    }

    public Button getDeleteButton() {
        return (Button) getView().findViewById(deleteButtonId);
    }

    @Override
    protected View createFieldView() {
        // The horizontal layout that wraps the edit and delete buttons
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // The button style
        int editDrawable = editResId;

        // The edit button
        Button editButton = new Button(getContext());
        editButton.setId(editButtonId);

        // Set the button colors
        editButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        editButton.setTextColor(ContextCompat.getColor(getContext(), R.color.ColorPrimaryText));

        // Set the button background
        editButton.setBackgroundResource(editDrawable);

        // Zeroing both the text-view minimums and the view minimums lets the button shrink to its
        // drawable instead of the default button size.
        editButton.setMinHeight(0);
        editButton.setMinWidth(0);
        editButton.setMinimumHeight(0);
        editButton.setMinimumWidth(0);

        final double sf = getContext().getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams linearParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        // 8 dp converted to pixels, e.g. density 2.0 gives 16 px on every side.
        int i8dp_all = (int) (sf * 8.0); // margin

        linearParams.setMargins(i8dp_all, i8dp_all, i8dp_all, i8dp_all);
        // The left padding is 5 raw pixels and is not scaled by density.
        editButton.setPadding(5, 0, 0, 0);
        editButton.setLayoutParams(linearParams);

        editButton.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(editButton);

        // The delete button style
        int deleteResId = this.deleteResId;

        // The delete button
        Button deleteButton = new Button(getContext());
        deleteButton.setId(deleteButtonId);

        // Set the button colors
        deleteButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        deleteButton.setTextColor(ContextCompat.getColor(getContext(), R.color.ColorPrimaryText));

        // Set the button background
        deleteButton.setBackgroundResource(deleteResId);

        deleteButton.setMinHeight(0);
        deleteButton.setMinWidth(0);
        deleteButton.setMinimumHeight(0);
        deleteButton.setMinimumWidth(0);

        deleteButton.setPadding(5, 0, 0, 0);
        // Reuses the edit button's LayoutParams object, so both buttons get the same 8 dp margins
        // and a change to one affects both.
        deleteButton.setLayoutParams(linearParams);

        deleteButton.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(deleteButton);

        this.view = layout;
        return this.view;

    }

    /**
     * Sets the text only when it differs from what is shown, so an unchanged value leaves the
     * button alone; a null model value shows an empty string.
     */
    private void refresh(Button button) {
        Object value = getModel().getValue(getName());
        String text = "";

        if (value != null) {
            text = value.toString();
        }

        if (!text.equals(button.getText().toString())) {
            button.setText(text);
        }
    }

    @Override
    public void refresh() {
        // Only the edit button is kept in step with the model.
        refresh(getEditButton());
    }

    public void hideElement() {
        this.view.setVisibility(View.GONE);
    }

    public void showElement() {
        this.view.setVisibility(View.VISIBLE);
    }
}
