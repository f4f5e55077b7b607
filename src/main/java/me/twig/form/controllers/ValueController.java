/*
 * Shows a form field's model value as read-only text in a view inflated from a layout. The value
 * is rendered with toString, or as empty text when null, once when the view is created and again
 * on each refresh.
 */
package me.twig.form.controllers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import me.twig.twigme.R;

public class ValueController extends LabeledFieldController {
    public ValueController(Context context, String name, String label) {
        super(context, name, label, false);
    }

    @Override
    protected View createFieldView() {
        TextView view = (TextView) View.inflate(getContext(), R.layout.value_field, null);
        refresh(view);
        return view;
    }

    private TextView getTextView() {
        return (TextView) getView().findViewById(R.id.value_text);
    }

    private void refresh(TextView inputView) {
        Object currentValue = getModel().getValue(getName());
        String newValue = (currentValue != null ? currentValue.toString() : "");

        inputView.setText(newValue);
    }

    @Override
    public void refresh() {
        refresh(getTextView());
    }

}
