/*
 * Edits a radio-group form field: a label plus an ordered list of option labels, one of which may
 * be the default. onCreate rebuilds one RadioButton per incoming option, adding each to a
 * RadioGroup created in code, and checks the ones matching the "default" extra. Two click
 * listeners open dialogs that append or remove options, keeping the group's children, buttonsArray
 * and buttons in the same order. submit reads the checked button into defaultOption and returns
 * "label", "options", "default", "isNew" and "id". The okay menu item requires a label and at
 * least one option before calling submit.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

public class RadioGroupAttributesActivity extends AppCompatActivity {
    RadioGroup radioGroup;
    Button addRadioButton;
    Button removeRadioButton;
    EditText label;
    LinearLayout linearLayout;
    Toolbar toolbar;

    boolean isNew;
    String id;
    /**
     * Label reported as "default". It is set from the intent, by the add dialog when its default
     * box is ticked, and by submit from the checked button, and cleared on removal. It is null
     * when none applies.
     */
    String defaultOption;

    /**
     * buttonsArray holds option labels in display order and is sent as "options"; buttons maps
     * each label to its view. Both must be changed together.
     */
    ArrayList<String> buttonsArray = new ArrayList<>();
    private final Map<String, RadioButton> buttons = new HashMap<>();

    /**
     * Kept so the anonymous listeners below can pass the activity as a Context, since this inside
     * them refers to the listener.
     */
    Activity thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_radiogroup_attributes);
        thisActivity = this;

        linearLayout = (LinearLayout) findViewById(R.id.layout_root);
        label = (EditText) findViewById(R.id.label_edit_text);
        // The group is built in code and appended as the last child of layout_root, so its child
        // positions match buttonsArray indices only as long as nothing else is added to it.
        radioGroup = new RadioGroup(this);
        linearLayout.addView(radioGroup);

        isNew = getIntent().getBooleanExtra("isNew", true);
        id = getIntent().getStringExtra("id");

        label.setText(getIntent().getStringExtra("label"));
        // A null list creates no buttons; defaultOption may also be null, in which case nothing
        // starts checked.
        ArrayList<String> options = getIntent().getStringArrayListExtra("options");
        defaultOption = getIntent().getStringExtra("default");

        if(options != null){
            for (int i = 0; i < options.size(); i++) {
                final RadioButton button = new RadioButton(thisActivity);
                button.setText(options.get(i));
                // The button joins the group before being checked, so the group's single-choice
                // handling applies. With options ["A","B","A"] and default "A", both A buttons are
                // checked in turn and only the later one stays checked.
                radioGroup.addView(button);
                if (defaultOption != null) {
                    if(options.get(i).equals(defaultOption)){
                        button.setChecked(true);
                    }
                }
                buttonsArray.add(options.get(i));
                // A repeated label overwrites the map entry; the remove dialog goes by position,
                // so every button can still be removed.
                buttons.put(options.get(i), button);
            }
        }

        addRadioButton = (Button) findViewById(R.id.btn_add_radio_button);
        addRadioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View view = LayoutInflater.from(thisActivity).inflate(R.layout.form_options_attributes_dialog, null);
                AlertDialog.Builder popupDialog = new AlertDialog.Builder(thisActivity);
                popupDialog.setView(view);
                final EditText title = (EditText) view.findViewById(R.id.title_edit_text);
                final CheckBox defaultValue = (CheckBox) view.findViewById(R.id.default_value);
                // Not cancelable, so only Cancel or OK can close the dialog.
                popupDialog.setCancelable(false)
                        .setTitle(getApplicationContext().getResources().getString(R.string.enterOptionLabel))
                        .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    // The int parameter named id shadows the activity's id field
                                    // inside this listener.
                                    public void onClick(DialogInterface dialog, int id) {
                                        // An empty title adds nothing; the dialog still closes and
                                        // the keyboard is still hidden.
                                        if (title.getText().toString().length() > 0) {
                                            final RadioButton button = new RadioButton(thisActivity);
                                            button.setText(title.getText().toString());

                                            radioGroup.addView(button);
                                            // Checking the new button unchecks whichever button in
                                            // the group was checked before.
                                            button.setChecked(defaultValue.isChecked());

                                            buttonsArray.add(title.getText().toString());
                                            buttons.put(title.getText().toString(), button);
                                            // An unticked default box leaves defaultOption as it
                                            // was; submit later takes the checked button's text
                                            // anyway.
                                            if (defaultValue.isChecked()) {
                                                defaultOption = title.getText().toString();
                                            }
                                        }
                                        Utils.hideKeyboard(thisActivity);
                                    }
                                }
                        );
                AlertDialog alertDialog = popupDialog.create();
                // Show the keyboard together with the dialog
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                alertDialog.show();
            }
        });

        removeRadioButton = (Button) findViewById(R.id.btn_remove_radio_button);
        removeRadioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder popupDialog = new AlertDialog.Builder(thisActivity);
                popupDialog.setTitle(getApplicationContext().getResources().getString(R.string.selectItemToBeRemoved));
                // The adapter is rebuilt from buttonsArray on every click, so position which in
                // the list always matches the current option order.
                final ArrayAdapter<String> arrayAdapter =
                        new ArrayAdapter<>(thisActivity, android.R.layout.select_dialog_singlechoice);
                for(String str : buttonsArray) {
                    arrayAdapter.add(str);
                }
                popupDialog.setNegativeButton(
                        getApplicationContext().getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                );
                popupDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedItem = arrayAdapter.getItem(which);
                        // Removing the default option's button clears defaultOption once no option
                        // with that label remains.
                        // The view is removed by its position, which matches its index in
                        // buttonsArray and in the adapter.
                        radioGroup.removeViewAt(which);
                        // which is an int, so this removes by position and drops exactly one entry
                        // even when labels repeat.
                        buttonsArray.remove(which);
                        // Removal by label drops the map entry even if another option still
                        // carries that label.
                        buttons.remove(selectedItem);
                        // Example: options ["A","B","A"] with default "A"; removing index 0 leaves
                        // ["B","A"], and "A" is still present, so defaultOption stays "A".
                        if (selectedItem != null && selectedItem.equals(defaultOption)
                                && !buttonsArray.contains(selectedItem)) {
                            defaultOption = null;
                        }
                    }
                });
                popupDialog.show();
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.addRadioGroup));
        }
    }

    /**
     * Finishes without a result, so the caller gets RESULT_CANCELED.
     */
    public void finishActivity(View view) {
        finish();
    }

    public void submit(View view) {

        Utils.hideKeyboard(this);

        Intent intent = new Intent();
        intent.putExtra("label", label.getText().toString());
        // The list is sent in display order, duplicates included.
        intent.putStringArrayListExtra("options", buttonsArray);

        // With no button checked the id is -1, findViewById returns null, and the earlier
        // defaultOption is kept.
        RadioButton selectedOption = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
        if (selectedOption != null) {
            defaultOption = selectedOption.getText().toString();
        }
        // When there is no default, the "default" key is left out rather than sent as null.
        if (defaultOption != null) {
            intent.putExtra("default", defaultOption);
        }
        intent.putExtra("isNew", isNew);
        // A new field uses its label as its id, e.g. "Size" becomes id "Size"; an existing field
        // keeps the id it was opened with.
        if(isNew){
            id = label.getText().toString();
        }
        intent.putExtra("id", id);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_form_okay_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_okay) {
            if(isInputValid()) {
                submit(null);
            } else {
                // One toast covers both failures, a blank label and an empty option list.
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.labelOptionsAreRequired), Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isInputValid() {
        // Both a non-empty label and at least one option are required; duplicate option labels are
        // not checked.
        return label.getText().toString().length() != 0 && buttonsArray.size() != 0;
    }
}
