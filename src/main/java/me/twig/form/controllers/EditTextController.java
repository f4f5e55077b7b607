/*
 * Shows a single-line text field whose model value is the text as a String. createFieldView seeds
 * the field and the model from existingValue, and takes input type and enabled state from the
 * metaData JSON. It then copies every edit into the model through a text watcher. refresh copies a
 * model value back into the field. The field gets its own generated id so getEditText can find it
 * inside the labeled layout.
 */
package me.twig.form.controllers;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import me.twig.form.FormController;

import org.json.JSONObject;

/**
 * A label and a text field; the model holds the text typed. metaData may set TextFieldType
 * (Email, Mobile, Number, Decimal) and IsEditable.
 */
public class EditTextController extends LabeledFieldController {
    /**
     * A distinct id from View.generateViewId for each controller, so lookups by id inside the
     * layout find this field.
     */
    private final int editTextId = FormController.generateViewId();
    private final String placeholder;
    private final String existingValue;

    public EditTextController(Context context, String name, String labelText, String placeholder,
                              boolean required, String existingValue, String metaData) {
        super(context, name, labelText, required, metaData);
        this.placeholder = placeholder;
        this.existingValue = existingValue;
    }

    public EditText getEditText() {
        // getView builds the whole labeled layout on first call, so this works before the view is
        // on screen.
        return (EditText) getView().findViewById(editTextId);
    }

    public String getPlaceholder() {
        return placeholder;
    }

    @Override
    protected View createFieldView() {
        final EditText editText = new EditText(getContext());
        editText.setId(editTextId);
        editText.setSingleLine(true);
        // The parser gives the text "null" for a JSON null; it counts as no hint and no value.
        if (placeholder != null && !placeholder.equals("null")) {
            editText.setHint(placeholder);
        }
        if (existingValue != null && !existingValue.equals("null")) {
            editText.setText(existingValue);
            // The watcher is not attached yet, so setText above does not reach the model; without
            // this write a prefilled field would count as empty for required checks until edited.
            getModel().setValue(getName(), existingValue);
        }

        // Blank or missing metaData skips parsing; malformed JSON is caught and printed, and the
        // field keeps default text input and stays enabled.
        if (getMetaData() != null && getMetaData().trim().length() != 0) {
            try {
                JSONObject jsonObject = new JSONObject(getMetaData());
                // optString gives an empty string for a missing key, so the checks below never
                // meet null, and an unknown type keeps the default input type.
                String type = jsonObject.optString("TextFieldType");
                if (type.equals("Email")) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if (type.equals("Mobile")) {
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                } else if (type.equals("Number")) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (type.equals("Decimal")) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                if (jsonObject.has("IsEditable")) {
                    // A value that is not a boolean throws into the catch below; the input type
                    // set above stays.
                    editText.setEnabled(jsonObject.getBoolean("IsEditable"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the full text, so a cleared field holds an empty string, not
                // null, and hasValue treats it as no value.
                getModel().setValue(getName(), s.toString());
            }
        });
        return editText;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        // A null model value shows as an empty field.
        String text = (value != null) ? value.toString() : "";
        EditText editText = getEditText();
        // Set only when it differs, so the text watcher's own write does not loop back.
        if (!text.equals(editText.getText().toString())) {
            editText.setText(text);
        }
    }
}
