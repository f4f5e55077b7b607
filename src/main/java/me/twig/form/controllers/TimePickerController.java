package me.twig.form.controllers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A label and a time field that opens a time picker. The model holds the time as text in the
 * format given.
 */
public class TimePickerController extends PickerFieldController {

    public TimePickerController(Context context, String name, String labelText, boolean required,
                                SimpleDateFormat displayFormat, String existingValue, String metaData) {
        super(context, name, labelText, required, displayFormat, existingValue, metaData);
    }

    @Override
    protected void showPicker(final Calendar calendar) {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                setPicked(calendar);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
    }
}
