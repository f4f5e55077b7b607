package me.twig.form.controllers;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import me.twig.form.FormController;
import me.twig.twigme.R;

/**
 * A label and a spinner of options headed by the "select" placeholder. The model holds the text
 * chosen; the placeholder counts as no value.
 */
public class SelectionController extends LabeledFieldController {
    private final int spinnerId = FormController.generateViewId();
    private final String prompt;
    private final List<String> items;
    private final List<String> values;
    private final String defaultOption;
    private final String linkedTo;
    private final String columnName;
    private final boolean useThisToSendNotification;
    private final String existingValue;

    public SelectionController(Context context, String name, String labelText, boolean required, String prompt,
                               ArrayList<String> items, ArrayList<String> values, String defaultOption,
                               String linkedTo, String columnName, boolean useThisToSendNotification,
                               String existingValue, String metaData) {
        super(context, name, labelText, required, metaData);
        this.prompt = prompt;
        this.items = items;
        this.values = values;
        this.defaultOption = defaultOption;
        this.linkedTo = linkedTo;
        this.columnName = columnName;
        this.useThisToSendNotification = useThisToSendNotification;
        this.existingValue = existingValue;
    }

    public Spinner getSpinner() {
        return (Spinner) getView().findViewById(spinnerId);
    }

    @Override
    protected View createFieldView() {
        Spinner spinner = new Spinner(getContext());
        spinner.setId(spinnerId);
        spinner.setPrompt(prompt);
        // Item i of items is shown at position i + 1, after the placeholder.
        List<String> list = new ArrayList<>();
        list.add(getContext().getString(R.string.select));
        list.addAll(items);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.form_list_rows_dropdown, R.id.multiline_spinner_text_view, list);
        spinner.setAdapter(adapter);

        // An existing value comes before the default; the text "null" counts as none.
        String selected = list.get(0);
        if (existingValue != null && !existingValue.equals("null") && list.contains(existingValue)) {
            selected = existingValue;
        } else if (defaultOption != null && !defaultOption.equalsIgnoreCase("null") && list.contains(defaultOption)) {
            selected = defaultOption;
        }
        spinner.setSelection(list.indexOf(selected));
        getModel().setValue(getName(), selected);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getModel().setValue(getName(), parent.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    @Override
    public boolean hasValue() {
        return super.hasValue() && !getModel().getValue(getName()).toString().equals(getContext().getString(R.string.select));
    }

    public List<String> getOptions() {
        return values;
    }

    public String getDefaultValue() {
        return defaultOption;
    }

    public String getLinkedTo() {
        return linkedTo;
    }

    public boolean getUseThisToSendNotification() {
        return useThisToSendNotification;
    }

    @Override
    public void refresh() {
        Spinner spinner = getSpinner();
        Object value = getModel().getValue(getName());
        @SuppressWarnings("unchecked")
        int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(value != null ? value.toString() : null);
        if (position >= 0 && position != spinner.getSelectedItemPosition()) {
            spinner.setSelection(position);
        }
    }
}
