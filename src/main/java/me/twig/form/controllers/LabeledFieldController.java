/*
 * Builds each labeled element's view as a vertical layout padded 8dp on every side. The layout
 * holds an optional label, the field the subclass builds, and a red error line that starts hidden.
 * Subclasses supply only createFieldView. setError makes sure the view exists, then sets the error
 * line's text and shows or hides it.
 */
package me.twig.form.controllers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.twig.form.FormElementController;

/**
 * An element shown as its label above its field, with room for an error message below.
 */
public abstract class LabeledFieldController extends FormElementController {
    private TextView errorView;

    public LabeledFieldController(Context context, String name, String label, boolean required) {
        this(context, name, label, required, null);
    }

    public LabeledFieldController(Context context, String name, String label, boolean required, String metaData) {
        super(context, name, label, required, metaData);
    }

    /**
     * Builds the field itself; called once, when the view is first asked for.
     */
    protected abstract View createFieldView();

    @Override
    protected View createView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // At density 1.5 this gives 12 px on each side.
        int padding = (int) (8 * scale);
        layout.setPadding(padding, padding, padding, padding);

        addLabelAndField(layout);

        errorView = new TextView(getContext());
        errorView.setTextColor(Color.RED);
        errorView.setVisibility(View.GONE);
        // Added last so a message appears under the field; GONE keeps it from taking space until
        // an error is set.
        layout.addView(errorView);
        return layout;
    }

    protected void addLabelAndField(LinearLayout layout) {
        // A null label adds no label row at all, as with EditDeleteButtonController.
        if (getLabel() != null) {
            layout.addView(createLabelView());
        }
        layout.addView(createFieldView());
    }

    protected TextView createLabelView() {
        TextView labelView = new TextView(getContext());
        labelView.setText(getLabel());
        return labelView;
    }

    @Override
    public void setError(String message) {
        // Called for its side effect: it builds the view if needed, which creates errorView, so an
        // error can be set on a field never shown.
        getView();
        errorView.setText(message);
        // Null hides the line; an empty string still shows it, with no text.
        errorView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }
}
