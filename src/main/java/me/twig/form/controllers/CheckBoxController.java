/*
 * Builds one check box per item and keeps the model in step both ways. createFieldView writes the
 * starting state to the model at once, then listens on every box, so each toggle rewrites the
 * whole value from all boxes. refresh works the other way and sets the boxes from the model value.
 * items and checked are read at the same index.
 */
package me.twig.form.controllers;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A check box per item, each starting in the state given beside it. With one item the model holds
 * its checked state (Boolean); with several, the list of the checked items.
 */
public class CheckBoxController extends LabeledFieldController {
    private final List<String> items;
    /**
     * Read by the index of items, so a list shorter than items throws while the view is built.
     */
    private final List<Boolean> checked;
    private final boolean defaultValue;
    private final String existingValue;
    private final List<CheckBox> checkBoxes = new ArrayList<>();

    public CheckBoxController(Context context, String name, String labelText, boolean required,
                              List<String> items, List<Boolean> checked, boolean defaultValue,
                              String existingValue, String metaData) {
        super(context, name, labelText, required, metaData);
        this.items = items;
        this.checked = checked;
        this.defaultValue = defaultValue;
        this.existingValue = existingValue;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    @Override
    protected View createFieldView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.size(); i++) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(items.get(i));
            checkBox.setChecked(checked.get(i));
            checkBoxes.add(checkBox);
            layout.addView(checkBox);
        }
        // A saved value ("true"/"false") of a single box wins over its starting state.
        if (items.size() == 1 && existingValue != null && !existingValue.equals("null")) {
            checkBoxes.get(0).setChecked(Boolean.valueOf(existingValue));
        }
        // Writes the starting state before the listeners exist, so the model has a value even if
        // no box is touched; false prints as "false" and an empty list as "[]", so hasValue
        // reports a value in both cases.
        updateModel();

        for (CheckBox checkBox : checkBoxes) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateModel();
                }
            });
        }
        return layout;
    }

    private void updateModel() {
        // The choice follows the boxes actually built; e.g. items ["A","B","C"] with B and C
        // checked store the list ["B","C"] in item order.
        if (checkBoxes.size() == 1) {
            getModel().setValue(getName(), checkBoxes.get(0).isChecked());
        } else {
            ArrayList<String> checkedItems = new ArrayList<>();
            for (int i = 0; i < checkBoxes.size(); i++) {
                if (checkBoxes.get(i).isChecked()) {
                    checkedItems.add(items.get(i));
                }
            }
            getModel().setValue(getName(), checkedItems);
        }
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        for (int i = 0; i < checkBoxes.size(); i++) {
            // With one box, only Boolean.TRUE checks it, so null or the String "true" leave it
            // unchecked; with several, a box is checked when the model's list contains its item
            // text.
            boolean isChecked = (checkBoxes.size() == 1) ? Boolean.TRUE.equals(value)
                    : value instanceof List && ((List<?>) value).contains(items.get(i));
            // A change fires the box's listener, which rewrites the model from every box, so boxes
            // already right are left alone.
            if (checkBoxes.get(i).isChecked() != isChecked) {
                checkBoxes.get(i).setChecked(isChecked);
            }
        }
    }
}
