/*
 * Contract for clearing earlier validation errors and presenting a new list of them.
 */
package me.twig.form.validations;

import java.util.List;

public interface ValidationErrorDisplay {

    public void resetErrors();

    public void showErrors(List<ValidationError> errors);

}
