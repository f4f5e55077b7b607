package me.twig.form.controllers;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import me.twig.form.FormController;

/**
 * A label and a group of radio buttons, one per item. The model holds the value beside the item
 * chosen.
 */
public class RadioButtonController extends LabeledFieldController {
    private final int radioGroupId = FormController.generateViewId();
    private final ArrayList<String> items;
    private final ArrayList<String> values;
    private final String defaultValue;
    private final String existingValue;
    private final ArrayList<Integer> buttonIds = new ArrayList<>();

    public RadioButtonController(Context context, String name, String labelText, boolean required,
                                 ArrayList<String> items, ArrayList<String> values, String defaultValue,
                                 String existingValue, String metaData) {
        super(context, name, labelText, required, metaData);
        this.items = items;
        this.values = values;
        this.defaultValue = defaultValue;
        this.existingValue = existingValue;
    }

    public RadioGroup getRadioGroup() {
        return (RadioGroup) getView().findViewById(radioGroupId);
    }

    @Override
    protected View createFieldView() {
        RadioGroup radioGroup = new RadioGroup(getContext());
        radioGroup.setId(radioGroupId);
        for (String item : items) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setId(FormController.generateViewId());
            radioButton.setText(item);
            buttonIds.add(radioButton.getId());
            radioGroup.addView(radioButton);
        }

        // An existing value comes before the default; the text "null" counts as none.
        String selected = (existingValue != null && !existingValue.equals("null")) ? existingValue : defaultValue;
        int index = values.indexOf(selected);
        if (index >= 0) {
            radioGroup.check(buttonIds.get(index));
            getModel().setValue(getName(), values.get(index));
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int index = buttonIds.indexOf(checkedId);
                getModel().setValue(getName(), index >= 0 ? values.get(index) : null);
            }
        });
        return radioGroup;
    }

    public ArrayList<String> getOptions() {
        return values;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public void refresh() {
        RadioGroup radioGroup = getRadioGroup();
        int index = values.indexOf(getModel().getValue(getName()));
        if (index < 0) {
            radioGroup.clearCheck();
        } else if (radioGroup.getCheckedRadioButtonId() != buttonIds.get(index)) {
            radioGroup.check(buttonIds.get(index));
        }
    }
}
