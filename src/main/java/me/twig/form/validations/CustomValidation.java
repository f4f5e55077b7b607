package me.twig.form.validations;

import android.content.res.Resources;

/**
 * Error whose message is the label text itself rather than a resource string.
 */
public class CustomValidation extends ValidationError {
    public CustomValidation(String fieldName, String fieldLabel) {
        super(fieldName, fieldLabel);
    }
    @Override
    public String getMessage(Resources resources) {
        // the field label carries the custom validation message here
        return getFieldLabel();
    }
}
