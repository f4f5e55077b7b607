package me.twig.form;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.twig.form.controllers.FormSectionController;
import me.twig.form.validations.PerFieldValidationErrorDisplay;
import me.twig.form.validations.RequiredFieldValidationError;
import me.twig.form.validations.ValidationError;
import me.twig.form.validations.ValidationErrorDisplay;

/**
 * Holds the sections of a form and the model their elements write to, and checks the input:
 * a required element without a value is an error, shown next to its field.
 */
public class FormController {
    private final FormValueModel model;
    private final List<FormSectionController> sections = new ArrayList<>();
    private final ValidationErrorDisplay validationErrorDisplay;

    public FormController(Context context, FormValueModel model) {
        this.model = model;
        this.validationErrorDisplay = new PerFieldValidationErrorDisplay(context, this);
        // A value set from outside a field shows in that field once its view exists.
        model.setOnValueChangeListener(new FormValueModel.OnValueChangeListener() {
            @Override
            public void onValueChanged(String name) {
                FormElementController element = getElement(name);
                if (element != null && element.isViewCreated()) {
                    element.refresh();
                }
            }
        });
    }

    /**
     * A view id no other view of the app uses, for views built in code.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }

    public List<FormSectionController> getSections() {
        return sections;
    }

    public void addSection(FormSectionController section) {
        sections.add(section);
        section.setModel(model);
    }

    /**
     * The element of that name from any section, or null.
     */
    public FormElementController getElement(String name) {
        for (FormSectionController section : sections) {
            FormElementController element = section.getElement(name);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    private List<ValidationError> validateInput() {
        List<ValidationError> errors = new ArrayList<>();
        for (FormSectionController section : sections) {
            for (FormElementController element : section.getElements()) {
                if (element.isRequired() && !element.hasValue()) {
                    errors.add(new RequiredFieldValidationError(element.getName(), element.getLabel()));
                }
            }
        }
        return errors;
    }

    public boolean isValidInput() {
        return validateInput().isEmpty();
    }

    public void resetValidationErrors() {
        validationErrorDisplay.resetErrors();
    }

    public void showValidationErrors() {
        validationErrorDisplay.showErrors(validateInput());
    }
}
