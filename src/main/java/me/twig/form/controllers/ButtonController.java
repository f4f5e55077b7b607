package me.twig.form.controllers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import me.twig.form.FormController;
import me.twig.twigme.R;

/**
 * Controller that renders a button in a field.
 */
public class ButtonController extends LabeledFieldRightController {
    private final int buttonId = FormController.generateViewId();
    private int resId;
    private View view;

    /**
     * Creates a ButtonController using the specific button resource.
     * @param context The context.
     * @param name The unique name of the data model.
     * @param labelText The text on the label.
     * @param required If true, the {@link me.twig.form.FieldModel} using this
     *                 controller will be associated with a {@link me.twig.form.FieldValidator}
     *                 which will verify that this field contains some data.
     * @param resId The id of the drawable resource used as the {@link Button} background.
     */
    @SuppressWarnings("unused")
    public ButtonController(Context context, String name, String labelText, boolean required, int resId) {
        super(context, name, labelText, required);
        this.resId = resId;
    }

    /**
     * Gets the {@link Button} that is managed by this ButtonController.
     * @return The Button.
     */
    public Button getButton() {
        return (Button) getView().findViewById(buttonId);
    }

    /**
     * Creates the button view.
     * @return The button view.
     */
    @Override protected View createFieldView() {
        // Minimum sizes are zeroed on both the Button and View setters so the background drawable
        // alone decides the size.
        final Button button = new Button(getContext());
        button.setId(buttonId);
        // This colour is overwritten by setBackgroundResource below; the resource background wins.
        button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.ColorPrimaryText));
        button.setBackgroundResource(this.resId);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setMinimumHeight(0);
        button.setMinimumWidth(0);
        final double scale = getContext().getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 8 dp converted to pixels; on a density 2.0 screen this gives 16 px on each side.
        int shiftLeftAndDown = (int)(8 * scale);
        llp.setMargins(shiftLeftAndDown, shiftLeftAndDown, shiftLeftAndDown, shiftLeftAndDown);
        // The 5 is raw pixels, not scaled by density like the margins.
        button.setPadding(5,0,0,0);
        button.setLayoutParams(llp);
        button.setGravity(Gravity.CENTER_VERTICAL);
        view = button;
        return button;
    }

    /**
     * Refreshes the button text.
     * @param button The button that needs to be refreshed to keep
     *               it in sync with the model.
     */
    private void refresh(Button button) {
        // A null value shows as empty text; the text is set only when it differs, avoiding
        // needless updates.
        Object value = getModel().getValue(getName());
        String stringValue = (value != null) ? value.toString() : "";
        if(!stringValue.equals(button.getText().toString())) {
            button.setText(stringValue);
        }
    }

    /**
     * Refreshes the button.
     */
    @Override
    public void refresh() {
        refresh(getButton());
    }

    /**
     * view is set only by createFieldView; calling this or showElement earlier throws a
     * NullPointerException.
     */
    public void hideElement() {
        view.setVisibility(View.GONE);
    }

    public void showElement() {
        view.setVisibility(View.VISIBLE);
    }
}
