/*
 * Edits a date-picker form field: its label and whether it is required. Values come in as the
 * intent extras "label" and "required" and go back under the same keys through setResult, together
 * with "isNew" and "id". Pressing the okay menu item checks that the label is not blank. It then
 * calls submit, which builds the result and closes the activity; otherwise it shows a toast and
 * the screen stays open.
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

public class DatePickerAttributesActivity extends AppCompatActivity {

    EditText label;
    CheckBox required;

    Toolbar toolbar;

    boolean isNew;
    String id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_datepicker_attributes);

        label = (EditText) findViewById(R.id.label_edit_text);
        required = (CheckBox) findViewById(R.id.required_check_box);

        // isNew defaults to true when the caller sent no flag; "required" below defaults to false
        // the same way.
        isNew = getIntent().getBooleanExtra("isNew", true);
        id = getIntent().getStringExtra("id");

        label.setText(getIntent().getStringExtra("label"));
        required.setChecked(getIntent().getBooleanExtra("required", false));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.addDatePicker));
        }
    }

    /**
     * Closes without a result, so the caller receives RESULT_CANCELED; the View parameter lets a
     * layout click attribute call it.
     */
    public void finishActivity(View view) {
        finish();
    }

    public void submit(View view) {

        Utils.hideKeyboard(this);

        Intent intent = new Intent();
        intent.putExtra("label", label.getText().toString());
        intent.putExtra("required", required.isChecked());
        intent.putExtra("isNew", isNew);
        // Only new fields derive their id from the label text: label "Birthday" gives id
        // "Birthday". Editing an existing field returns its original id even if the label changed.
        if (isNew) {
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
            // A blank label shows labelIsRequired in a toast and keeps the activity open.
            if(isInputValid()) {
                submit(null);
            } else {
                Toast.makeText(this, getResources().getString(R.string.labelIsRequired), Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only emptiness is checked, so a label of just spaces passes.
     */
    private boolean isInputValid() {
        return label.getText().toString().length() != 0;
    }
}
