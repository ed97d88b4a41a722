package me.twig.form.controllers;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.twig.form.FormController;
import me.twig.twigme.R;

import org.json.JSONObject;

/**
 * Labeled form field that holds a date as text in displayFormat and edits it only through a
 * DatePickerDialog.
 */
public class DatePickerController extends LabeledFieldController {

    private final SimpleDateFormat displayFormat;
    private final int datePickerId;
    private final TimeZone timeZone;

    // The existing value of the DatePickerController
    private String existingValue;

    // Metadata for the Date Picker
    private String metaData;

    private DatePickerDialog datePickerDialog = null;

    public DatePickerController(
            Context context,
            String name,
            String label,
            boolean required,
            SimpleDateFormat displayFormat,
            String existingValue,
            String metaData) {
        super(context, name, label, required, metaData);

        datePickerId = FormController.generateViewId();
        this.displayFormat = displayFormat;

        // Set the time zone for date and time formatting
        timeZone = displayFormat.getTimeZone();

        // Set the existing value
        this.existingValue = existingValue;

        // Set the Meta Data
        this.metaData = metaData;
    }

    @Override
    protected View createFieldView() {
        float sf = getContext().getResources().getDisplayMetrics().density;
        // Row and icon are 50dp square; for example, density 2.0 gives 100px.
        int sizePx = (int) (50 * sf);

        // The horizontal layout that wraps the text field and icon
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, sizePx));
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // The EditText field
        final EditText editText = new EditText(getContext());
        LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.weight = 1;
        editTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        editText.setLayoutParams(editTextLayoutParams);

        int styleResId = R.drawable.form_edit_text_box;
        editText.setBackground(ContextCompat.getDrawable(getContext(), styleResId));

        editText.setId(datePickerId);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_DATETIME);
        // With no key listener, typing cannot change the text, so the model value only ever comes
        // from the picker or existingValue.
        editText.setKeyListener(null);

        // if the field has an already existing value
        if (existingValue != null && !existingValue.equals("null")) {
            editText.setText(existingValue);
            getModel().setValue(getName(), existingValue);
        }

        // Show the date picker when the user tries to edit the EditText
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog(getContext(), editText);
            }
        });

        // Show the date picker when the EditText gains focus
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) showDatePickerDialog(getContext(), editText);
            }
        });

        // The date picker icon
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(sizePx, sizePx);
        imageViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(imageViewLayoutParams);
        // The icon is looked up by name in the app package at runtime rather than through R.
        imageView.setImageResource(getContext().getResources().getIdentifier(
                "ic_action_event", "mipmap", getContext().getPackageName()));
        imageView.setPadding((int)(5 * sf), 0, 0, 0);

        // Show the date picker when the user taps on the date picker icon
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog(getContext(), editText);
            }
        });

        // Add the text field and icon to the horizontal layout
        layout.addView(editText);
        layout.addView(imageView);

        // Missing or blank metadata leaves the field enabled. Bad JSON or a non-boolean IsEditable
        // is logged, and the field also stays enabled.
        if(metaData != null && metaData.trim().length() != 0) {
            // Apply the editable flag from the metadata
            try {
                JSONObject jsonMetaData = new JSONObject(metaData);

                if(jsonMetaData.has("IsEditable")) {
                    editText.setEnabled(jsonMetaData.getBoolean("IsEditable"));
                    imageView.setEnabled(jsonMetaData.getBoolean("IsEditable"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return layout;
    }

    @Override
    public void refresh() {
    }

    private void showDatePickerDialog(Context context, final EditText editText) {
        // The text tap, the focus gain and the icon tap all open the dialog. A tap can both focus
        // and click the field, so this guard keeps a second dialog from stacking on an open one.
        if(datePickerDialog != null) {
            return;
        }

        // Use the default locale to instantiate the Calendar
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        // Set the time zone for date formatting here
        calendar.setTimeZone(timeZone);

        // Initialize the calendar with the existing value or the current date
        if(existingValue != null && !existingValue.equals("null")) {
            // initialize the calendar with existing value
            try {
                // The dialog opens on existingValue parsed with displayFormat. If the text doesn't
                // match that format, it opens on today instead.
                calendar.setTime(displayFormat.parse(existingValue));
            } catch (ParseException e) {
                e.printStackTrace();
                calendar.setTime(new Date());
            }
        } else {
            // initialize the calendar with the current date
            calendar.setTime(new Date());
        }

        // Show the date picker dialog
        datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Use the default locale to instantiate the Calendar
                Calendar calendar = Calendar.getInstance(Locale.getDefault());

                // Set the time zone for date formatting here
                calendar.setTimeZone(timeZone);

                // Set the date chosen by the user
                calendar.set(year, month, day);

                // Format the date/time according to the passed in string format
                getModel().setValue(getName(), displayFormat.format(calendar.getTime()));

                // Populate the text field using the formatted date/time
                editText.setText(displayFormat.format(calendar.getTime()));

                // Keep the chosen date so the picker reopens on it
                existingValue = displayFormat.format(calendar.getTime());
            }
        }, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clearing the reference is what lets the next tap open the picker again. Without
                // it, the field could be picked only once.
                datePickerDialog = null;
            }
        });

        datePickerDialog.show();
    }

    private EditText getEditText() {
        return  (EditText) getView().findViewById(datePickerId);
    }

    public String getMetaData() {
        return metaData;
    }
}
