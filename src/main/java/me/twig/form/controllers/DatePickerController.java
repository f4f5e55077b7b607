package me.twig.form.controllers;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.twig.form.FormController;

/**
 * A label and a date field that opens a date picker. The model holds the date as text in the
 * format given.
 */
public class DatePickerController extends LabeledFieldController {
    private final int editTextId = FormController.generateViewId();
    private final SimpleDateFormat displayFormat;
    private final String existingValue;

    public DatePickerController(Context context, String name, String labelText, boolean required,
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
                // The picker opens on the date shown, or on today when the field is empty.
                final Calendar calendar = Calendar.getInstance();
                Object value = getModel().getValue(getName());
                if (value != null) {
                    try {
                        calendar.setTime(displayFormat.parse(value.toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                        getModel().setValue(getName(), displayFormat.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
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
