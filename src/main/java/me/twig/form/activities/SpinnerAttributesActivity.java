/*
 * Edits one dropdown question of a form: its label, its list of options, its default option, and
 * whether it is pre-filled from a column of a data source. onCreate reads the current values from
 * the launching Intent, and add and remove dialogs change spinnerArray, rebuilding the dropdown
 * each time. initVariables fills the data-source and column dropdowns from the "jsonData" extra,
 * and changeColumnNames refills the column list when the source changes. submit packs everything
 * into a result Intent, and the toolbar's okay item runs isInputValid before calling it.
 */
package me.twig.form.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import me.twig.form.utils.SpinnerWithItemChangeListener;
import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerAttributesActivity extends AppCompatActivity {


    EditText label;
    Button addRadioButton;
    Button removeRadioButton;
    LinearLayout linearLayout;
    Spinner spinner;
    Toolbar toolbar;

    /**
     * Option list shared by the dropdown, the remove dialog and the result Intent. No check stops
     * duplicates, so the same text can appear twice.
     */
    ArrayList<String> spinnerArray = new ArrayList<>();
    /**
     * Null means no explicit default has been chosen yet. The add dialog, the selection listener
     * and submit's fallback all write it.
     */
    String defaultOption;

    /**
     * From the "isNew" extra, which is true when absent. For a new question, submit replaces id
     * with the label text.
     */
    boolean isNew;
    String id;
    Activity thisActivity;
    CheckBox prepopulateCb;

    // Pre populate is selected. Housing the variables which are used for this.
    SpinnerWithItemChangeListener dataSourceSpinner;
    SpinnerWithItemChangeListener columnNameSpinner;
    CheckBox useThisColumnToSendNotification;
    ArrayList<String> dataSourceSpinnerArray = new ArrayList<>();
    ArrayList<String> columnNameSpinnerArray = new ArrayList<>();
    /**
     * The "DataSource" object of jsonData. Each key is a source name that maps to an object whose
     * keys are that source's column names.
     */
    JSONObject dataSourceJsonObject;
    String jsonData;
    /**
     * Source name the question was saved with. The saved column is reselected only when this
     * source is the one chosen.
     */
    String linkedTo;

    /**
     * Both flags hold the values passed in. submit reads the check boxes instead, so these are not
     * sent back.
     */
    boolean useThisToSendNotification;
    boolean prepopulate;

    /**
     * Wires the views, loads the passed-in options and default, installs the add, remove and
     * selection handlers, and calls initVariables last, once every view field is assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_spinner_attributes);

        thisActivity = this;

        dataSourceSpinner = (SpinnerWithItemChangeListener) findViewById(R.id.data_source_spinner);
        columnNameSpinner = (SpinnerWithItemChangeListener) findViewById(R.id.column_name_spinner);
        useThisColumnToSendNotification = (CheckBox) findViewById(R.id.use_for_notification);
        prepopulateCb = (CheckBox) findViewById(R.id.prepopulate_cb);

        // The handler uses spinner and both buttons, which are assigned further down. It runs only
        // when the check state changes, and initVariables changes it only after those fields
        // exist.
        if (prepopulateCb != null) {
            prepopulateCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Pre-fill mode and a hand-made option list exclude each other. Checking the
                    // box enables the source, column and notification controls and locks the
                    // option list and its buttons; unchecking reverses this.
                    if (isChecked) {
                        dataSourceSpinner.setEnabled(true);
                        columnNameSpinner.setEnabled(true);
                        useThisColumnToSendNotification.setEnabled(true);
                        spinner.setEnabled(false);
                        addRadioButton.setEnabled(false);
                        removeRadioButton.setEnabled(false);
                    } else {
                        dataSourceSpinner.setEnabled(false);
                        columnNameSpinner.setEnabled(false);
                        useThisColumnToSendNotification.setEnabled(false);
                        spinner.setEnabled(true);
                        addRadioButton.setEnabled(true);
                        removeRadioButton.setEnabled(true);
                    }
                }
            });
        }

        linearLayout = (LinearLayout) findViewById(R.id.layout_root);
        label = (EditText) findViewById(R.id.label_edit_text);

        // The dropdown is built in code and appended at the end of layout_root rather than
        // declared in the layout.
        spinner = new Spinner(this);
        linearLayout.addView(spinner);

        isNew = getIntent().getBooleanExtra("isNew", true);
        id = getIntent().getStringExtra("id");
        label.setText(getIntent().getStringExtra("label"));
        defaultOption = getIntent().getStringExtra("default");
        final ArrayList<String> checkBoxOptions = getIntent().getStringArrayListExtra("options");
        // With no "options" extra, no adapter is set, and the dropdown stays empty until the first
        // option is added.
        if (checkBoxOptions != null) {
            for (int i = 0; i < checkBoxOptions.size(); i++) {
                spinnerArray.add(checkBoxOptions.get(i));
            }
            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(thisActivity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
            spinner.setAdapter(spinnerArrayAdapter);
            // getPosition finds the first entry equal to the passed default.
            if (defaultOption != null) {
                int spinnerPosition = spinnerArrayAdapter.getPosition(defaultOption);
                spinner.setSelection(spinnerPosition);
            }
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                // Choosing the first entry clears the default, and any other entry becomes the
                // default. For options [A, B, C], picking B sets "B" and picking A sets null;
                // submit later falls back to the selected item, which is "A".
                if (position == 0) {
                    defaultOption = null;
                } else {
                    defaultOption = spinnerArray.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });


        addRadioButton = (Button) findViewById(R.id.btn_add_radio_button);
        addRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Opens a dialog with a label field and a "default" check box. OK appends the
                // label as a new option.
                LayoutInflater factory = LayoutInflater.from(thisActivity);
                final View view = factory.inflate(R.layout.form_options_attributes_dialog, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(thisActivity);
                alertDialogBuilder.setView(view);
                final EditText title = (EditText) view.findViewById(R.id.title_edit_text);
                final CheckBox defaultValue = (CheckBox) view.findViewById(R.id.default_value);

                // With setCancelable(false), the dialog closes only through its two buttons, not
                // by back or an outside touch.
                alertDialogBuilder.setCancelable(false)
                        .setTitle(getApplicationContext().getResources().getString(R.string.enterOptionLabel))
                        .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // An empty label adds nothing. A label already in the list
                                        // is appended again.
                                        if(title.getText().toString().length() > 0) {
                                            spinnerArray.add(title.getText().toString());
                                            // A fresh adapter over the whole list starts at its
                                            // first item, so the previous selection must be
                                            // restored by hand below.
                                            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(thisActivity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
                                            spinner.setAdapter(spinnerArrayAdapter);

                                            if (defaultValue.isChecked()) {
                                                defaultOption = title.getText().toString();
                                                // getPosition returns the first match, so a
                                                // duplicate label selects its earlier copy.
                                                int spinnerPosition = spinnerArrayAdapter.getPosition(title.getText().toString());
                                                spinner.setSelection(spinnerPosition);
                                            } else if (defaultOption != null && spinnerArrayAdapter.getPosition(defaultOption) >= 0) {
                                                spinner.setSelection(spinnerArrayAdapter.getPosition(defaultOption));
                                            }
                                        }
                                        // The keyboard is hidden whether or not an option was
                                        // added.
                                        Utils.hideKeyboard(thisActivity);
                                    }
                                });

                AlertDialog dialog = alertDialogBuilder.create();
                Window window = dialog.getWindow();
                // Shows the keyboard together with the dialog so the label can be typed at once.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        });

        removeRadioButton = (Button) findViewById(R.id.btn_remove_radio_button);
        removeRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Lists a copy of the current options. Tapping one removes it and rebuilds the
                // dropdown.
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(thisActivity);
                builderSingle.setTitle(getApplicationContext().getResources().getString(R.string.selectItemToBeRemoved));
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(thisActivity, android.R.layout.select_dialog_singlechoice);
                for (String option : spinnerArray) {
                    arrayAdapter.add(option);
                }

                builderSingle.setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strName = arrayAdapter.getItem(which);
                        // remove(Object) drops the first equal entry. With [A, B, A], tapping
                        // either "A" removes the one at index 0.
                        spinnerArray.remove(strName);
                        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(thisActivity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
                        spinner.setAdapter(spinnerArrayAdapter);
                        // After the rebuild, the default is reselected only if an equal entry is
                        // still in the list.
                        if (defaultOption != null && spinnerArrayAdapter.getPosition(defaultOption) >= 0) {
                            spinner.setSelection(spinnerArrayAdapter.getPosition(defaultOption));
                        }
                    }
                });
                builderSingle.show();
            }
        });


        // Sets the toolbar as action bar and updates its title.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.addSectionList));

        // Runs last so that every view it touches, including the prepopulate check box and its
        // handler's targets, is already assigned.
        initVariables();
    }

    // Initializes the variable needed for pre populating drop down.
    public void initVariables() {
        // Without "jsonData", the pre-fill controls get no content, and their check boxes keep the
        // layout's state.
        jsonData = getIntent().getStringExtra("jsonData");
        if (jsonData != null) {
            try {
                // A missing "DataSource" key or unparsable text throws here. The catch below then
                // skips all remaining steps, including restoring both check boxes.
                dataSourceJsonObject = new JSONObject(jsonData).getJSONObject("DataSource");
                Iterator<String> iterator = dataSourceJsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    dataSourceSpinnerArray.add(key);
                }

                ArrayAdapter dataSourceSpinnerArrayAdapter = new ArrayAdapter<String>(thisActivity, android.R.layout.simple_spinner_dropdown_item, dataSourceSpinnerArray);
                dataSourceSpinner.setAdapter(dataSourceSpinnerArrayAdapter);

                linkedTo = getIntent().getStringExtra("linkedTo");
                // For a saved source, the matching source is selected and that source's column
                // names are loaded. The saved column is then reselected if it appears among them.
                if (linkedTo != null) {
                    int spinnerPosition = dataSourceSpinnerArrayAdapter.getPosition(linkedTo);
                    dataSourceSpinner.setSelection(spinnerPosition);
                    // Null when linkedTo is not a key of DataSource; the column list then stays
                    // empty.
                    JSONObject jsonObject = dataSourceJsonObject.optJSONObject(linkedTo);
                    if (jsonObject != null) {
                        iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            columnNameSpinnerArray.add(key);
                        }
                        ArrayAdapter columnNameSpinnerArrayAdapter = new ArrayAdapter<String>(thisActivity, android.R.layout.simple_spinner_dropdown_item, columnNameSpinnerArray);
                        columnNameSpinner.setAdapter(columnNameSpinnerArrayAdapter);
                        selectSavedColumn(columnNameSpinnerArrayAdapter);
                    }
                } else {
                    dataSourceSpinner.setSelection(Integer.MIN_VALUE, false);
                }

                // Attached after the initial selection is made. Each later choice of source
                // reloads the column list through changeColumnNames.
                dataSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        changeColumnNames();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });

                useThisToSendNotification = getIntent().getBooleanExtra("useThisToSendNotification", false);
                useThisColumnToSendNotification.setChecked(useThisToSendNotification);

                prepopulate = getIntent().getBooleanExtra("prepopulate", false);
                // Checking the box here runs the handler set in onCreate, which switches the
                // screen into pre-fill mode.
                prepopulateCb.setChecked(prepopulate);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Changes the list of Column names according to the chosen item in Data Source drop down.
    public void changeColumnNames() {
        // Cleared first so the new source's columns replace the old ones instead of accumulating.
        columnNameSpinnerArray.clear();
        try {
            // Looks up the chosen source by its dropdown position in dataSourceSpinnerArray, which
            // holds the same order as the adapter.
            JSONObject jsonObject = dataSourceJsonObject.getJSONObject(dataSourceSpinnerArray.get(dataSourceSpinner.getSelectedItemPosition()));
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                columnNameSpinnerArray.add(key);
            }
            ArrayAdapter columnNameSpinnerArrayAdapter = new ArrayAdapter<String>(thisActivity, android.R.layout.simple_spinner_dropdown_item, columnNameSpinnerArray);
            columnNameSpinner.setAdapter(columnNameSpinnerArrayAdapter);
            // Only the source saved with the question restores the saved column. For any other
            // source, the first column stays selected.
            if (dataSourceSpinnerArray.get(dataSourceSpinner.getSelectedItemPosition()).equals(linkedTo)) {
                selectSavedColumn(columnNameSpinnerArrayAdapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Selects the column saved with the question, if the given list holds it.
    private void selectSavedColumn(ArrayAdapter<String> adapter) {
        // getPosition returns -1 when the saved column name is missing or not in the list, and
        // then the current selection is left alone.
        int position = adapter.getPosition(getIntent().getStringExtra("linkedColumnName"));
        if (position >= 0) {
            columnNameSpinner.setSelection(position);
        }
    }

    /**
     * Closes without setResult, so the caller receives RESULT_CANCELED and no data.
     */
    public void finishActivity(View view) {
        finish();
    }

    /**
     * Builds the result Intent from the current view state, returns it with RESULT_OK and closes.
     * The View argument is not read, so the menu path passes null.
     */
    public void submit(View view) {
        Utils.hideKeyboard(this);

        // In pre-fill mode, a missing column is reported before a missing source. Either one stops
        // the submit.
        if (prepopulateCb.isChecked()) {
            if (columnNameSpinner.getSelectedItem() == null) {
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.pleaseSelectColumnToPrePopulate), Toast.LENGTH_LONG).show();
                return;
            } else if (dataSourceSpinner.getSelectedItem() == null) {
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.selectDataSource), Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("label", label.getText().toString());
        returnIntent.putStringArrayListExtra("options", spinnerArray);
        // With no explicit default, the option currently shown in the dropdown becomes the
        // default.
        if (defaultOption == null && spinner.getSelectedItem() != null) {
            defaultOption = spinner.getSelectedItem().toString();
        }
        if (defaultOption != null) {
            returnIntent.putExtra("default", defaultOption);
        }

        returnIntent.putExtra("isNew", isNew);
        // A new question takes its label text as its id. An existing one keeps the id it was
        // opened with.
        if (isNew) {
            id = label.getText().toString();
        }
        returnIntent.putExtra("id", id);

        // Source and column are sent whenever their dropdowns hold a selection, even when pre-fill
        // is off.
        if (dataSourceSpinner.getSelectedItem() != null) {
            returnIntent.putExtra("linkedTo", dataSourceSpinner.getSelectedItem().toString());
        }

        if (columnNameSpinner.getSelectedItem() != null) {
            returnIntent.putExtra("linkedColumnName", columnNameSpinner.getSelectedItem().toString());
        }

        returnIntent.putExtra("useThisToSendNotification", useThisColumnToSendNotification.isChecked());
        returnIntent.putExtra("prepopulate", prepopulateCb.isChecked());
        // The data-source JSON is passed back unchanged, or as null if none came in.
        returnIntent.putExtra("jsonData", jsonData);

        setResult(RESULT_OK, returnIntent);
        finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_form_okay_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the okay item is handled here. Every item, handled or not, is then passed on to the
        // superclass.
        if (item.getItemId() == R.id.menu_action_okay){
            if (isInputValid()) {
                submit(null);
            } else {
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.configureIncorrect), Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks if users inputs for questions are correct or not.
     *
     * @return Is user inputs are correct or not.
     */
    private boolean isInputValid() {
        // The label must not be empty. In pre-fill mode, a source and a column must both be
        // selected; otherwise, at least one option must exist.
        if (label.getText().toString().length() == 0) {
            return false;
        } else if (prepopulateCb.isChecked() && (dataSourceSpinner.getSelectedItem() == null || columnNameSpinner.getSelectedItem() == null)) {
            return false;
        } else if (!prepopulateCb.isChecked() && spinnerArray.size() == 0) {
            return false;
        }
        return true;
    }
}
