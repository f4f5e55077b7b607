/*
 * Shows validation errors on the form fields themselves: resetErrors clears the error on every
 * element of every section, and showErrors looks each error up by field name and sets its resolved
 * message on that element.
 */
package me.twig.form.validations;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

import me.twig.form.FormController;
import me.twig.form.FormElementController;
import me.twig.form.controllers.FormSectionController;

public class PerFieldValidationErrorDisplay implements ValidationErrorDisplay {

    private final Context context;

    private final FormController controller;

    public PerFieldValidationErrorDisplay(Context context, FormController controller) {
        this.context = context;
        this.controller = controller;
    }

    @Override
    public void resetErrors() {
        for (FormSectionController sc : controller.getSections()) {
            for (FormElementController ec: sc.getElements()) {
                ec.setError(null);
            }
        }
    }

    @Override
    public void showErrors(List<ValidationError> errors) {
        Resources resources = context.getResources();
        for (ValidationError error : errors) {
            // Several errors for the same field overwrite each other, leaving the last message
            // shown.
            FormElementController ec = controller.getElement(error.getFieldName());
            ec.setError(error.getMessage(resources));
        }
    }
}
