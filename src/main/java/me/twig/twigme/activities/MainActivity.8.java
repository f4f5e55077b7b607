/*
 * Loads and shows the main screen's card pages from the server, showing a cached offline response
 * first when one exists. executeAPI builds the request URL from the selected user context and the
 * request options, renders any cached entry from OfflineDbHelper at once, then calls
 * TwigmeAPI.fetch. On success it either renders the network result or, when a cached page is
 * already on screen and differs, offers the new one through a snackbar. On failure it rolls back
 * currentLevel, restores the context spinner, retries login or the dashboard, or shows a
 * no-connectivity state. onDestroy releases location updates, database helpers and local
 * receivers, and starts background tasks that prune temporary image folders through
 * deleteDirectory.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Spinner;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.RecentlySearchedDbHelper;
import me.twig.twigme.helpers.RecentlyVisitedDbHelper;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.helpers.UpdateCardsParam;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.receivers.BluetoothScanBroadcastReceiver;
import me.twig.twigme.receivers.WifiScanBroadcastReceiver;
import me.twig.twigme.util.Utils;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {


    /**
     * Static, so every instance of this activity shares it. It is passed to fetch as the request
     * id and compared with result.getId(), so a late response for another level never raises the
     * "newer content" snackbar. It is decremented when a new-page request fails with no cache.
     */
    private static int currentLevel;
    Activity thisActivity;
    WifiScanBroadcastReceiver mWifiScanReceiver;
    LocationManager mlocManager;
    LocationListener mlocListener;
    private Spinner spinner_context;
    /**
     * When non-empty, every request carries the spinner's selected user tag, and a failed request
     * puts the spinner back on contextLastSelectedPosition.
     */
    List<ContextModel> contextUserList = new ArrayList<ContextModel>();
    private boolean contextIsLoaded = false;
    private int contextLastSelectedPosition = 0;
    private BroadcastReceiver mNotificationBroadcastReceiver; //notifications

    private TransparentProgressDialog transparentProgressDialog;
    private BroadcastReceiver getNewVersionAvailableBroadCastListener;
    private CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;
    private RecentlyVisitedDbHelper recentlyVisitedDbHelper;
    private RecentlySearchedDbHelper recentlySearchedDbHelper;
    private BroadcastReceiver dashboardResponseThroughLoginGotBroadCastListener;
    /**
     * Counts unexplained dashboard failures. The first such failure on an empty back stack
     * triggers one dashboard refresh. A failure while it is above zero shows the no-internet
     * layout and resets it to 0.
     */
    private int reAttemptToShowDashboard = 0;
    /**
     * Rebuilt from the APILocalHelper returned with each result. The snackbar click handler reads
     * this field when clicked, not when created, so a later request may have replaced it by then.
     */
    private UpdateCardsParam updateCardsParam = null;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothScanBroadcastReceiver mBluetoothScanReceiver;

    /**
     * samePage, retainState and isSearchFilterSortResult are only passed through to updateCards.
     * do_not_store_in_history only decides whether a failure rolls back currentLevel.
     */
    public void executeAPI(final String url, final String method, final String params, final String options, final boolean samePage, final boolean retainState,
            final boolean isSearchFilterSortResult, final boolean do_not_store_in_history) {
        String urlNew = url;

        if (contextUserList.size() > 0) {
            try {
                JSONObject usersParamJSONObject = new JSONObject();

                // If the spinner has no selection this throws. The catch below then shows a
                // generic toast and returns before any cache lookup or request.
                ContextModel contextModel = (ContextModel) spinner_context.getSelectedItem();
                String userTagId = contextModel.getUsertagid();

                usersParamJSONObject.put("selected", userTagId);

                // Picks the separator from the URL's existing query. For example, "/cards" becomes
                // "/cards?users={\"selected\":\"7\"}", while "/cards?p=1" gets "&users=" appended.
                // The JSON is appended as is, while the timezone value below goes through
                // Uri.encode.
                if (Uri.parse(url).getQueryParameterNames().size() == 0) {
                    urlNew = (url.concat("?users=").concat(usersParamJSONObject.toString()));
                } else {
                    urlNew = (url.concat("&users=").concat(usersParamJSONObject.toString()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToast(getApplicationContext(), null);
                return;
            }
        }

        int cardTableIndex = -1;
        if (options != null) {
            try {
                // A malformed options string is only logged. The request still proceeds, without
                // the timezone parameter and with cardTableIndex left at -1.
                JSONObject requestOptionsObject = new JSONObject(options);
                if (requestOptionsObject.has("sendTimeZone")) {
                    boolean sendTimeZone = requestOptionsObject.getBoolean("sendTimeZone");
                    if (sendTimeZone) {
                        // urlNew is parsed again, not url, because the users step may already have
                        // added the "?".
                        if (Uri.parse(urlNew).getQueryParameterNames().size() == 0)
                            urlNew = (urlNew.concat("?timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset())));
                        else
                            urlNew = (urlNew.concat("&timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset())));
                    }
                }
                if (requestOptionsObject.has("card_in_tab_table_index")) {
                    cardTableIndex = requestOptionsObject.getInt("card_in_tab_table_index");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        OfflineDbHelper helper = new OfflineDbHelper(getApplicationContext());

        helper.open();

        // GET lookups pass false as the last argument of getOfflineEntry, all other methods pass
        // true. Either way the lookup receives the final URL, including the users and timezone
        // parameters.
        final String offline_response;
        if (method.equalsIgnoreCase("GET"))
            offline_response = helper.getOfflineEntry(urlNew, method, params, false);
        else
            offline_response = helper.getOfflineEntry(urlNew, method, params, true);
        helper.close();

        // A cached page is rendered immediately, without workflow parameters, before the network
        // call starts.
        if (offline_response != null) {
            updateCards(offline_response, samePage, retainState, -1, isSearchFilterSortResult, null);
        }
        // Decides the behaviour of both callbacks. It goes to fetch negated, makes success render
        // directly only when nothing was cached, and limits failure toasts and rollbacks to the
        // uncached case.
        final boolean isCacheResponseEmpty = offline_response == null;
        //Snackbar
        dismissSnackBar(false);

        APILocalHelper apiLocalHelper = null;

        //Workflow-Task
        if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {


            // Marker text is stripped from the URL before it is sent. Only the first matching
            // branch applies: workflow view marker, then cell-clicked marker, then a table index
            // from the options.
            if (urlNew.contains("isWorkFlowTasksView=true")) {
                urlNew = urlNew.replace("isWorkFlowTasksView=true", "");
                apiLocalHelper = new APILocalHelper();
                apiLocalHelper.setWorkflowTaskView(true);
            } else if (urlNew.contains("###table_cell_clicked###")) {
                urlNew = urlNew.replace("###table_cell_clicked###", "");
                apiLocalHelper = new APILocalHelper();
                apiLocalHelper.setWorkflowTaskView(true);
                apiLocalHelper.setOnRefreshRemoveTillTopAndThenRefresh(true);


            } else if (cardTableIndex != -1) {
                apiLocalHelper = new APILocalHelper();
                apiLocalHelper.setCardInTableIndex(cardTableIndex);
                apiLocalHelper.setOnRefreshRemoveTillTopAndThenRefresh(true);
            }

        }

        //Workflow-Task end;

        TwigmeAPI.fetch(thisActivity, currentLevel, urlNew, method, params, !isCacheResponseEmpty, apiLocalHelper, new TwigmeAPI.IAPICallback() {
            // Stops the progress indicators and clears the no-internet layout before deciding
            // whether to render the response or offer it.
            @Override
            public void success(final TwigmeAPI.CallResult result) {

                // stop animating Icon
                showScanProgress(false);
                setLayNoInternetConnectionVisibility(false);
                dismissCustomDialog();

                dismissSnackBar(false);
                updateCardsParam = null;
                //Workflow-Task

                if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                    // The tab page is set only for a non-negative index, and the refresh flag only
                    // when it is true, leaving the UpdateCardsParam defaults otherwise.
                    if (result.getApiLocalHelper() != null) {

                        updateCardsParam = new UpdateCardsParam();
                        updateCardsParam.setWorkflowTaskView(result.getApiLocalHelper().isWorkflowTaskView());
                        if (result.getApiLocalHelper().getCardInTableIndex() >= 0)
                            updateCardsParam.setTabPageNumber(result.getApiLocalHelper().getCardInTableIndex());
                        if (result.getApiLocalHelper().isOnRefreshRemoveTillTopAndThenRefresh())
                            updateCardsParam.setOnRefreshRemoveTillTopAndThenRefresh(result.getApiLocalHelper().isOnRefreshRemoveTillTopAndThenRefresh());
                    }
                }
                // With no cache shown, the response is rendered directly. Otherwise it is offered
                // only if the user is still on the same level and the text differs from the cached
                // copy.
                if (isCacheResponseEmpty) {
                    if (Constants.IS_WORKFLOW_TYPE_BUSINESS && result.getApiLocalHelper() != null)
                        updateCards(result.getResponseText(), samePage, retainState, -1, isSearchFilterSortResult, updateCardsParam);
                    else
                        updateCards(result.getResponseText(), samePage, retainState, -1, isSearchFilterSortResult, null);
                } else {
                    if (offline_response != null && currentLevel == result.getId() && !offline_response.contentEquals(result.getResponseText())) {
                        snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.snack_bar_offline_message),
                                Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Accepting the snackbar always renders as the same page, whatever
                                // samePage the request had.
                                updateCards(result.getResponseText(), true, retainState, -1, isSearchFilterSortResult, updateCardsParam);
                            }
                        });

                        // Overrides LENGTH_INDEFINITE, so the offer disappears after 5000 ms.
                        snackbar.setDuration(5000);
                        snackbar.show();
                    }
                }
                setLayNoInternetConnectionVisibility(false);
                stopRefresh();
            }

            @Override
            public void failure(final TwigmeAPI.CallResult result) {

                showScanProgress(false);
                // No toast when a cached page is already showing, or for error code 3, which
                // instead leads to the autoLogin attempt below.
                if (!isCacheResponseEmpty || result.getErrorCode() == 3) {
                    //don't show anything
                } else {
                    Utils.showToast(thisActivity, "" + result.getFailureMessage());
                }


                Log.e("TwigMe", "Unable to fetch cards..");
                Utils.logComplete("" + result.getFailureMessage());

                stopRefresh();
                // re-enable user selection feature as other APIs are complete now
                if (contextUserList.size() > 0) {

                    // Lets context selection work again and returns the spinner to the last
                    // position whose request was accepted, so the visible selection matches the
                    // content.
                    contextIsLoaded = false;
                    if (contextLastSelectedPosition != spinner_context.getSelectedItemPosition()
                            ) {
                        spinner_context.setSelection(contextLastSelectedPosition);
                    }
                }


                // Undoes one level only for a request that had no cache, was meant to open a new
                // page and was to be kept in history. Same-page and history-less requests never
                // changed the level.
                if (isCacheResponseEmpty && !samePage && !do_not_store_in_history) {

                    currentLevel--; // reset currentLevel
                }

                // try reauth the user;
                if (result.getErrorCode() == 3) {
                    try {
                        // A successful re-login renders its response only when no fragment is on
                        // the back stack. A failed one shows a toast if the user still counts as
                        // logged in, and otherwise opens AuthenticationActivity.
                        TwigmeAPI.autoLogin(MainActivity.this, new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult result) {
                                setLayNoInternetConnectionVisibility(false);
                                if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                                    updateCards(result.getResponseText(), samePage, retainState, -1, false, null);
                                }
                                stopRefresh();
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult result) {
                                if (Utils.checkUserIsLoggedIn(getApplicationContext()))
                                    Utils.showToast(getApplicationContext(), null);
                                else {

                                    Intent authActivityIntent = new Intent(MainActivity.this, AuthenticationActivity.class);
                                    // Clearing the task means Back cannot return to this finished
                                    // activity after login is shown.
                                    authActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(authActivityIntent);
                                    finish();

                                }
                            }
                        });
                    } catch (RuntimeException e) {
                        // A RuntimeException from autoLogin is handled like a failed login for a
                        // logged-out user.
                        Log.i("TwigMe_Auth", e.toString());
                        Intent authActivityIntent = new Intent(MainActivity.this, AuthenticationActivity.class);
                        authActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(authActivityIntent);
                        finish();
                    }
                }

                // Applies only when a cached page is on screen and either the failure message or
                // the response text equals one of the two offline strings. Then an offline-mode
                // snackbar is shown for 5000 ms.
                if ((!isCacheResponseEmpty) && ((result.getFailureMessage() != null && (result.getFailureMessage().equals(getResources().getString(R.string.no_internet_connection_message)) ||
                        result.getFailureMessage().equals(getResources().getString(R.string.not_connect_to_internet_or_slow))))
                        || (result.getResponseText() != null && (result.getResponseText().equals(getResources().getString(R.string.no_internet_connection_message)) || result.getResponseText().equals(getResources().getString(R.string.not_connect_to_internet_or_slow)))))) {

                    updateCardsParam = null;
                    //Workflow-Task

                    if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                        if (result.getApiLocalHelper() != null) {

                            updateCardsParam = new UpdateCardsParam();
                            updateCardsParam.setWorkflowTaskView(result.getApiLocalHelper().isWorkflowTaskView());
                            if (result.getApiLocalHelper().getCardInTableIndex() >= 0)
                                updateCardsParam.setTabPageNumber(result.getApiLocalHelper().getCardInTableIndex());
                            if (result.getApiLocalHelper().isOnRefreshRemoveTillTopAndThenRefresh())
                                updateCardsParam.setOnRefreshRemoveTillTopAndThenRefresh(result.getApiLocalHelper().isOnRefreshRemoveTillTopAndThenRefresh());
                        }
                    }

                    //Snackbar
                    createSnackBar(getResources().getString(R.string.snack_bar_offline_message_for_offline_mode), true, 5000);
                }

                // Applies only when nothing was cached. For example, with an empty back stack and
                // an unrecognised message, the first failure sets the counter to 1 and reloads the
                // dashboard. If that fails too, the counter is above zero, so the no-internet
                // layout appears and the counter resets. A null message, an offline message or the
                // timeout message goes straight to the layout.
                if (isCacheResponseEmpty && getSupportFragmentManager().getBackStackEntryCount() <= 0 &&
                        (result.getFailureMessage() == null
                                || result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.no_internet_connection_message))
                                || result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.not_connect_to_internet_or_slow))
                                || result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.connection_time_out))
                                ||
                                reAttemptToShowDashboard > 0))

                {
                    reAttemptToShowDashboard = 0;
                    setLayNoInternetConnectionVisibility(true);
                } else if (isCacheResponseEmpty && getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                    reAttemptToShowDashboard += 1;
                    // Reissues the dashboard request as a GET. Its own failure comes back through
                    // this callback with the counter raised.
                    refresh(Constants.DASHBOARD_URL, "GET", false, false);
                } else if (isCacheResponseEmpty && getSupportFragmentManager().getBackStackEntryCount() > 0 && ((result.getFailureMessage() != null && (result.getFailureMessage().equals(getResources().getString(R.string.no_internet_connection_message)) ||
                        result.getFailureMessage().equals(getResources().getString(R.string.not_connect_to_internet_or_slow))))
                        || (result.getResponseText() != null && (result.getResponseText().equals(getResources().getString(R.string.no_internet_connection_message)) || result.getResponseText().equals(getResources().getString(R.string.not_connect_to_internet_or_slow)))))) {

                    dismissSnackBar(false);
                    try {
                        // A minimal card structure holding only the no-results text, so a page
                        // deeper in the back stack shows a connectivity notice instead of a blank
                        // screen.
                        JSONObject cardStructureJSONObject = new JSONObject();
                        cardStructureJSONObject.put("no_results_pri_text", getResources().getString(R.string.main_screen_no_connectivity_please_check));

                        showNoResultsFound(cardStructureJSONObject.toString());
                    } catch (Exception mE) {
                        mE.printStackTrace();
                    }
                }
            }
        });
    }

    private void registerWifiReceiver() {
        // Asks PermissionManagerActivity for fine location with an explanatory message. Request
        // code 204 identifies that result when it comes back to this activity.
        Intent permissionIntent = new Intent(thisActivity, PermissionManagerActivity.class);
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        permissionIntent.putExtra("permissionNames", permissions);
        permissionIntent.putExtra("message", getApplicationContext().getResources().getString(R.string.locationAccessForBusinessesServicesEvents));
        startActivityForResult(permissionIntent, 204);
    }

    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        // Covers adapter on/off changes, each device found, and the start and end of discovery,
        // all delivered to a receiver that holds this activity.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        mBluetoothScanReceiver = new BluetoothScanBroadcastReceiver(MainActivity.this);
        registerReceiver(mBluetoothScanReceiver, filter);
    }

    private void registerBroadcastReceivers() {
        registerBluetoothReceiver();
        registerWifiReceiver();
    }

    private void unregisterBroadcastReceivers() {
        unregisterBluetoothReceiver();
        unregisterWifiReceiver();
    }

    private void unregisterBluetoothReceiver() {
        // Discovery is cancelled before unregistering, so the adapter does not keep scanning once
        // no receiver listens.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Catching it means a missed or repeated registration only logs a stack
            // trace.
            unregisterReceiver(mBluetoothScanReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void unregisterWifiReceiver() {
        try {
            // As with Bluetooth, an unregistered receiver only produces a logged
            // IllegalArgumentException.
            unregisterReceiver(mWifiScanReceiver);
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        getSupportFragmentManager().findFragmentById(R.id.fragment);

        // The no-internet layout is skipped when the activity was started with a dashboard
        // response delivered by login, because that content needs no network.
        if (!Utils.isInternetAvailable(MainActivity.this) && !(getIntent().hasExtra("dashboard_response_in_login"))) {

            setLayNoInternetConnectionVisibility(true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mlocManager != null) {
            // removeUpdates runs only when fine or coarse location permission is held.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mlocManager.removeUpdates(mlocListener);
            }
        }
        recentlyVisitedDbHelper.close();
        recentlySearchedDbHelper.close();

        // Local broadcast receivers are unregistered from LocalBroadcastManager, matching how they
        // are registered, not through the activity's own unregisterReceiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationBroadcastReceiver); //notifications

        // Three temp image folders under the app's external files directory are pruned in the
        // background, with thresholds of 20, 20 and 10 entries passed as strings.
        new DeleteAppTempCachedBusinessImages().execute(new String[]{getApplicationContext().getExternalFilesDir(null).getAbsolutePath()
                + File.separator + "images" + File.separator + "BusinessBackgroundImageTemp", String.valueOf(20)});
        new DeleteAppTempCachedBusinessImages().execute(new String[]{getApplicationContext().getExternalFilesDir(null).getAbsolutePath()
                + File.separator + "images" + File.separator + "BusinessToolbarBackgroundImageTemp", String.valueOf(20)});
        new DeleteAppTempCachedBusinessImages().execute(new String[]{getApplicationContext().getExternalFilesDir(null).getAbsolutePath()
                + File.separator + "images" + File.separator + "BusinessShortcutImageTemp", String.valueOf(10)});

        if (transparentProgressDialog != null) {
            transparentProgressDialog.dismiss();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(getNewVersionAvailableBroadCastListener);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardResponseThroughLoginGotBroadCastListener);


    }

    // Deletes the directory, first clearing its contents when it holds more entries than the threshold
    public static boolean deleteDirectory(File dir, int threshold) {
        // A missing directory skips to dir.delete(), which returns false. For example, with
        // threshold 20, a folder of 25 entries has every file deleted and every subfolder handled
        // recursively with the same threshold, then the folder itself is deleted. A folder of 15
        // entries keeps its contents, and File.delete() returns false on a non-empty directory.
        // The results of the recursive calls and file deletes are ignored.
        if (dir.exists()) {

            File[] files = dir.listFiles();

            // listFiles returns null when the path is not a readable directory. That case reports
            // success without deleting anything.
            if (files == null) return true;
            if (files.length > threshold) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i], threshold);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }

        return (dir.delete());
    }

    /**
     * Runs deleteDirectory off the main thread so pruning does not delay onDestroy. Only
     * doInBackground does any work.
     */
    public class DeleteAppTempCachedBusinessImages extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Expects exactly two arguments: the directory path, then the threshold as a decimal
            // string. Integer.parseInt throws NumberFormatException for anything else.
            String dirPath = arg0[0];
            String threshold = arg0[1];
            File dir = new File(dirPath);
            deleteDirectory(dir, Integer.parseInt(threshold));
            return null;
        }

        @Override
        protected void onPostExecute(final String permanentDirFilePath) {
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

    }


}
