/*
 * Android screen for editing a dropdown form field: its label, its list of options, a default
 * option, and an optional link to a data source column that prepopulates the field. onCreate and
 * initVariables seed the state from the starting Intent's extras. The add and remove dialogs edit
 * the shared spinnerArray and rebind the spinner to a fresh adapter over it. The prepopulate
 * checkbox switches between the data source controls and manual option editing, and submit returns
 * every setting as extras with RESULT_OK. The "jsonData" extra holds a "DataSource" object whose
 * keys name sources, and each source is an object whose keys name its columns.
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

public class SpinnerAdminsAttributesActivity extends AppCompatActivity {

    Spinner spinner;
    LinearLayout linearLayout;

    Button addRadioButton;
    Button removeRadioButton;

    /**
     * Null means no default is chosen; the option spinner's listener clears it whenever the first
     * entry is selected.
     */
    String defaultOption;

    EditText label;

    /**
     * For a new field this is replaced by the label text in submit; an existing field keeps the id
     * it was opened with.
     */
    String id;
    boolean isNew;

    /**
     * Backing list for every adapter bound to the option spinner, so each add or remove edits this
     * list and then binds a new adapter over it.
     */
    ArrayList<String> spinnerArray = new ArrayList<>();

    Activity thisActivity;

    // Data source parameters
    SpinnerWithItemChangeListener dataSourceSpinner;
    SpinnerWithItemChangeListener columnNameSpinner;
    /**
     * Keys of the "DataSource" object; its order matches the data source spinner's positions,
     * which changeColumnNames relies on.
     */
    ArrayList<String> dataSourceSpinnerArray = new ArrayList<>();
    /**
     * Cleared and refilled whenever the selected source changes, then wrapped in a new adapter.
     */
    ArrayList<String> columnNameSpinnerArray = new ArrayList<>();
    CheckBox useThisColumnToSendNotification, prepopulateCb;

    // For data source JSON
    String jsonData;
    String linkedTo;
    /**
     * The parsed "DataSource" object, set only when initVariables parses "jsonData";
     * changeColumnNames looks up the selected source's columns here.
     */
    JSONObject dataSourceJsonObject;
    boolean prepopulate;

    // Notification sending options
    boolean useThisToSendNotification;

    // Toolbar
    Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_spinner_admins_attributes);

        thisActivity = this;

        dataSourceSpinner = (SpinnerWithItemChangeListener) findViewById(R.id.data_source_spinner);
        columnNameSpinner = (SpinnerWithItemChangeListener) findViewById(R.id.column_name_spinner);
        useThisColumnToSendNotification = (CheckBox) findViewById(R.id.use_for_notification);

        prepopulateCb = (CheckBox) findViewById(R.id.prepopulate_cb);
        if(prepopulateCb != null) {
            // Checked enables the data source, column and notification controls and disables
            // manual option editing; unchecked reverses this. The listener uses spinner and the
            // two buttons, which are assigned later in onCreate, and it runs only on a state
            // change, such as the setChecked call in initVariables.
            prepopulateCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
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


        linearLayout = (LinearLayout)findViewById(R.id.layout_root);

        label = (EditText)findViewById(R.id.label_edit_text);

        // The option spinner is built in code and appended to the end of the root layout.
        spinner = new Spinner(this);
        linearLayout.addView(spinner);

        // A missing "isNew" extra counts as a new field.
        isNew = getIntent().getBooleanExtra("isNew",true);
        id = getIntent().getStringExtra("id");

        label.setText(getIntent().getStringExtra("label"));

        defaultOption = getIntent().getStringExtra("default");

        ArrayList<String> currentOptionList = getIntent().getStringArrayListExtra("options");

        // The adapter is bound only when an options list was passed; otherwise the spinner stays
        // without one until the first option is added.
        if(currentOptionList != null){
            for (int i = 0; i < currentOptionList.size(); i++) {
                spinnerArray.add(currentOptionList.get(i));
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    thisActivity, android.R.layout.simple_spinner_dropdown_item, spinnerArray );

            spinner.setAdapter(spinnerArrayAdapter);

            if(defaultOption != null){
                // getPosition matches by equals and returns -1 when the default is not among the
                // options.
                int spinnerPosition = spinnerArrayAdapter.getPosition(defaultOption);
                spinner.setSelection(spinnerPosition);
            }
        }

        //set the default according to value
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first entry counts as "no default". With options [A, B, C], picking B sets
                // defaultOption to "B", and picking A sets it to null.
                if(position == 0){
                    defaultOption = null;
                } else {
                    defaultOption = spinnerArray.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        addRadioButton = (Button)findViewById(R.id.btn_add_radio_button);
        addRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click inflates a fresh dialog view, so the title field and default checkbox
                // start empty every time.
                View sview = LayoutInflater.from(thisActivity).inflate(R.layout.form_spinner_admins_options_attributes_dialog, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setView(sview);

                final EditText title = (EditText) sview.findViewById(R.id.title_edit_text);
                final CheckBox defaultValue = (CheckBox) sview.findViewById(R.id.default_value);

                builder
                        .setCancelable(false)
                        .setTitle(getApplicationContext().getResources().getString(R.string.enterOptionLabel))
                        .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                return;
                            }
                        })
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                // Empty titles are ignored. Duplicates are not rejected: adding
                                // "A" twice gives two entries, and getPosition then finds the
                                // first.
                                if (title.getText().toString().length() > 0) {
                                    spinnerArray.add(title.getText().toString());
                                    final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                                            thisActivity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);

                                    // Binding a new adapter resets the selection, so the branches
                                    // below reselect either the new default or the previous one.
                                    spinner.setAdapter(spinnerArrayAdapter);
                                    if (defaultValue.isChecked()) {
                                        defaultOption = title.getText().toString();
                                        int spinnerPosition = spinnerArrayAdapter.getPosition(title.getText().toString());
                                        spinner.setSelection(spinnerPosition);
                                    } else if (defaultOption != null && spinnerArrayAdapter.getPosition(defaultOption) >= 0) {
                                        spinner.setSelection(spinnerArrayAdapter.getPosition(defaultOption));
                                    }
                                }
                                // Runs whether or not an option was added.
                                Utils.hideKeyboard(thisActivity);
                            }
                        });

                AlertDialog alertDialog = builder.create();
                // Opens the soft keyboard along with the dialog so the title can be typed at once.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                alertDialog.show();
            }
        });

        removeRadioButton = (Button)findViewById(R.id.btn_remove_radio_button);
        removeRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builderSingle =  new  AlertDialog.Builder(thisActivity);
                builderSingle.setTitle(getApplicationContext().getResources().getString(R.string.selectItemToBeRemoved));

                // The dialog lists a copy of the titles, so spinnerArray can be edited while the
                // dialog's adapter is read.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(thisActivity,
                        android.R.layout.select_dialog_singlechoice);

                for(String title : spinnerArray){
                    arrayAdapter.add(title);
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
                        // remove(Object) drops only the first equal entry, so removing one of two
                        // duplicates leaves the other. defaultOption is not touched; if it named
                        // the removed entry, getPosition gives -1 and no selection is restored.
                        spinnerArray.remove(strName);

                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                                thisActivity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);

                        spinner.setAdapter(spinnerArrayAdapter);
                        if (defaultOption != null && spinnerArrayAdapter.getPosition(defaultOption) >= 0) {
                            spinner.setSelection(spinnerArrayAdapter.getPosition(defaultOption));
                        }
                    }
                });

                builderSingle.show();
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.addSectionList));

        }

        initVariables();
    }

    public void initVariables(){

        // get data source parameters if any
        jsonData = getIntent().getStringExtra("jsonData");
        // Without "jsonData" none of the data source controls get adapters, and the two checkboxes
        // keep their layout state.
        if(jsonData != null){
            try {
                JSONObject obj = new JSONObject(jsonData);
                // A missing or non-object "DataSource" throws here, and the catch below then skips
                // the rest of this setup, including the listener and the checkbox states.
                obj = obj.getJSONObject("DataSource");
                dataSourceJsonObject = obj;
                Iterator<String> dataSourceKeyIterator = obj.keys();
                while(dataSourceKeyIterator.hasNext()){
                    String eachKey = dataSourceKeyIterator.next();
                    dataSourceSpinnerArray.add(eachKey);
                }

                ArrayAdapter<String> dataSourceAdapter = new ArrayAdapter<String>(
                        thisActivity, android.R.layout.simple_spinner_dropdown_item, dataSourceSpinnerArray);

                dataSourceSpinner.setAdapter(dataSourceAdapter);

                linkedTo = getIntent().getStringExtra("linkedTo");
                if(linkedTo != null){
                    // If linkedTo is not among the source keys, getPosition yields -1.
                    int dataSourceSpinnerPosition = dataSourceAdapter.getPosition(linkedTo);
                    dataSourceSpinner.setSelection(dataSourceSpinnerPosition);
                    // "linkedTo" must name a key under "DataSource" whose value is itself an
                    // object. If it does not, the column list stays empty.
                    JSONObject linkedColumns = dataSourceJsonObject.optJSONObject(linkedTo);
                    if(linkedColumns != null){
                        Iterator<String> columnNameKeys = linkedColumns.keys();
                        while(columnNameKeys.hasNext()){
                            String eachKey = columnNameKeys.next();
                            columnNameSpinnerArray.add(eachKey);
                        }
                        ArrayAdapter<String> columnNameAdapter = new ArrayAdapter<String>(
                                thisActivity, android.R.layout.simple_spinner_dropdown_item, columnNameSpinnerArray);
                        columnNameSpinner.setAdapter(columnNameAdapter);
                        selectSavedColumn(columnNameAdapter);
                    }
                } else {
                    dataSourceSpinner.setSelection(Integer.MIN_VALUE, false);
                }

                // Attached after the initial selection is set; each later selection rebuilds the
                // column list from the chosen source.
                dataSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                        changeColumnNames();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // The notification and prepopulate flags are read only when jsonData parsed up to
                // this point.
                useThisToSendNotification = getIntent().getBooleanExtra("useThisToSendNotification", false);
                useThisColumnToSendNotification.setChecked(useThisToSendNotification);

                prepopulate = getIntent().getBooleanExtra("prepopulate", false);
                // Setting this to true fires the enable/disable listener set up in onCreate.
                prepopulateCb.setChecked(prepopulate);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void changeColumnNames(){
        // Clearing first keeps the columns of the previous source out of the new list.
        columnNameSpinnerArray.clear();
        try {
            // The selected position is mapped back to a source name through
            // dataSourceSpinnerArray. With keys [orders, customers] and position 1, the keys of
            // the "customers" object become the columns.
            Iterator<String> newColumnNameKeys = dataSourceJsonObject.getJSONObject(dataSourceSpinnerArray.get(dataSourceSpinner.getSelectedItemPosition())).keys();
            while(newColumnNameKeys.hasNext()){
                String eachKey = newColumnNameKeys.next();
                columnNameSpinnerArray.add(eachKey);
            }
            ArrayAdapter<String> columnNameAdapter = new ArrayAdapter<String>(
                    thisActivity, android.R.layout.simple_spinner_dropdown_item, columnNameSpinnerArray);
            columnNameSpinner.setAdapter(columnNameAdapter);
            // The saved column is reselected only when the chosen source is the saved one; any
            // other source keeps the adapter's default selection.
            if (linkedTo != null && linkedTo.equals(dataSourceSpinner.getSelectedItem())) {
                selectSavedColumn(columnNameAdapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Selects the column saved with the field, if the given list holds it.
    private void selectSavedColumn(ArrayAdapter<String> adapter) {
        // getPosition returns -1 when the name is not in the list, including when the
        // "linkedColumnName" extra is absent, so nothing is selected then.
        int position = adapter.getPosition(getIntent().getStringExtra("linkedColumnName"));
        if (position >= 0) {
            columnNameSpinner.setSelection(position);
        }
    }

    /**
     * Closes without calling setResult, so the caller receives the default RESULT_CANCELED.
     */
    public void finishActivity(View view){
        finish();

    }

    public void submit(View view) {

        Utils.hideKeyboard(this);

        // With prepopulate on, a column selection is checked first, then a source selection;
        // either missing stops submission with a toast.
        if(prepopulateCb.isChecked()){
            if(columnNameSpinner.getSelectedItem() == null){
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.pleaseSelectColumnToPrePopulate),
                        Toast.LENGTH_LONG).show();

                return;
            }
            if(dataSourceSpinner.getSelectedItem() == null){
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.selectDataSource),
                        Toast.LENGTH_LONG).show();

                return;
            }
        }

        Intent intent = new Intent();

        intent.putExtra("label",label.getText().toString().toString());
        intent.putStringArrayListExtra("options",spinnerArray);

        // When no default was chosen, the current selection is sent instead. With options [A, B]
        // and A selected, defaultOption is null, so "A" is returned as the default.
        if(defaultOption == null){
            if(spinner.getSelectedItem() != null){
                defaultOption = spinner.getSelectedItem().toString();
            }
        }
        if(defaultOption != null){
            intent.putExtra("default",defaultOption);
        }
        intent.putExtra("isNew",isNew);
        // New fields take their id from the label text at submit time.
        if(isNew){
            id = label.getText().toString();
        }
        intent.putExtra("id",id);

        if(dataSourceSpinner.getSelectedItem() != null) {
            intent.putExtra("linkedTo", dataSourceSpinner.getSelectedItem().toString());
        }

        if(columnNameSpinner.getSelectedItem() != null) {
            intent.putExtra("linkedColumnName", columnNameSpinner.getSelectedItem().toString());
        }
        intent.putExtra("useThisToSendNotification", useThisColumnToSendNotification.isChecked());
        intent.putExtra("prepopulate", prepopulateCb.isChecked());

        // The data source JSON is passed back so the same structure can seed this screen again.
        intent.putExtra("jsonData", jsonData);

        // The result must be set before finish for the caller to receive it.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_form_okay_cancel, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The okay action validates the input first and shows a toast instead of submitting when
        // the check fails.
        if(item.getItemId() == R.id.menu_action_okay){
            if(isInputValid()){
                submit(null);
            } else {
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.configureIncorrect),
                        Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Valid input needs a non-empty label, plus a selected source and column when prepopulate is
     * checked, or at least one option when it is not.
     */
    private boolean isInputValid(){
        if(label.getText().toString().length() == 0){
            return false;
        }
        if(prepopulateCb.isChecked()){
            if(dataSourceSpinner.getSelectedItem() == null || columnNameSpinner.getSelectedItem() == null){
                return false;
            }

        } else {
            if(spinnerArray.size() == 0){
                return false;
            }
        }
        return true;
    }
}
