/*
 * Gets camera permission through PermissionManagerActivity, scans a product barcode, and returns
 * its text to the caller in the "scanresult" extra. onActivityResult first gets the permission
 * reply and starts the scanner under REQUEST_ISBN_IDENTITY. It then gets the scan reply and
 * accepts it only in one of six listed barcode formats. A cancel in either step or a denied
 * permission ends the screen with RESULT_CANCELED; a rejected scan shows a toast and leaves the
 * screen open.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;

public class ScanISBNBarcodeActivity extends BaseActivity {

    FloatingActionsMenu fam;
    ProgressBar progressBar;
    Activity thisActivity;
    Toolbar toolbar;
    /**
     * Static and, unlike the same counter in ScanBluetoothIdentityActivity, not reset in onCreate,
     * so a count from an earlier instance carries into the next.
     */
    static int progressBarCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        thisActivity = this;

        initToolbar();

        initViews();

        scanQR();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        String title = getIntent().getStringExtra("title");

        if (title == null) {
            title = Constants.APP_NAME;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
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

        // The reply arrives under PERMISSION_REQUEST_CAMERA with a boolean "result" extra.
        startActivityForResult(intent, Constants.PERMISSION_REQUEST_CAMERA);
    }

    public void finishActivity(String scanResultString) {
        Intent intent = new Intent();

        intent.putExtra("scanresult", scanResultString);

        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // This check and the RESULT_OK one below exclude each other, so a cancelled child ends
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

                    if (result == true) {
                        IntentIntegrator integrator = new IntentIntegrator(this);

                        // The same code is matched below and handed to parseActivityResult to
                        // decode the reply.
                        integrator.setRequestCode(Constants.REQUEST_ISBN_IDENTITY);
                        integrator.initiateScan();
                    } else {
                        setResult(RESULT_CANCELED, new Intent());
                        finish();
                    }
                    break;

                // barcode scan
                case Constants.REQUEST_ISBN_IDENTITY:
                    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

                    if (scanningResult != null) {
                        String scan = scanningResult.getContents();
                        String format = scanningResult.getFormatName();

                        // Format names are compared ignoring case; a QR code, for example, has a
                        // format outside this list and is rejected with a toast.
                        if ((scan != null) && (format != null) && (format.equalsIgnoreCase("EAN_13") || format.equalsIgnoreCase("UPC_A") || format.equalsIgnoreCase("UPC_E") || format.equalsIgnoreCase("EAN_8") || format.equalsIgnoreCase("RSS_14") || format.equalsIgnoreCase("RSS_EXPANDED"))) {
                            Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.barcodeScanned) + scan, Toast.LENGTH_LONG);

                            toast.show();

                            // The toast is shown first and stays on screen after this activity
                            // finishes.
                            finishActivity(scan);
                        } else {
                            Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notValidScan), Toast.LENGTH_LONG);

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
     * Hides the bar only once hide calls bring the count to zero or below; for example, two shows
     * and one hide leave it visible.
     */
    public void showScanProgress(boolean isVisible) {
        if (isVisible) {
            progressBar.setVisibility(View.VISIBLE);

            progressBarCount++;
        } else {
            progressBarCount--;

            if (progressBarCount <= 0) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
