package me.twig.form.controllers;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A label and a date field that opens a date picker. The model holds the date as text in the
 * format given.
 */
public class DatePickerController extends PickerFieldController {

    public DatePickerController(Context context, String name, String labelText, boolean required,
                                SimpleDateFormat displayFormat, String existingValue, String metaData) {
        super(context, name, labelText, required, displayFormat, existingValue, metaData);
    }

    @Override
    protected void showPicker(final Calendar calendar) {
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
                setPicked(calendar);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
