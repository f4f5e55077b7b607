/*
 * Lets the user supply a tag ID by typing it or by opening a QR, Bluetooth or Wi-Fi scanning
 * screen, then returns it to the caller. Each scanning screen's reply is read for the ID in
 * "zviceid". finishActivity toasts the ID and returns it under "zviceid" together with the "id"
 * extra this screen was launched with, so the caller can match the reply to its request.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.util.TwigMeChecker;

public class ScanIdentityActivity extends BaseActivity {

    Toolbar toolbar;
    String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_identity);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);

        Intent intent = getIntent();

        // Null when the launch has no "id" extra; it is passed back unchanged in the reply.
        id = intent.getStringExtra("id");
    }

    public void finishActivity(String scanResultString) {
        Toast.makeText(this, scanResultString, Toast.LENGTH_LONG).show();

        Intent intent = new Intent();

        intent.putExtra("zviceid", scanResultString);
        intent.putExtra("id", id);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Replies other than RESULT_OK are ignored, so a cancelled scan leaves this screen open
        // for another choice.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // QR, Bluetooth and Wi-Fi scans
                case Constants.REQUEST_USER_IDENTITY_QR:
                case Constants.REQUEST_USER_IDENTITY_BT:
                case Constants.REQUEST_USER_IDENTITY_WIFI:
                    finishActivity(intent.getStringExtra("zviceid"));
                    break;

                default:
                    break;
            }
        }
    }

    public void scanManual(View view) {
        EditText editText = (EditText) findViewById(R.id.et_tag_id);

        String input = editText.getText().toString();

        // Typed input is checked with false as the second argument, where the QR path in
        // ScanActivity passes true.
        boolean validTagId = TwigMeChecker.isTwigMeTag(input, false);

        if (validTagId) {
            // The ID is returned exactly as typed, with no trimming or change.
            finishActivity(input);
        } else {
            Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notTwigMeTag), Toast.LENGTH_LONG);

            toast.show();
        }
    }

    public void scanQR(View view) {
        Intent intent = new Intent(this, ScanQRIdentityActivity.class);

        startActivityForResult(intent, Constants.REQUEST_USER_IDENTITY_QR);
    }

    public void scanBluetooth(View view) {
        Intent intent = new Intent(this, ScanBluetoothIdentityActivity.class);

        startActivityForResult(intent, Constants.REQUEST_USER_IDENTITY_BT);
    }

    public void scanWifi(View view) {
        Intent intent = new Intent(this, ScanWifiIdentityActivity.class);

        startActivityForResult(intent, Constants.REQUEST_USER_IDENTITY_WIFI);
    }
}
