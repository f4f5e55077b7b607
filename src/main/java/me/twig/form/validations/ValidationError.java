package me.twig.form.validations;

import android.content.res.Resources;

/**
 * A fault in the input of one field, named by the field's model name.
 */
public abstract class ValidationError {
    private final String fieldName;
    private final String fieldLabel;

    public ValidationError(String fieldName, String fieldLabel) {
        this.fieldName = fieldName;
        this.fieldLabel = fieldLabel;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public abstract String getMessage(Resources resources);
}
