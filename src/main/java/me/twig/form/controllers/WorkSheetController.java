/*
 * Shows a form field as a button whose background is a drawable resource given by the caller and
 * whose text mirrors the model value under the field's name. createFieldView builds the button
 * once and keeps it, and refresh, hideElement and showElement all act on that button. jsonData is
 * stored as given and logged during construction.
 */
package me.twig.form.controllers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import me.twig.form.FormController;
import me.twig.twigme.R;
import me.twig.twigme.logger.Log;

public class WorkSheetController extends LabeledFieldRightController {
    /**
     * Generated per instance so getButton can find this button by id inside the field's view.
     */
    private final int buttonId = FormController.generateViewId();
    public String jsonData;
    private View view;
    private int resId;

    public WorkSheetController(Context context, String name, String label, boolean isRequired, int resId, String jsonData) {
        super(context, name, label, isRequired);
        this.resId = resId;
        this.jsonData = jsonData;
        Log.e("TwigMe", "WorkSheet JSON:" + jsonData);
    }

    public Button getButton() {
        return (Button) getView().findViewById(buttonId);
    }


    @Override
    protected View createFieldView() {
        Button view = new Button(getContext());
        view.setId(buttonId);
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        view.setTextColor(ContextCompat.getColor(getContext(), R.color.ColorPrimaryText));
        // Replaces the transparent background set above with the resource passed in.
        view.setBackgroundResource(resId);
        view.setMinHeight(0);
        view.setMinWidth(0);
        view.setMinimumHeight(0);
        view.setMinimumWidth(0);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        double px = metrics.density;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 8 dp on each side, which is 24 px at density 3.0.
        int margin = (int) (8 * px);
        params.setMargins(margin, margin, margin, margin);
        // Raw pixels, not scaled by density.
        view.setPadding(5, 0, 0, 0);
        view.setLayoutParams(params);
        view.setGravity(Gravity.CENTER_VERTICAL);

        // Kept so hideElement and showElement can reach the button. Both need createFieldView to
        // have run first.
        this.view = view;
        return view;
    }

    private void refresh(Button inputView) {
        Object currentValue = getModel().getValue(getName());
        String value = (currentValue != null ? currentValue.toString() : "");
        String editString = inputView.getText().toString();
        // The text is only set when it differs from the model value, and a null value shows as
        // empty text.
        if (!value.equals(editString)) {
            inputView.setText(value);
        }
    }

    @Override
    public void refresh() {
        refresh(getButton());
    }


    public void hideElement() {
        view.setVisibility(View.GONE);
    }

    public void showElement() {
        view.setVisibility(View.VISIBLE);
    }

}
