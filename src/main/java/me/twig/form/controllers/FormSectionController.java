/*
 * Represents a section as an element itself, whose view is only its bold title. It keeps the child
 * elements that the form lays out after that title and searches by name. The form's model reaches
 * the children whether they are added before or after the section joins the form. The section
 * holds no value of its own, and has no error display or refresh.
 */
package me.twig.form.controllers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.twig.form.FormElementController;
import me.twig.form.FormValueModel;

/**
 * A titled group of elements. Its own view is the title; the elements' views follow it.
 */
public class FormSectionController extends FormElementController {
    private final List<FormElementController> elements = new ArrayList<>();

    public FormSectionController(Context context, String name, String title) {
        super(context, name, title, false, null);
    }

    public FormSectionController(Context context, String title) {
        this(context, title, title);
    }

    public void addElement(FormElementController element) {
        elements.add(element);
        // Before the section joins a form this model is still null; the setModel override below
        // fills it in for elements added earlier.
        element.setModel(getModel());
    }

    public List<FormElementController> getElements() {
        return elements;
    }

    public FormElementController getElement(String name) {
        for (FormElementController element : elements) {
            // The first match wins, so a later element with the same name is never found by name.
            if (element.getName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    @Override
    public void setModel(FormValueModel model) {
        super.setModel(model);
        for (FormElementController element : elements) {
            element.setModel(model);
        }
    }

    @Override
    protected View createView() {
        TextView titleView = new TextView(getContext());
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // 8dp turned into pixels by screen density, e.g. 16 px at density 2.0.
        int padding = (int) (8 * scale);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setText(getLabel());
        return titleView;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setError(String message) {
    }
}
