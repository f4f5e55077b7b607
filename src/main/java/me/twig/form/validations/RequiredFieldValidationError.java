package me.twig.form.validations;

import android.content.res.Resources;

import me.twig.twigme.R;

/**
 * A required field left empty.
 */
public class RequiredFieldValidationError extends ValidationError {
    public RequiredFieldValidationError(String fieldName, String fieldLabel) {
        super(fieldName, fieldLabel);
    }

    @Override
    public String getMessage(Resources resources) {
        return resources.getString(R.string.required_field_error_msg, getFieldLabel());
    }
}
