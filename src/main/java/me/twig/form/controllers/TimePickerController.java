package me.twig.form.controllers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.twig.form.FormController;

/**
 * A label and a time field that opens a time picker. The model holds the time as text in the
 * format given.
 */
public class TimePickerController extends LabeledFieldController {
    private final int editTextId = FormController.generateViewId();
    private final SimpleDateFormat displayFormat;
    private final String existingValue;

    public TimePickerController(Context context, String name, String labelText, boolean required,
                                SimpleDateFormat displayFormat, String existingValue, String metaData) {
        super(context, name, labelText, required, metaData);
        this.displayFormat = displayFormat;
        this.existingValue = existingValue;
    }

    public EditText getEditText() {
        return (EditText) getView().findViewById(editTextId);
    }

    @Override
    protected View createFieldView() {
        final EditText editText = new EditText(getContext());
        editText.setId(editTextId);
        editText.setFocusable(false);
        // A saved value that does not fit the format is left out.
        if (existingValue != null) {
            try {
                displayFormat.parse(existingValue);
                editText.setText(existingValue);
                getModel().setValue(getName(), existingValue);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the time shown, or on now when the field is empty.
                final Calendar calendar = Calendar.getInstance();
                Object value = getModel().getValue(getName());
                if (value != null) {
                    try {
                        calendar.setTime(displayFormat.parse(value.toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        getModel().setValue(getName(), displayFormat.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
            }
        });
        return editText;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        getEditText().setText(value != null ? value.toString() : "");
    }
}
