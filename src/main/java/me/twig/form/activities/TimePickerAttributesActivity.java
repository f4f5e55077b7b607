/*
 * Edits a time question's label and its required flag. The values are read from the launching
 * Intent, and submit returns them, with the question's id, as a RESULT_OK result once the
 * toolbar's okay item passes the label check.
 */
package me.twig.form.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

public class TimePickerAttributesActivity extends AppCompatActivity {

    EditText label;
    CheckBox required;
    Toolbar toolbar;

    /**
     * isNew defaults to true when the extra is absent. In that case submit derives id from the
     * label.
     */
    boolean isNew;
    String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_timepicker_attributes);

        label = (EditText) findViewById(R.id.label_edit_text);
        required = (CheckBox) findViewById(R.id.required_check_box);

        isNew = getIntent().getBooleanExtra("isNew", true);
        id = getIntent().getStringExtra("id");
        label.setText(getIntent().getStringExtra("label"));
        required.setChecked(getIntent().getBooleanExtra("required", false));

        // Sets the toolbar as action bar and updates its title.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.addTimePicker));
    }

    /**
     * Closes without setting a result, so the caller gets RESULT_CANCELED.
     */
    public void finishActivity(View view) {
        finish();
    }

    /**
     * The View argument is unused, and the menu path passes null. A new question's id becomes its
     * label text; an existing question keeps the id it was opened with.
     */
    public void submit(View view) {
        Utils.hideKeyboard(this);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("label", label.getText().toString());
        returnIntent.putExtra("required", required.isChecked());

        returnIntent.putExtra("isNew", isNew);
        if (isNew) {
            id = label.getText().toString();
        }
        returnIntent.putExtra("id", id);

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
        // Submits only when the label is non-empty. Otherwise it shows a toast and stays open.
        if (item.getItemId() == R.id.menu_action_okay) {
            if (isInputValid()) {
                submit(null);
            } else {
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.labelIsRequired), Toast.LENGTH_LONG).show();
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
        // The only rule here is that the label must not be empty.
        if (label.getText().toString().length() == 0) {
            return false;
        }
        return true;
    }
}
