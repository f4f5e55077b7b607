/*
 * Runs a fast attendance-marking session: it loads a roster of tag ids with their earlier
 * attendance from the server, then repeatedly opens a camera scanner (after a permission check)
 * and records each recognised tag with a timestamp and a value. Scans also arrive from an NFC
 * callback and from a local broadcast sent while the scanner runs in lock mode. All three paths
 * share the same roster, pending-marks map and 60-second duplicate window. A handler drains the
 * pending marks every minute onto a worker thread. Pressing back sends the rest directly, storing
 * them for later sync if that request fails, before finishing.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.LoadingFragment;
import me.twig.twigme.helpers.NFCInterfaceSingleton;
import me.twig.twigme.helpers.SyncDataDatabaseHelper;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.receivers.SyncDataAlarmReceiver;
import me.twig.twigme.threads.SyncWorkerThread;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import me.twig.zxing.client.android.CaptureActivity;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

public class FastScanAttendanceActivity extends BaseActivity implements
        SyncWorkerThread.Callback, CaptureActivity.InterfaceNFCScanPerformed {
    /**
     * Static, so the request loaded at startup persists across instances; an instance started
     * without a "url" extra reuses whatever the previous one set, or these defaults.
     */
    private static String currentUrl = Constants.BASECARD_URL;
    private static String currentMethod = "POST";
    private static String currentJsonData = null;
    private String extraData;
    private String scanTitle;
    Toolbar toolbar;
    private TransparentProgressDialog transparentProgressDialog;
    /**
     * When true, a mark records the opposite of the roster's value for the tag instead of always
     * true; set from the "toggle" key of the roster response.
     */
    private boolean toggle = false;
    /**
     * Roster filled by initTagsData, mapping tag id to its earlier attendance value. Only ids
     * present here are accepted by any of the three scan paths.
     */
    private HashMap<String, Boolean> inputAttendanceRecord = new HashMap<String, Boolean>();
    /**
     * Marks waiting to be sent, mapping tag id to an object with "timestamp" (epoch seconds) and
     * "value". sendAttendanceData removes entries as it copies them out, so the map holds only
     * marks made since the last send.
     */
    private HashMap<String, JSONObject> outputAttendanceRecord = new HashMap<String, JSONObject>();
    private String targetActionUrl;
    private String targetActionMethod;
    private String targetActionData;
    /**
     * Last JSON body built by sendAttendanceData; the failure callback of the final send stores
     * this string for later syncing.
     */
    private String targetOutputJsonObject;
    ProgressBar progressBar;
    int timepass = 0;
    Handler alertDialogHandler = new Handler();
    Runnable alertDialogHandlerRunnable;
    AlertDialog checkAlertDialog;
    AlertDialog.Builder checkAlertDialogBuilder;
    AlertDialog uncheckAlertDialog;
    AlertDialog.Builder uncheckAlertDialogBuilder;
    String currentTagId;
    Activity thisActivity;
    ToneGenerator toneG;
    BroadcastReceiver getDataInLockModeBroadCastListener;

    private SyncWorkerThread mWorkerThread;
    /**
     * 60,000 ms; also used as SYNC_INTERVAL / 1000 = 60 seconds for the duplicate-scan window.
     */
    private final int SYNC_INTERVAL = 1 * 60 * 1000;
    Handler mHandler = new Handler();
    /**
     * Updated from each scan result and passed back to the scanner in its extra data, so lock mode
     * carries over from one scan to the next.
     */
    private boolean isInLockMode = false;

    FloatingActionsMenu fam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        thisActivity = this;

        initVariables();
        initViews();

        // The target action extras are read only when a "url" extra is present; otherwise they
        // stay null.
        final Intent incomingIntent = getIntent();
        if (null != incomingIntent) {
            if (null != incomingIntent.getStringExtra("url")) {
                targetActionUrl = incomingIntent.getStringExtra("targetActionUrl");
                targetActionMethod = incomingIntent.getStringExtra("targetActionMethod");
                targetActionData = incomingIntent.getStringExtra("targetActionData");
                setCurrentUrlParameters(incomingIntent.getStringExtra("url"), incomingIntent.getStringExtra("method"), incomingIntent.getStringExtra("jsondata"));
            }
        }
        scanTitle = getIntent().getStringExtra("SCAN_TITLE");

        if (getIntent().hasExtra("EXTRA_DATA")) {
            extraData = getIntent().getStringExtra("EXTRA_DATA");
            // Registers this activity as the NFC receiver only when extra data is given; onDestroy
            // unregisters it only if no other receiver has replaced it since.
            NFCInterfaceSingleton.getInstance().setInterfaceNFCScanPerformed(this);
        }

        // Scanning starts only after the roster loads; on failure the activity shows the message
        // and finishes without scanning.
        showScanProgressDialog(true);
        TwigmeAPI.fetch(thisActivity, currentUrl, currentMethod, currentJsonData,
                false, new TwigmeAPI.IAPICallback() {
                    @Override
                    public void success(TwigmeAPI.CallResult result) {
                        showScanProgressDialog(false);
                        initTagsData(result.getResponseText());
                        scanQR();
                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult result) {
                        showScanProgressDialog(false);
                        Utils.showToast(thisActivity, "" + result.getFailureMessage());
                        Log.i("TwigMe", "" + result.getFailureMessage());
                        finish();
                    }
                });

        // The worker thread is started and its handler prepared here, before scheduleSyncing can
        // queue the first task a minute later.
        mWorkerThread = new SyncWorkerThread(this, new Handler(), this);
        mWorkerThread.start();
        mWorkerThread.prepareHandler();
        scheduleSyncing();
        startSyncService();
        listenerForLockMode();
    }


    private void startSyncService() {
        SyncDataAlarmReceiver syncDataAlarmReceiver = new SyncDataAlarmReceiver();
        // Calls cancelAlarm before setAlarm, with the interval taken from the
        // SYNC_DATA_SERVICE_REPEAT_INTERVAL integer resource.
        syncDataAlarmReceiver.cancelAlarm(getApplicationContext());
        int syncInterval = getApplicationContext().getResources().getInteger(R.integer.SYNC_DATA_SERVICE_REPEAT_INTERVAL);
        syncDataAlarmReceiver.setAlarm(getApplicationContext(), syncInterval);
    }

    private void showLoadingFragment() {
        LoadingFragment loadingFragment = new LoadingFragment();
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment, loadingFragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }


    @Override
    protected void onDestroy() {
        // Removing callbacks stops both the minute sync loop and a pending rescan, so neither runs
        // after destruction; marks not yet sent are not flushed here.
        mHandler.removeCallbacksAndMessages(null);
        alertDialogHandler.removeCallbacksAndMessages(null);
        mWorkerThread.quit();
        if (null != getDataInLockModeBroadCastListener)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getDataInLockModeBroadCastListener);
        if (NFCInterfaceSingleton.getInstance().getInterfaceNFCScanPerformed() == this)
            NFCInterfaceSingleton.getInstance().setInterfaceNFCScanPerformed(null);
        super.onDestroy();
    }

    private void test() {
        if (timepass < 99) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toneG.startTone(timepass++, 500);
                    test();
                }
            }, 1000);
        }
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);

        // Not cancelable, so the user cannot dismiss it while the roster load or the final send is
        // in progress.
        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(thisActivity);

        // Both result dialogs are built once and reused for every scan; neither is cancelable, so
        // only the delayed runnable closes them.
        View checkAlertDialogLayout = inflater.inflate(R.layout.check_mark_dialog, null);
        checkAlertDialogBuilder = new AlertDialog.Builder(thisActivity);
        checkAlertDialogBuilder.setView(checkAlertDialogLayout);
        checkAlertDialogBuilder.setCancelable(false);
        checkAlertDialogBuilder.setTitle("Attendance marked!!!");
        checkAlertDialog = checkAlertDialogBuilder.create();

        View uncheckAlertDialogLayout = inflater.inflate(R.layout.uncheck_mark_dialog, null);
        uncheckAlertDialogBuilder = new AlertDialog.Builder(thisActivity);
        uncheckAlertDialogBuilder.setView(uncheckAlertDialogLayout);
        uncheckAlertDialogBuilder.setCancelable(false);
        uncheckAlertDialogBuilder.setTitle(getResources().getString(R.string.notAValidId));
        uncheckAlertDialog = uncheckAlertDialogBuilder.create();
    }

    private void initVariables() {
        // Posted 1.5 s after each handled scan: it closes whichever result dialog is showing and
        // starts the next scan, which keeps scanning continuous.
        alertDialogHandlerRunnable = new Runnable() {
            @Override
            public void run() {
                if (checkAlertDialog.isShowing()) {
                    checkAlertDialog.dismiss();
                }
                if (uncheckAlertDialog.isShowing()) {
                    uncheckAlertDialog.dismiss();
                }
                scanQR();
            }
        };
    }


    /**
     * Synchronized on the activity, so show and dismiss calls from different callbacks cannot
     * interleave.
     */
    synchronized public void showScanProgressDialog(boolean shouldShow) {
        if (shouldShow) {
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Example: {"attendance":{"A1":true,"B2":false},"toggle":true} fills the roster with two ids
     * and turns toggle on. A missing "attendance" key leaves the roster empty, so every tag is
     * then rejected as invalid. A value that is not a JSON boolean raises ClassCastException,
     * which the inner catch does not handle; the outer catch then stops parsing, skipping any
     * remaining keys and the toggle flag.
     */
    private void initTagsData(String responseText) {
        Log.e("TwigMe", "Attendance data:" + responseText);
        try {
            JSONObject resp = new JSONObject(responseText);
            if (resp.has("attendance")) {
                JSONObject rec = resp.getJSONObject("attendance");
                Iterator<String> iterator = rec.keys();

                while (iterator.hasNext()) {
                    String tagId = iterator.next();
                    try {
                        boolean value = (Boolean) rec.get(tagId);
                        inputAttendanceRecord.put(tagId, value);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (resp.has("toggle")) {
                toggle = resp.getBoolean("toggle");
            }
        } catch (Exception e) {
            Log.e("TwigMe", "JSON Exception..." + e.getMessage());
        }
    }

    /**
     * Every scan goes through PermissionManagerActivity first; its result under
     * PERMISSION_REQUEST_CAMERA is what launches the scanner in onActivityResult.
     */
    private void scanQR() {
        Intent intent = new Intent(thisActivity, PermissionManagerActivity.class);
        intent.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
        String cameraAccess = getApplicationContext().getResources().getString(R.string.cameraAccess);
        intent.putExtra("message", cameraAccess);
        startActivityForResult(intent, Constants.PERMISSION_REQUEST_CAMERA);
    }

    private void showCheckAlertDialog() {
        checkAlertDialog.show();
    }

    private void showUncheckAlertDialog() {
        uncheckAlertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelling the scanner (request 913) ends the session the same way back does, sending
        // pending marks before finishing.
        if (resultCode == RESULT_CANCELED && requestCode == 913) {
            onBackPressed();
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.PERMISSION_REQUEST_CAMERA:
                    // The permission activity reports the grant in the "result" extra; if it is
                    // false nothing is launched and the scan loop stops.
                    boolean status = intent.getBooleanExtra("result", false);
                    if (status) {
                        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
                        intentIntegrator.setRequestCode(913);
                        // Extra data is forwarded only when present and not the literal "null"; a
                        // parse failure launches the scanner without it.
                        if (null != extraData && !"null".equals(extraData)) {
                            try {
                                JSONObject extraDataJSON = new JSONObject(extraData);
                                extraDataJSON.put("isInLockMode", isInLockMode);
                                intentIntegrator.setExtraData(extraDataJSON.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (null != scanTitle) {
                            intentIntegrator.initiateScanWithMessage(scanTitle);
                        } else {
                            intentIntegrator.initiateScan();
                        }
                    }
                    break;
                case 913:
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    if (null != result) {
                        String scanContent = result.getContents();
                        // Lock mode reported by the scanner is kept for the next launch and for
                        // onBackPressed.
                        isInLockMode = result.getIsInLockMode();
                        if (null != scanContent) {
                            if (TwigMeChecker.isTwigMeTag(scanContent, true)) {
                                currentTagId = TwigMeChecker.getTwigMeTagFromTwigMeUrl(scanContent);

                                if (inputAttendanceRecord.containsKey(currentTagId)) {
                                    long currentTime = System.currentTimeMillis() / 1000;
                                    try {
                                        if (outputAttendanceRecord.containsKey(currentTagId)) {
                                            // Duplicate check: a tag marked at 1000 s and scanned
                                            // again at 1045 s gives 45 <= 60, so it is ignored and
                                            // the scanner is relaunched at once with no dialog and
                                            // no delayed rescan. After a sync drains the map, the
                                            // same tag is recorded afresh.
                                            if ((currentTime - outputAttendanceRecord.get(currentTagId).getLong("timestamp")) <= SYNC_INTERVAL / 1000) {

                                                Intent intent1 = new Intent(thisActivity, PermissionManagerActivity.class);
                                                intent1.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
                                                String cameraAccess = getApplicationContext().getResources().getString(R.string.cameraAccess);
                                                intent1.putExtra("message", cameraAccess);
                                                startActivityForResult(intent1, Constants.PERMISSION_REQUEST_CAMERA);
                                                return;
                                            }
                                        }
                                        showCheckAlertDialog();

                                        JSONObject outAttendanceJsonObject = new JSONObject();
                                        outAttendanceJsonObject.put("timestamp", currentTime);
                                        // Example: with toggle on, a tag whose roster value is
                                        // false is recorded as true, and one that was true as
                                        // false; the roster itself is not updated, so repeated
                                        // scans record the same value.
                                        if (toggle) {
                                            outAttendanceJsonObject.put("value", !inputAttendanceRecord.get(currentTagId));
                                        } else {
                                            outAttendanceJsonObject.put("value", true);
                                        }
                                        outputAttendanceRecord.put(currentTagId, outAttendanceJsonObject);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    showUncheckAlertDialog();
                                }
                            } else {
                                String notTwigMeTag = getApplicationContext().getResources().getString(R.string.notTwigMeTag);
                                Toast.makeText(this, notTwigMeTag, Toast.LENGTH_LONG).show();
                            }
                            // Posted for valid, invalid and non-TwigMe tags alike; when nothing
                            // was scanned or the result is null it is not posted, so the scan loop
                            // stops there.
                            alertDialogHandler.postDelayed(alertDialogHandlerRunnable, 1500);
                        } else {
                            String nothing_was_scanned = getApplicationContext().getResources().getString(R.string.nothing_was_scanned);
                            Toast.makeText(this, nothing_was_scanned, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String failed_to_get_qr_scan_result = getApplicationContext().getResources().getString(R.string.failed_to_get_qr_scan_result);
                        Toast.makeText(this, failed_to_get_qr_scan_result, Toast.LENGTH_LONG).show();
                    }
                    break;
                // A result under this request code restarts the scan flow through the permission
                // check.
                case 49374:
                    scanQR();
                    break;
            }
        }
    }

    /**
     * Writes the static fields, so the values outlive this instance.
     */
    public void setCurrentUrlParameters(String url, String method, String jsonData) {
        currentUrl = url;
        currentMethod = method;
        currentJsonData = jsonData;
    }

    public void scheduleSyncing() {
        // Reposts itself after each run, so marks are sent every 60 s, starting one interval after
        // creation, until onDestroy clears the handler.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                sendAttendanceData(false);
                mHandler.postDelayed(this, SYNC_INTERVAL);
            }
        }, SYNC_INTERVAL);
    }

    //    If attendance data is sent from onBackPressed() then finishActivity is true, rest time false
    private void sendAttendanceData(final boolean finishActivity) {
        Log.e("TwigMe", "sendAttendanceData");
        Log.e("TwigMe", "Target Action:" + targetActionUrl + ", method:" + targetActionMethod + ", data:" + targetActionData);

        try {
            // Target data, if not null, must parse as a JSON object; its fields are kept and
            // "attendance" is added or replaced. A JSONException here skips the whole send before
            // any mark is removed.
            JSONObject targetJsonObject = targetActionData == null ? new JSONObject() : new JSONObject(targetActionData);

            // Iterates a copy so entries can be removed from the live map inside the loop without
            // ConcurrentModificationException; each removed mark now travels only in this request.
            final Iterator it = new HashMap<String, JSONObject>(outputAttendanceRecord).entrySet().iterator();
            JSONObject attendanceJSONData = new JSONObject();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                attendanceJSONData.put((String) pair.getKey(), pair.getValue());
                outputAttendanceRecord.remove(pair.getKey());
            }
            targetJsonObject.put("attendance", attendanceJSONData);
            targetOutputJsonObject = targetJsonObject.toString();

            if (!finishActivity) {
                // Periodic sends are queued on the worker thread as task type 1 even when the
                // attendance object is empty.
                mWorkerThread.queueTask(1, new SyncDataModel(targetActionUrl, targetActionMethod, targetOutputJsonObject));
            } else {
                // With nothing to send, back finishes at once; otherwise finish waits for the
                // request's callback.
                if (targetJsonObject.getJSONObject("attendance").length() == 0) {
                    finish();
                } else {
                    showScanProgressDialog(true);
                    TwigmeAPI.fetch(thisActivity, targetActionUrl, targetActionMethod, targetJsonObject.toString(),
                            false, new TwigmeAPI.IAPICallback() {
                                @Override
                                public void success(TwigmeAPI.CallResult result) {
                                    showScanProgressDialog(false);
                                    finish();
                                }

                                @Override
                                public void failure(TwigmeAPI.CallResult result) {
                                    // The unsent body is written to the sync database stamped with
                                    // the current time in seconds and the alarm is re-armed; the
                                    // activity then finishes either way.
                                    SyncDataDatabaseHelper syncDataDatabaseHelper = new SyncDataDatabaseHelper(getApplicationContext());
                                    try {
                                        syncDataDatabaseHelper.open();
                                        long currentTimeInSeconds = System.currentTimeMillis() / 1000;
                                        syncDataDatabaseHelper.createEntrySyncUrl(targetActionUrl, targetActionMethod, targetOutputJsonObject, currentTimeInSeconds, currentTimeInSeconds, 0);
                                    } catch (Exception exp) {
                                        exp.printStackTrace();
                                    } finally {
                                        syncDataDatabaseHelper.close();
                                    }

                                    SyncDataAlarmReceiver syncDataAlarmReceiver = new SyncDataAlarmReceiver();
                                    syncDataAlarmReceiver.cancelAlarm(getApplicationContext());
                                    int syncInterval = getApplicationContext().getResources().getInteger(R.integer.SYNC_DATA_SERVICE_REPEAT_INTERVAL);
                                    syncDataAlarmReceiver.setAlarm(getApplicationContext(), syncInterval);
                                    showScanProgressDialog(false);
                                    Utils.showToast(thisActivity, "" + result.getFailureMessage());
                                    Log.i("TwigMe", "" + result.getFailureMessage());
                                    finish();
                                }
                            });
                }
            }
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        try {
            // In lock mode, with a "lockScreen" key in the extra data, lock task is stopped on
            // Lollipop and later when the app is in lock task mode; failures are only logged, so
            // sending still happens.
            if (extraData != null) {
                JSONObject extraData_JSON = new JSONObject(extraData);
                extraData_JSON.put("isInLockMode", isInLockMode);
                try {
                    if (extraData_JSON.has("lockScreen") && isInLockMode) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Utils.isAppInLockTaskMode(getApplicationContext()))
                            stopLockTask();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // super.onBackPressed is not called; sendAttendanceData decides when the activity
        // finishes.
        sendAttendanceData(true);
    }

    private void listenerForLockMode() {
        // Handles scans made while the scanner runs in lock mode, which arrive as local broadcasts
        // instead of activity results. It answers with a
        // "show_attendance_marked_unmarked_in_lock_mode" broadcast whose status is true for any
        // roster tag, and false for unknown tags, non-TwigMe text or an empty scan.
        getDataInLockModeBroadCastListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("scan_perform_in_lock_mode")) {
                    String resultText = intent.getStringExtra("resultText");
                    if (resultText != null) {
                        if (TwigMeChecker.isTwigMeTag(resultText, true)) {
                            currentTagId = TwigMeChecker.getTwigMeTagFromTwigMeUrl(resultText);
                            if (inputAttendanceRecord.containsKey(currentTagId)) {
                                long currentTime = System.currentTimeMillis() / 1000;
                                try {
                                    // The true status is sent before the duplicate check, so a
                                    // duplicate within 60 s still reports success but keeps its
                                    // first timestamp.
                                    Intent markedUnmarkedIntent = new Intent("show_attendance_marked_unmarked_in_lock_mode");
                                    markedUnmarkedIntent.putExtra("status", true);
                                    LocalBroadcastManager.getInstance(FastScanAttendanceActivity.this).sendBroadcast(markedUnmarkedIntent);

                                    if (outputAttendanceRecord.containsKey(currentTagId)) {
                                        if ((currentTime - outputAttendanceRecord.get(currentTagId).getLong("timestamp")) <= SYNC_INTERVAL / 1000) {
                                            Utils.showToast(getApplicationContext(), "Attendance marked!!!");
                                            return;
                                        }
                                    }
                                    Utils.showToast(getApplicationContext(), "Attendance marked!!!");

                                    JSONObject outAttendanceJsonObject = new JSONObject();
                                    outAttendanceJsonObject.put("timestamp", currentTime);
                                    if (toggle) {
                                        outAttendanceJsonObject.put("value", !inputAttendanceRecord.get(currentTagId));
                                    } else {
                                        outAttendanceJsonObject.put("value", true);
                                    }
                                    outputAttendanceRecord.put(currentTagId, outAttendanceJsonObject);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Returning here skips the false-status broadcast below.
                                return;
                            } else {
                                Utils.showToast(FastScanAttendanceActivity.this, getResources().getString(R.string.notAValidId));
                            }
                        } else {
                            String notTwigMeTag = getApplicationContext().getResources().getString(R.string.notTwigMeTag);
                            Utils.showToast(FastScanAttendanceActivity.this, notTwigMeTag);
                        }
                    } else {
                        String nothing_was_scanned = getApplicationContext().getResources().getString(R.string.nothing_was_scanned);
                        Utils.showToast(FastScanAttendanceActivity.this, nothing_was_scanned);
                    }
                    Intent markedUnmarkedIntent = new Intent("show_attendance_marked_unmarked_in_lock_mode");
                    markedUnmarkedIntent.putExtra("status", false);
                    LocalBroadcastManager.getInstance(FastScanAttendanceActivity.this).sendBroadcast(markedUnmarkedIntent);
                }
            }
        };
        // Registered once per creation and removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(getDataInLockModeBroadCastListener, new IntentFilter("scan_perform_in_lock_mode"));
    }

    @Override
    public boolean afterNFCScanDataReceived(String data) {
        Log.e("TwigMe", "Interface called and value=" + data);
        Log.e("TwigMe", "NFC scan data interface received for processing");
        if (data != null) {
            if (TwigMeChecker.isTwigMeTag(data, true)) {
                currentTagId = TwigMeChecker.getTwigMeTagFromTwigMeUrl(data);
                if (inputAttendanceRecord.containsKey(currentTagId)) {
                    Log.e("TwigMe", "NFC scan data found in allowed user");
                    long currentTime = System.currentTimeMillis() / 1000;
                    try {
                        if (outputAttendanceRecord.containsKey(currentTagId)) {
                            if ((currentTime - outputAttendanceRecord.get(currentTagId).getLong("timestamp")) <= SYNC_INTERVAL / 1000) {
                                return true;
                            }
                        }
                        JSONObject outAttendanceJsonObject = new JSONObject();
                        outAttendanceJsonObject.put("timestamp", currentTime);
                        if (toggle) {
                            outAttendanceJsonObject.put("value", !inputAttendanceRecord.get(currentTagId));
                        } else {
                            outAttendanceJsonObject.put("value", true);
                        }
                        outputAttendanceRecord.put(currentTagId, outAttendanceJsonObject);
                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Utils.showToast(this, getResources().getString(R.string.notAValidId));
                }
            } else {
                Utils.showToast(this, "Not a Twig me Tag !");
            }
        } else {
            Utils.showToast(this, "Nothing was scanned !");
        }
        return false;
    }

    @Override
    public void onDataSyncFailure(final int type, TwigmeAPI.CallResult result) {

    }

    @Override
    public void onDataSyncSuccess(int type, TwigmeAPI.CallResult result) {

    }
}
