package me.twig.form.controllers;

/**
 * A field of edit and delete buttons beside a form's elements. It carries no value, so
 * SubmitFormActivity leaves it out of the submitted form; no screen builds one yet.
 */
public abstract class EditDeleteButtonController extends LabeledFieldRightController {

    public EditDeleteButtonController(android.content.Context context, String name) {
        super(context, name, null, false);
    }
}
