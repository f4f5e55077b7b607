/*
 * Returns an identifier to the calling activity, either typed into a text field or read by
 * ScanISBNBarcodeActivity. Both paths end in finishActivity, which puts the value under
 * "scanresult", echoes back the "id" extra received at launch, sets RESULT_OK and finishes.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;

public class GetBarcodeActivity extends BaseActivity {
    Toolbar toolbar;
    String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_barcode);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // May be null if the caller sent no "id"; it is returned unchanged either way.
        id = intent.getStringExtra("id");

    }

    public void finishActivity(String scanResult) {
        Intent intent = new Intent();
        intent.putExtra("scanresult", scanResult);
        intent.putExtra("id", id);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void scanManual(View view){
        EditText et = (EditText) findViewById(R.id.et_tag_id);
        // This local shadows the field; finishActivity still sends the field as "id". Empty text
        // is returned as is.
        String id = et.getText().toString();
        finishActivity(id);
    }

    public void scanQrOrBarcode(View v) {
        Intent intent = new Intent(this, ScanISBNBarcodeActivity.class);
        startActivityForResult(intent, Constants.REQUEST_ISBN_IDENTITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan leaves this screen open so another method can be tried.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.REQUEST_ISBN_IDENTITY) {
                String id = data.getStringExtra("scanresult");
                finishActivity(id);
            }
        }
    }
}
