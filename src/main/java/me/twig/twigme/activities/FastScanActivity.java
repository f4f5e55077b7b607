/*
 * Runs a repeating scan loop: it stores the request parameters, asks PermissionManagerActivity for
 * camera access, then starts a QR scanner through IntentIntegrator. Each recognised tag opens
 * ShowCardsActivity, and coming back from it, or a failed scan, restarts the loop. Cancelling the
 * scanner itself finishes the activity. When started with an "EXTRA_DATA" extra, it also registers
 * with NFCInterfaceSingleton, so tags passed to afterNFCScanDataReceived are posted straight to
 * the current URL by fetch. fetch reads the reply as cards, follows autorun FETCH actions
 * recursively, and reports the outcome to the InterfaceNFCScanDataSendToServer listener held by
 * that singleton.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.NFCInterfaceSingleton;
import me.twig.twigme.interfaces.InterfaceNFCScanDataSendToServer;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import me.twig.zxing.client.android.CaptureActivity;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;

import org.json.JSONObject;

public class FastScanActivity extends BaseActivity implements CaptureActivity.InterfaceNFCScanPerformed {

    /**
     * Kept so the anonymous API callback in fetch can reach the activity as a context.
     */
    Activity thisActivity;

    // UI VARIABLES
    Toolbar toolbar;
    ProgressBar progressBar;
    FloatingActionsMenu fam;

    // MISC VARIABLES
    boolean doubleBackToExitPressedOnce = false;

    // CURRENT PARAMETERS
    private static String currentUrl = Constants.BASECARD_URL;
    /**
     * These three are static; reset to the defaults by each launch that passes no "url" extra.
     */
    private static String currentMethod = "POST";
    /**
     * JSON request body; the NFC path parses it and adds the scanned tag before sending.
     */
    private static String currentJsonData;
    /**
     * Last tag extracted, written by both the QR path and the NFC path.
     */
    String currentTagId;

    // BASEACTIVITY STUFF
    private String scanTitle;
    /**
     * JSON string forwarded to the scanner with lock and online flags added; whether the extra
     * exists also decides NFC registration.
     */
    private String extraData;

    // ONLINE OFFLINE STUFF
    private boolean isInLockMode = false;

    /**
     * Read from the singleton on each NFC scan; while it is null, fetch results are shown only as
     * toasts or not at all.
     */
    private InterfaceNFCScanDataSendToServer interfaceNFCScanDataSendToServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        thisActivity = this;

        initViews();

        Intent intent = getIntent();
        // Only the presence of "url" selects this branch, so "method" and "jsondata" may still be
        // null here.
        if (intent != null && intent.getStringExtra("url") != null) {
            setCurrentUrlParameters(intent.getStringExtra("url"), intent.getStringExtra("method"), intent.getStringExtra("jsondata"));
        } else {
            setCurrentUrlParameters(Constants.BASECARD_URL, "POST", null);
        }

        // A null title makes onActivityResult start the scanner with its default prompt.
        scanTitle = getIntent().getStringExtra("SCAN_TITLE");
        if (getIntent().hasExtra("EXTRA_DATA")) {
            extraData = getIntent().getStringExtra("EXTRA_DATA");
            // Paired with the clearing in onDestroy, which tests the same extra.
            NFCInterfaceSingleton.getInstance().setInterfaceNFCScanPerformed(this);
        }

        // Each pass of the loop, this first one included, asks for camera permission again before
        // scanning.
        scanQR();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
    }

    private void scanQR() {
        Intent i = new Intent(thisActivity, PermissionManagerActivity.class);
        i.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
        i.putExtra("message", thisActivity.getResources().getString(R.string.cameraAccess));
        // The answer comes back in onActivityResult as a boolean "result" extra.
        startActivityForResult(i, Constants.PERMISSION_REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 913 is the scanner's request code, so backing out of the scanner ends the activity; a
        // cancel from any other screen restarts the loop. A cancel never reaches the RESULT_OK
        // block below.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode != 913) {
                scanQR();
            } else {
                finish();
            }
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.PERMISSION_REQUEST_CAMERA) {
                boolean result = data.getBooleanExtra("result", false);
                // If permission was refused, no scanner is started and the activity stays idle.
                if (result) {

                    // PREPARE CAMERA
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    // This code routes the scanner's result to the 913 branch below.
                    integrator.setRequestCode(913);

                    // SET EXTRA DATA OF INTENT
                    if(extraData != null && !"null".equals(extraData)) {
                        try {
                            JSONObject object = new JSONObject(extraData);
                            object.put("isInLockMode", isInLockMode);
                            object.put("isOnlineMode", true);
                            integrator.setExtraData(object.toString());

                        } catch (Exception e) {
                            // Malformed extraData is only logged; the scan still starts, just
                            // without extra data.
                            e.printStackTrace();
                        }
                    }

                    // CHECK IF SPECIFIC SCAN TITLE IS SET OR NOT
                    if(scanTitle != null) {
                        integrator.initiateScanWithMessage(scanTitle);

                    } else {
                        integrator.initiateScan();

                    }
                }

            } else if (requestCode == 913) {
                // A null result goes to the failure branch, which shows a toast and rescans.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                if (scanResult != null) {
                    String scannedData = scanResult.getContents();

                    // CHECK IF SCANNED CODE IS EVEN A TWIGME LINK
                    if (scannedData != null) {
                        if (TwigMeChecker.isTwigMeTag(scannedData, true)) {
                            // SHOW CARDS FOR THE SCANNED TAG
                            currentTagId = TwigMeChecker.getTwigMeTagFromTwigMeUrl(scannedData);

                            // Hands the stored request parameters and the tag to
                            // ShowCardsActivity, with its toolbar hidden.
                            Intent i = new Intent(this, ShowCardsActivity.class);
                            i.putExtra("url", currentUrl);
                            i.putExtra("method", currentMethod);
                            i.putExtra("jsondata", currentJsonData);
                            i.putExtra("tagid", currentTagId);
                            i.putExtra("hideToolbar",true);
                            // The 49374 branch below restarts scanning when this screen returns
                            // OK.
                            startActivityForResult(i,49374);

                        } else {
                            // RETRY AFTER SHOWING TOAST
                            Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notTwigMeTag), Toast.LENGTH_LONG).show();
                            // Every rejected scan re-runs the permission step and the scanner, so
                            // the loop goes on until the user cancels the scanner.
                            scanQR();
                        }

                    } else {
                        // RETRY AFTER SHOWING TOAST
                        Toast.makeText(this, getApplicationContext().getResources().getString(R.string.nothing_was_scanned), Toast.LENGTH_LONG).show();
                        scanQR();

                    }

                } else {
                    // FAILED TO SCAN => RETRY
                    Toast.makeText(this, getApplicationContext().getResources().getString(R.string.failed_to_get_qr_scan_result), Toast.LENGTH_LONG).show();
                    scanQR();

                }
            } else if(requestCode == 49374){
                // Returning from ShowCardsActivity with OK starts the next scan.
                scanQR();
            }
        }
    }

    /**
     * SETS THE CURRENT REQUEST PARAMETERS
     *
     * @param url      -url
     * @param method   -method
     * @param jsondata -json data
     */
    public void setCurrentUrlParameters(String url, String method, String jsondata) {
        // The fields are static, so these values are seen by every instance and by later launches
        // until replaced.
        currentUrl = url;
        currentMethod = method;
        currentJsonData = jsondata;
    }

    @Override
    public void onBackPressed() {
        // A single press only arms the flag, and super.onBackPressed is never called. Only a
        // second press within 2000 ms finishes the activity.
        if (doubleBackToExitPressedOnce) {
            finish();
        }
        doubleBackToExitPressedOnce = true;
        // Clears the flag after two seconds, so an earlier press no longer counts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
        return;
    }

    @Override
    protected void onDestroy() {
        // Uses the same test as onCreate, so only a listener that was registered gets cleared, and
        // the singleton stops pointing at this activity.
        if (getIntent().hasExtra("EXTRA_DATA")) {
            NFCInterfaceSingleton.getInstance().setInterfaceNFCScanPerformed(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean afterNFCScanDataReceived(String data) {
        try {
            if (data != null) {
                // CHECK IF SCANNED CODE IS EVEN A TWIGME LINK
                if (TwigMeChecker.isTwigMeTag(data, true)) {
                    // SEND INFORMATION TO SERVER
                    currentTagId = TwigMeChecker.getTwigMeTagFromTwigMeUrl(data);

                    // CREATE JSON OBJECT OUT OF SCANNED DATA
                    JSONObject object;
                    if (currentJsonData != null) {
                        // With currentJsonData {"x":1} and tag "abc", the body sent is
                        // {"x":1,"tagIds":"abc"}; tagIds holds a single string, not an array.
                        object = new JSONObject(currentJsonData);
                    } else {
                        object = new JSONObject();
                    }

                    // ADD SCANNED CODE TO DATA PACKAGE
                    object.put("tagIds", currentTagId);

                    // Taken before the request so that every callback of this fetch chain reports
                    // to the current listener.
                    interfaceNFCScanDataSendToServer = NFCInterfaceSingleton.getInstance().getInterfaceNFCScanDataSendToServer();
                    // isAutoExecution false marks this as the top-level request, which enables the
                    // NATIVE BACK handling in fetch.
                    fetch(currentUrl, currentMethod, object != null ? object.toString() : "", false);
                    return true;
                } else {
                    // SHOW TOAST
                    Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notTwigMeTag), Toast.LENGTH_LONG).show();
                }

            } else {
                // SHOW TOAST
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.nothing_was_scanned), Toast.LENGTH_LONG).show();

            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    private void fetch(String url, String method, String data, final boolean isAutoExecution) {
        TwigmeAPI.fetch(thisActivity, url, method, data, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult str) {
                ApiResponseSource apiCallResultViewModel = new Gson().fromJson(str.getResponseText(), ApiResponseSource.class);
                // Needs error to be false and at least one element; any other reply goes to the
                // else branch.
                if (!apiCallResultViewModel.error && apiCallResultViewModel.data != null && apiCallResultViewModel.data.elements != null &&
                        apiCallResultViewModel.data.elements.size() > 0) {

                    // LOOK AT EVERY ACTION TYPE, EVERY INPUT WIDGET DATA SOURCE
                    for (CardModel cardModel : apiCallResultViewModel.data.elements) {
                        // Cards with non-zero validity are checked in order for autorun actions.
                        // The first INPUT_FETCH, or a BACK action on the top-level request, ends
                        // handling of the whole reply.
                        if (cardModel.getValidity() != 0) {

                            for (InputWidgetDataSource dataSource : cardModel.getInputWidgetDataSources()) {

                                // IF AUTORUN FETCH...
                                if (dataSource.getActionType().equals("FETCH") && dataSource.autorun) {
                                    // Nested requests pass isAutoExecution true, and the loop goes
                                    // on, so each autorun FETCH reports through its own callback.
                                    fetch(dataSource.getActionUrl(), dataSource.getMethod(), dataSource.data, true);

                                } else if (dataSource.getActionType().equals("INPUT_FETCH") && dataSource.autorun) {
                                    if(interfaceNFCScanDataSendToServer != null) {
                                        interfaceNFCScanDataSendToServer.dataSentToServer(true, getResources().getString(R.string.handoverPendingRequests));
                                    }
                                    // The return skips the remaining cards and the auto-execution
                                    // report below.
                                    return;

                                } else if (!isAutoExecution && dataSource.getActionType().equals("NATIVE") && dataSource.getActionNative().equalsIgnoreCase("android.intent.action.BACK") && dataSource.autorun) {
                                    // The BACK action is honoured only for the top-level request,
                                    // because nested calls pass isAutoExecution true.
                                    if(interfaceNFCScanDataSendToServer != null) {
                                        interfaceNFCScanDataSendToServer.dataSentToServer(false, getResources().getString(R.string.noHandoverPendingRequests));
                                    }
                                    return;

                                }
                            }

                        } else if(apiCallResultViewModel.data.elements.size() == 1 && cardModel.getInputWidgetDataSources().length == 1) {

                            // CHECK IF NATIVE ACTION IS AVAILABLE (E.G. CLOSE)
                            InputWidgetDataSource widget = cardModel.getInputWidgetDataSources()[0];
                            // Runs only for a reply with exactly one zero-validity card that has
                            // one widget. A BACK action then reports false, using the card's
                            // content as the message.
                            if(widget.getActionType().equals("NATIVE") && widget.getActionNative().equalsIgnoreCase("android.intent.action.BACK")) {
                                        if(interfaceNFCScanDataSendToServer != null) {
                                            interfaceNFCScanDataSendToServer.dataSentToServer(false, cardModel.getContent());
                                        }
                            }

                        }
                    }

                    // IF AUTO EXECUTION WAS TRUE
                    if(isAutoExecution) {
                        // Only nested autorun requests report the generic success message here; a
                        // top-level reply with no matching action reports nothing.
                        if(interfaceNFCScanDataSendToServer != null) {
                            interfaceNFCScanDataSendToServer.dataSentToServer(true, getResources().getString(R.string.successful));
                        }
                    }

                } else {
                    if(interfaceNFCScanDataSendToServer != null) {
                        // An error reply or an empty element list is reported as true with a null
                        // message.
                        interfaceNFCScanDataSendToServer.dataSentToServer(true, null);
                    }
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult str) {
                // The "" + turns a null failure message into the text "null" rather than passing
                // null on.
                Utils.showToast(thisActivity, "" + str.getFailureMessage());
                Log.e("TwigMe", "" + str.getFailureMessage());
                if(interfaceNFCScanDataSendToServer != null) {
                    interfaceNFCScanDataSendToServer.dataSentToServer(false, null);
                }
            }
        });
    }
}
