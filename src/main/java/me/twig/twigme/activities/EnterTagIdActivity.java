/*
 * Lets the user type a tag id and returns it to the caller when TwigMeChecker accepts it. A click
 * on the go button hides the keyboard and checks the text. If the id is accepted, the activity
 * finishes with RESULT_OK and the id in the "tagId" extra; otherwise it shows a toast and stays
 * open for another try.
 */
package me.twig.twigme.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import me.twig.twigme.R;
import me.twig.twigme.util.TwigMeChecker;

public class EnterTagIdActivity extends BaseActivity implements View.OnClickListener {

    EditText etTagId;
    Button btnGo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_tag_id);

        etTagId = (EditText) findViewById(R.id.et_enter_tag);
        btnGo = (Button) findViewById(R.id.btn_go);

        btnGo.setOnClickListener(this);

    }
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_go) {
            InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus() is null when no view has focus, so the clicked view's window token
            // is used instead.
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // The text is checked exactly as typed, without trimming.
            String tagId = etTagId.getText().toString();
            boolean twigMeTag = TwigMeChecker.isTwigMeTag(tagId, false);
            if(twigMeTag){
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.validTwigMeTag), Toast.LENGTH_LONG).show();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("tagId", tagId);
                setResult(RESULT_OK, resultIntent);
                finish();
            } else {
                // After a rejected id the typed text stays in the field, so the user can correct
                // it and press go again.
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.notTwigMeTag), Toast.LENGTH_LONG).show();
            }
        }
    }
}
