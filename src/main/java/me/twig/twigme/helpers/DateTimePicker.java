package me.twig.twigme.helpers;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date-and-time field that is edited only through pickers. Its text is the value, in
 * VALUE_FORMAT ("yyyy-MM-dd HH:mm:ss", the form a widget's DEFAULT is given in). A click opens a
 * date picker and then a time picker, both starting at the value shown (now when it is empty or
 * not in that format); setting the time writes the new value back in the same format, with 00
 * seconds. Cancelling either picker keeps the old value.
 */
public class DateTimePicker extends EditText {

    public static final String VALUE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public DateTimePicker(Context context) {
        super(context);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        showDatePicker();
        return handled;
    }

    private SimpleDateFormat valueFormat() {
        SimpleDateFormat format = new SimpleDateFormat(VALUE_FORMAT, Locale.US);
        format.setLenient(false);
        return format;
    }

    private Calendar currentValue() {
        Calendar calendar = Calendar.getInstance();
        String text = getText().toString().trim();
        if (text.length() > 0) {
            try {
                calendar.setTime(valueFormat().parse(text));
            } catch (ParseException e) {
                // not a date-time of VALUE_FORMAT: the pickers start at now
            }
        }
        return calendar;
    }

    private void showDatePicker() {
        final Calendar value = currentValue();
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                value.set(year, month, dayOfMonth);
                showTimePicker(value);
            }
        }, value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker(final Calendar value) {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                value.set(Calendar.HOUR_OF_DAY, hourOfDay);
                value.set(Calendar.MINUTE, minute);
                value.set(Calendar.SECOND, 0);
                setText(valueFormat().format(value.getTime()));
            }
        }, value.get(Calendar.HOUR_OF_DAY), value.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
    }
}
