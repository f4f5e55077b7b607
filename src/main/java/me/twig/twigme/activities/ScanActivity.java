/*
 * Gets camera permission through PermissionManagerActivity, runs a QR scan, and, when the scanned
 * text is a valid tag, opens ShowCardsActivity with the tag ID and the URL, method and JSON data
 * chosen at launch. Control passes through onActivityResult twice: first with the permission
 * reply, which starts the scanner under request code 913, then with the scan reply. The URL
 * parameters live in static fields, so they are shared by every instance of this screen and
 * outlast it. A cancel from either step finishes this screen with RESULT_CANCELED.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;

public class ScanActivity extends BaseActivity {

    /**
     * Static; reset to the defaults by each launch that passes no "url" extra.
     */
    private static String currentMethod = "POST";
    /**
     * Null unless the launch passes a "jsondata" extra together with "url".
     */
    private static String currentJsonData;
    private static String currentUrl = Constants.BASECARD_URL;
    FloatingActionsMenu fam;
    ProgressBar progressBar;
    Activity thisActivity;
    Toolbar toolbar;
    String currentTagId;
    private String scanTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        thisActivity = this;

        initViews();

        Intent intent = getIntent();

        // "method" and "jsondata" are read only when "url" is present; a "url" without "method"
        // sets the method to null, not "POST".
        if (intent != null && intent.getStringExtra("url") != null) {
            setCurrentUrlParameters(
                    intent.getStringExtra("url"),
                    intent.getStringExtra("method"),
                    intent.getStringExtra("jsondata")
            );
        } else {
            setCurrentUrlParameters(Constants.BASECARD_URL, "POST", null);
        }

        // Optional prompt shown in the scanner; when it is null the scanner's default screen is
        // used.
        scanTitle = getIntent().getStringExtra("SCAN_TITLE");

        scanQR();
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
    }

    private void scanQR() {
        Intent intent = new Intent(thisActivity, PermissionManagerActivity.class);

        intent.putExtra("permissionNames", new String[]{
                Manifest.permission.CAMERA
        });
        intent.putExtra("message", getApplicationContext().getResources().getString(R.string.cameraAccess));

        // The reply comes back under PERMISSION_REQUEST_CAMERA carrying a boolean "result" extra.
        startActivityForResult(intent, Constants.PERMISSION_REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // This check and the RESULT_OK check below exclude each other, so a cancelled child ends
        // this screen before any switch case runs.
        if (resultCode == RESULT_CANCELED)
        {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // camera permission request
                case Constants.PERMISSION_REQUEST_CAMERA:
                    // A missing extra counts as denied, since the default is false.
                    final boolean result = intent.getBooleanExtra("result", false);

                    // On denial the screen ends with RESULT_CANCELED, as on a cancel.
                    if (result == true) {
                        IntentIntegrator integrator = new IntentIntegrator(this);

                        // Matches the 913 case below, where parseActivityResult gets the same code
                        // to decode the reply.
                        integrator.setRequestCode(913);

                        if (scanTitle != null) {
                            integrator.initiateScanWithMessage(scanTitle);
                        } else {
                            integrator.initiateScan();
                        }
                    } else {
                        setResult(RESULT_CANCELED, new Intent());
                        finish();
                    }
                    break;

                // QR scan
                case 913:
                    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

                    if (scanningResult != null) {
                        String scanContent = scanningResult.getContents();

                        if (scanContent != null) {
                            boolean validTagId = TwigMeChecker.isTwigMeTag(scanContent, true);

                            // An invalid tag, an empty scan or a missing result only shows a
                            // toast; this screen stays open and no new scan is started.
                            if (validTagId) {
                                currentTagId = TwigMeChecker.getTwigMeTagFromTwigMeUrl(scanContent);

                                Intent intent1 = new Intent(this, ShowCardsActivity.class);

                                intent1.putExtra("url", currentUrl);
                                intent1.putExtra("method", currentMethod);
                                intent1.putExtra("jsondata", currentJsonData);
                                intent1.putExtra("tagid", currentTagId);

                                // finish comes before startActivity, so this screen leaves the
                                // back stack and Back from the card list does not return here.
                                finish();
                                startActivity(intent1);
                            } else {
                                Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notTwigMeTag), Toast.LENGTH_LONG);

                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.nothing_was_scanned), Toast.LENGTH_LONG);

                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.failed_to_get_qr_scan_result), Toast.LENGTH_LONG);

                        toast.show();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Writes the static fields, so the values also apply to later instances until overwritten.
     */
    public void setCurrentUrlParameters(String url, String method, String jsondata) {
        currentUrl = url;
        currentMethod = method;
        currentJsonData = jsondata;
    }

    @Override
    public void onBackPressed() {
        // No result is set, so a caller waiting for one receives RESULT_CANCELED.
        finish();
    }
}
