/*
 * Edits a check-box form field's label and default checked state and hands them back to whichever
 * activity started this one. onCreate fills the widgets from the starting intent's "label" and
 * "default" extras. submit packs the edited values into the result intent and finishes. The okay
 * menu item calls submit only when isInputValid passes, so a blank label is never returned.
 */
package me.twig.form.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

public class CheckBoxAttributesActivity extends AppCompatActivity {
    EditText label;
    CheckBox defaultValue;
    Toolbar toolbar;
    boolean isNew;
    String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_checkbox_attributes);

        label = (EditText) findViewById(R.id.label_check_box);
        defaultValue = (CheckBox) findViewById(R.id.default_value);

        // A missing "isNew" extra counts as a new field; id stays null when no "id" extra was
        // sent, and that null is returned as is when isNew is false.
        isNew = getIntent().getBooleanExtra("isNew", true);
        id = getIntent().getStringExtra("id");

        label.setText(getIntent().getStringExtra("label"));
        defaultValue.setChecked(getIntent().getBooleanExtra("default", false));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle("Add a Check Box");
        }
    }

    /**
     * Public with a View parameter so it can serve as a click handler; finishing without setResult
     * leaves the caller with RESULT_CANCELED and no data.
     */
    public void finishActivity(View view) {
        finish();
    }

    public void submit(View view) {

        Utils.hideKeyboard(this);

        Intent intent = new Intent();
        intent.putExtra("label", label.getText().toString());
        intent.putExtra("default", defaultValue.isChecked());
        intent.putExtra("isNew", isNew);
        // A new field takes its label as its id, e.g. label "Agree" gives id "Agree"; an existing
        // field keeps the id it arrived with, so renaming it leaves the id unchanged.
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
                // submit ignores its View argument, so null is passed here.
                submit(null);
            } else {
                Toast.makeText(this, getResources().getString(R.string.labelIsRequired), Toast.LENGTH_LONG).show();
            }
        }
        // The superclass result is returned for every item, including the okay item after it has
        // been handled above.
        return super.onOptionsItemSelected(item);
    }

    private boolean isInputValid() {
        return label.getText().toString().length() != 0;
    }
}
