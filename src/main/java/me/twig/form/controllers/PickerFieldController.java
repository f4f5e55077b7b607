package me.twig.form.controllers;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.twig.form.FormController;

/**
 * A label and a field that opens a picker (date or time). The model holds the value as text in
 * the format given.
 */
public abstract class PickerFieldController extends LabeledFieldController {
    private final int editTextId = FormController.generateViewId();
    private final SimpleDateFormat displayFormat;
    private final String existingValue;

    public PickerFieldController(Context context, String name, String labelText, boolean required,
                                 SimpleDateFormat displayFormat, String existingValue, String metaData) {
        super(context, name, labelText, required, metaData);
        this.displayFormat = displayFormat;
        this.existingValue = existingValue;
    }

    public EditText getEditText() {
        return (EditText) getView().findViewById(editTextId);
    }

    /** Shows the picker on the calendar's value; a chosen value goes to setPicked. */
    protected abstract void showPicker(Calendar calendar);

    /** Stores the value the picker set on the calendar. */
    protected void setPicked(Calendar calendar) {
        getModel().setValue(getName(), displayFormat.format(calendar.getTime()));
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
                // The picker opens on the value shown, or on now when the field is empty.
                Calendar calendar = Calendar.getInstance();
                Object value = getModel().getValue(getName());
                if (value != null) {
                    try {
                        calendar.setTime(displayFormat.parse(value.toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                showPicker(calendar);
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
