/*
 * Edits a rating-bar form field, holding only a label and a required flag. The starting intent's
 * "label" and "required" extras fill the widgets in onCreate. submit sends the edited values back
 * with "isNew" and an "id", then finishes. Choosing the okay menu item validates the label first
 * and calls submit only if it is non-empty; a blank label shows a toast and the screen stays open.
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

public class RatingBarAttributesActivity extends AppCompatActivity {

    EditText label;
    CheckBox required;

    Toolbar toolbar;

    boolean isNew;
    String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_ratingbar_attributes);

        label = (EditText) findViewById(R.id.label_edit_text);
        required = (CheckBox) findViewById(R.id.required_check_box);

        // isNew is true unless the caller says otherwise; id can be null and is only returned
        // unchanged for existing fields.
        isNew = getIntent().getBooleanExtra("isNew", true);
        id = getIntent().getStringExtra("id");

        label.setText(getIntent().getStringExtra("label"));
        required.setChecked(getIntent().getBooleanExtra("required", false));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.addRatingBar));
        }
    }

    /**
     * Exits with no result set, so the caller sees RESULT_CANCELED; the View parameter allows use
     * as a layout click handler.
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
        // New fields are keyed by their label, e.g. label "Service" gives id "Service"; an
        // existing field keeps its id even after a rename.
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
            if (isInputValid()) {
                // submit does not use its View argument, so null is safe to pass.
                submit(null);
            } else {
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.labelIsRequired), Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isInputValid() {
        // A label of spaces counts as non-empty and passes.
        return label.getText().toString().length() != 0;
    }
}
