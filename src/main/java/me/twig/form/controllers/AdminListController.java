/*
 * AdminListController builds a bordered vertical container holding a spinner whose first entry is
 * the localized "select" text, followed by the supplied items. Choosing an entry writes its text
 * into the form model under this field's name. When the view is built, the spinner is preselected
 * from existingValue, or else from defaultOption, and an "IsEditable" flag in the metadata JSON
 * can disable it. hasValidValue treats the leading "select" entry as no choice. The remaining
 * getters return constructor arguments as given.
 */
package me.twig.form.controllers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import me.twig.form.FormController;
import me.twig.twigme.R;

import org.json.JSONObject;

/**
 * A controller to handle a label and a spinner with a list of options.
 */
public class AdminListController extends LabeledFieldController {
    /**
     * Generated once per controller and assigned to the spinner in createFieldView, so getSpinner
     * can find it again inside the field view.
     */
    private final int spinnerId = FormController.generateViewId();
    private Spinner spinnerView;
    public List<String> items;
    private final String prompt;
    /**
     * Only returned by getOptions; the spinner shows items, not these values.
     */
    private List<?> values;
    private String defaultOption;
    private String linkedTo;
    private String columnName;
    private boolean useThisToSendNotification;
    private String existingValue;
    private String metaData;
    /**
     * Starts true and changes only when createFieldView finds an IsEditable key in the metadata.
     */
    private boolean isEditable = true;

    /**
     * Creates a new list controller.
     * @param context The context.
     * @param name The unique name of the model.
     * @param labelText The text of the label.
     * @param required If true, the {@link me.twig.form.FieldModel} using this
     *                 controller will be associated with a {@link me.twig.form.FieldValidator}
     *                 which will verify that this field contains some data.
     */
    public AdminListController(Context context, String name, String labelText,
                               boolean required, String prompt, List<String> items, List<?> values, String defaultOption,
                               final String linkedTo, final String columnName, boolean useThisToSendNotification,
                               final String existingValue, final String metaData) {
        super(context, name, labelText, required, metaData);
        this.prompt = prompt;
        this.items = items;
        this.values = values;
        this.defaultOption = defaultOption;
        this.linkedTo = linkedTo;
        this.useThisToSendNotification = useThisToSendNotification;
        this.columnName = columnName;
        this.existingValue = existingValue;
        this.metaData = metaData;
    }

    public Spinner getSpinner() {
        // Works only after the field view exists, since the spinner is created in createFieldView.
        return (Spinner) getView().findViewById(spinnerId);
    }

    @Override
    protected View createFieldView() {
        final float scale = getContext().getResources().getDisplayMetrics().density;

        LinearLayout secondContainer = new LinearLayout(getContext());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        secondContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.form_linear_layout_border_shadow));
        // Sizes are in dp scaled by density: at density 2.0 the side margins become 4 px and the
        // padding 16 px.
        llp.setMargins((int)(2 * scale), 0, (int)(2 * scale), 0);
        int linearLayoutPadding = (int)(8 * scale);
        secondContainer.setPadding(linearLayoutPadding, linearLayoutPadding, linearLayoutPadding, linearLayoutPadding);
        secondContainer.setLayoutParams(llp);
        secondContainer.setOrientation(LinearLayout.VERTICAL);

        spinnerView = new Spinner(getContext());

        spinnerView.setId(spinnerId);
        spinnerView.setPrompt(prompt);
        final List<String> list = new ArrayList<>();
        // The prompt entry occupies index 0, shifting every item by one: items [A, B] become
        // [select, A, B], so B sits at position 2.
        list.add(getContext().getString(R.string.select));
        for (String item : items) {
            list.add(item);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), R.layout.form_list_rows_dropdown, R.id.multiline_spinner_text_view, list);
        spinnerView.setAdapter(dataAdapter);

        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                // Stores the displayed text, including the "select" text when index 0 is chosen,
                // not the matching entry from values.
                getModel().setValue(getName(), item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The literal string "null" counts as absent. getPosition matches entries with equals, so
        // the stored value must equal an item's text exactly.
        if (existingValue != null && !existingValue.equals("null")) {
            int spinnerPosition = dataAdapter.getPosition(existingValue);
            spinnerView.setSelection(spinnerPosition);
        } else if (defaultOption != null)
            if (!defaultOption.equalsIgnoreCase("null")) {
                int defaultValuePosition = dataAdapter.getPosition(defaultOption);
                spinnerView.setSelection(defaultValuePosition);
            }

        if (metaData != null) {
            if (metaData.trim().length() != 0) {
                try {
                    // Malformed JSON, or a non-boolean IsEditable, is caught and printed, leaving
                    // the spinner enabled and isEditable true.
                    JSONObject jsonObject = new JSONObject(metaData);
                    if (jsonObject.has("IsEditable")) {
                        isEditable = jsonObject.getBoolean("IsEditable");
                        spinnerView.setEnabled(jsonObject.getBoolean("IsEditable")); // Toggle spinner access
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        secondContainer.addView(spinnerView);

        return secondContainer;
    }

    public String getDefaultValue() {
        return defaultOption;
    }

    public List<?> getOptions() {
        return values;
    }

    public String getLinkedTo() {
        return linkedTo;
    }

    public String getLinkedColumnName() {
        return columnName;
    }

    public boolean getUseThisToSendNotification() {
        return useThisToSendNotification;
    }

    public String getMetaData() {
        return metaData;
    }

    public boolean hasValidValue() {
        // The check inside does not use i, so the outcome depends only on the current selection.
        // The result is false when the selected text equals the "select" string, ignoring case,
        // and true otherwise. Needs createFieldView to have run, because spinnerView is assigned
        // there.
        for (int i = 0; i < spinnerView.getAdapter().getCount(); i++) {
            if (spinnerView.getSelectedItem().toString().equalsIgnoreCase(getContext().getString(R.string.select))) {
                return false;
            }
        }
        return true;
    }

    public boolean getIsEditable() {
        return isEditable;
    }

    @Override
    public void refresh() {

    }
}
