/*
 * Edits a text-field form element's label, placeholder text and required flag. onCreate loads the
 * extras "label", "placeholder" and "required" into the widgets. submit returns their current
 * values through setResult under the same keys, plus "isNew" and an "id". The okay menu item is
 * the gate: it calls submit only after isInputValid confirms the label is not empty, and shows a
 * toast otherwise. Either way, the item is then passed on to the superclass handler.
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

public class EditTextAttributesActivity extends AppCompatActivity {
    EditText label;
    EditText placeholder;
    CheckBox required;

    Toolbar toolbar;

    boolean isNew;
    String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_edittext_attributes);

        label = (EditText) findViewById(R.id.label_edit_text);
        placeholder = (EditText) findViewById(R.id.placeholder_edit_text);
        required = (CheckBox) findViewById(R.id.required_check_box);

        // With no "isNew" extra the field is treated as new; id may be null here and is only kept
        // for existing fields.
        isNew = getIntent().getBooleanExtra("isNew", true);
        id = getIntent().getStringExtra("id");

        label.setText(getIntent().getStringExtra("label"));
        placeholder.setText(getIntent().getStringExtra("placeholder"));
        required.setChecked(getIntent().getBooleanExtra("required", false));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(getResources().getString(R.string.addTextField));
        }
    }

    /**
     * Takes a View so a layout onClick can reference it; it sets no result, so the caller gets
     * RESULT_CANCELED.
     */
    public void finishActivity(View view) {
        finish();
    }

    public void submit(View view) {

        Utils.hideKeyboard(this);

        Intent intent = new Intent();
        intent.putExtra("label", label.getText().toString());
        // The placeholder is sent even when empty; unlike the label it is never validated.
        intent.putExtra("placeholder", placeholder.getText().toString());
        intent.putExtra("required", required.isChecked());
        intent.putExtra("isNew", isNew);
        // For a new field the label becomes the id, e.g. label "Email" yields id "Email"; an
        // existing field returns its incoming id unchanged.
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
                // Passing null is fine because submit never reads its View argument.
                submit(null);
            } else {
                Toast.makeText(this, getResources().getString(R.string.labelIsRequired), Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isInputValid() {
        // Only emptiness is checked, so a label made of spaces is accepted.
        return label.getText().toString().length() != 0;
    }
}
