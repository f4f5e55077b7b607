/*
 * Main screen activity that routes incoming intents through a login check, shows web and
 * no-results fragments over the main content, tracks scanned tag IDs and starts the location, NFC
 * and permission flows. onNewIntent sorts a link into account activation, password reset or other:
 * activation opens a WebViewFragment, reset goes to setPasswordReset (a dummy-user login, then an
 * interaction fetch handed to InteractionActivity), and everything else goes through tryLogin
 * before handleIntent. The two tag lists, apiResponseSource, the static currentUrl and
 * locationRefresh, and the progress dialog are shared by several methods. thisActivity,
 * mlocManager, mlocListener, transparentProgressDialog and both db helpers must be assigned before
 * the methods that use them run.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;
import me.twig.collapsibleToolbar.HeaderView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.WebViewFragment;
import me.twig.twigme.helpers.RecentlySearchedDbHelper;
import me.twig.twigme.helpers.RecentlyVisitedDbHelper;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.util.Utils;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
    /**
     * Used as the title of the location-services alerts; a null value gives a dialog without a
     * title.
     */
    String title;
    /**
     * Holds the raw response text first; setPasswordReset then replaces the whole object with the
     * Gson-parsed instance so its error flag can be read.
     */
    ApiResponseSource apiResponseSource = new ApiResponseSource();
    /**
     * Receives the updates requested in initFetchNearbyTags; it must be set before that request is
     * made.
     */
    LocationListener mlocListener;
    /**
     * Must be non-null before initFetchNearbyTags or initLocationTrack run, because both query
     * provider status on it first.
     */
    LocationManager mlocManager;
    /**
     * Distinct tag IDs in scan order; addTag is the only writer and skips duplicates, and
     * removeAllTags clears it together with allScannedTagIDs.
     */
    final ArrayList<String> scannedTagIDs = new ArrayList<String>();
    /**
     * Every distinct tag ID seen; isAlreadyScanned reads only this list.
     */
    final ArrayList<String> allScannedTagIDs = new ArrayList<String>();
    HeaderView toolbarHeaderView;
    /**
     * Static, so the flag is shared by every instance in the process; it is set to true once
     * network location updates are requested.
     */
    static boolean locationRefresh;
    /**
     * Read and written only through isManualScan and setManualScan.
     */
    boolean manualScan = false;
    /**
     * Context for dialogs and intents started from the callbacks below.
     */
    Activity thisActivity;

    /**
     * Static, so the value outlives a recreated activity within the same process; it starts at the
     * dashboard and onNewIntent replaces it with an activation link.
     */
    private static String currentUrl = Constants.DASHBOARD_URL;

    /**
     * Shown and dismissed only through the synchronized showScanProgressDialog.
     */
    private TransparentProgressDialog transparentProgressDialog;

    private RecentlyVisitedDbHelper recentlyVisitedDbHelper;
    private RecentlySearchedDbHelper recentlySearchedDbHelper;

    /**
     * Snapshot of saved queries, rebuilt by searchTags after each new query is stored.
     */
    private String[] searchSuggestions;



    /**
     * If both GPS and network providers are off, prompts the user to open location settings;
     * otherwise, when fine or coarse permission is granted, asks for network-provider updates and
     * shows the progress dialog. With neither permission granted, nothing happens.
     */
    public void initFetchNearbyTags(){
        boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(!gpsEnabled && !networkEnabled){
            final AlertDialog alertDialog = new AlertDialog.Builder(thisActivity)
                    .setTitle(title)
                    .setMessage(getApplicationContext().getResources().getString(R.string.canNotAccessLocationServices))
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Request code 916 tells this return from settings apart from the 922
                            // used by initLocationTrack.
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 916);
                        }
                    })
                    .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
            // The title is set again after show() on the dialog that was returned.
            alertDialog.setTitle(title);
        } else {

            if (mlocManager != null && (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // A minimum time of 0 ms and a minimum distance of 0 m mean every fix the provider
                // produces is delivered to mlocListener.
                mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, mlocListener);
                locationRefresh = true;
                showScanProgress(true);
            }
        }
    }



    /**
     * Starts PermissionManagerActivity with a one-element array naming fine location and a message
     * explaining why it is needed; the outcome returns with request code 207.
     */
    public void canTrackLocation() {
        Intent permissionIntent = new Intent(thisActivity, PermissionManagerActivity.class);
        String[] permissionNames = new String[1];
        permissionNames[0] = Manifest.permission.ACCESS_FINE_LOCATION;
        permissionIntent.putExtra("permissionNames", permissionNames);
        permissionIntent.putExtra("message", getApplicationContext().getResources().getString(R.string.locationAccessForTrackLocation));
        startActivityForResult(permissionIntent, 207);
    }


    /**
     * Same provider check as initFetchNearbyTags; when a provider is on, opens
     * LTShareLocationActivity with share_location set, forwarding any action data that is still
     * pending.
     */
    public void initLocationTrack() {

        boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(!gpsEnabled && !networkEnabled){
            final AlertDialog alertDialog = new AlertDialog.Builder(thisActivity)
                    .setTitle(title)
                    .setMessage(getApplicationContext().getResources().getString(R.string.canNotAccessLocationServices))
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 922);
                        }
                    })
                    .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
            alertDialog.setTitle(title);

        } else {

            Intent sl = new Intent(thisActivity, LTShareLocationActivity.class);
            // read shared data from shared preference if not null than data will be sent
            SharedPreferences sharedPref = getSharedPreferences("SHARE_LOCATION_ACTION_DATA", Context.MODE_PRIVATE);
            String sharedData = sharedPref.getString("SHARE_LOCATION_ACTION_DATA", null);
            // A null or empty string counts as nothing pending, so the data is forwarded only
            // once.
            if (sharedData != null && sharedData.length() > 0) {
                sl.putExtra("shared_action_data", sharedData);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Writes an empty string instead of removing the key; the length check above
                // treats it as absent on the next call.
                editor.putString("SHARE_LOCATION_ACTION_DATA", "");
                // commit() writes synchronously, so the cleared value is stored before the new
                // activity starts.
                editor.commit();
            }
            sl.putExtra("share_location", true);
            startActivity(sl);
            Activity mainActivity = this;
            // Called right after startActivity so the custom enter and exit animations replace the
            // default transition.
            mainActivity.overridePendingTransition(R.anim.enter,R.anim.exit);
        }
    }

    /**
     * queryString must be non-null. An empty query only shows a toast; otherwise the query is
     * saved with the current time, the suggestions are rebuilt, and a POST body such as
     * {"searchQuery":"cafe"} is sent to SEARCH_URL through refresh.
     */
    public void searchTags(String queryString) {
        if (queryString.length() > 0) {
            recentlySearchedDbHelper.saveSearchQuery(queryString, new Date());
            // The saved list is copied into an array of exactly its size, so searchSuggestions
            // matches the stored queries, the new one included.
            searchSuggestions = recentlySearchedDbHelper.getAllSearchedQueries().toArray(new String[recentlySearchedDbHelper.getAllSearchedQueries().size()]);
            try {
                JSONObject params = new JSONObject();
                params.put("searchQuery", queryString);
                refresh(Constants.SEARCH_URL, "POST", params.toString(), false, false);
            } catch (Exception exc) {
                // Prefixing with "" turns a null exception message into the text "null" instead of
                // passing null to the logger.
                Log.e("TwigMe", "" + exc.getMessage());
            }
        } else {
            Utils.showToast(this,getApplicationContext().getResources().getString(R.string.searchQueryCanNotBeEmpty));
        }
    }

    public void showHelp() {
        Intent intent = new Intent(thisActivity, HelpActivity.class);
        startActivity(intent);
    }

    public void showIdentity() {
        Intent intent = new Intent(thisActivity, ShowIdentityActivity.class);
        startActivity(intent);
        Activity mainActivity = this;
        mainActivity.overridePendingTransition(R.anim.enter,R.anim.exit);
    }

    /**
     * On success, shows a confirmation and replaces the whole task with AuthenticationActivity so
     * Back cannot return here; on failure, shows the server message and stays on this screen.
     */
    public void logout() {
        TwigmeAPI.logout(MainActivity.this, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult callResult) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.youHaveLoggedOut), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(thisActivity, AuthenticationActivity.class);
                // NEW_TASK combined with CLEAR_TASK removes every activity in the current task
                // before the login screen starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void failure(TwigmeAPI.CallResult callResult) {
                Utils.showToast(getApplicationContext(), callResult.getFailureMessage());
            }
        });
    }

    /**
     * Clears both lists, so isAlreadyScanned returns false for every ID afterwards.
     */
    public void removeAllTags() {
        scannedTagIDs.clear();
        allScannedTagIDs.clear();
    }

    /**
     * Null IDs are ignored, and each list keeps one copy of each ID. Adding "A", "B", "A" leaves
     * both lists as ["A", "B"]. contains() is a linear scan.
     */
    public void addTag(String tagID) {
        if (tagID != null) {
            if (!scannedTagIDs.contains(tagID)) {
                scannedTagIDs.add(tagID);
            }

            if (!allScannedTagIDs.contains(tagID)) {
                allScannedTagIDs.add(tagID);
            }
        }
    }

    /**
     * Stores the tag in the recently visited database with the current time, apart from the
     * in-memory lists.
     */
    public void addToRecentTags(String tagID){
        recentlyVisitedDbHelper.insertTag(tagID, new Date());
    }

    /**
     * Checks allScannedTagIDs, so it depends only on addTag and removeAllTags.
     */
    public boolean isAlreadyScanned(String tagID) {
        return allScannedTagIDs.contains(tagID);
    }

    public boolean isManualScan() {
        return manualScan;
    }

    public void setManualScan(boolean manualScan) {
        this.manualScan = manualScan;
    }


    /**
     * Synchronized on the activity, so show and dismiss calls cannot interleave. Dialog methods
     * touch views, so callers must be on the main thread.
     */
    public synchronized void showScanProgressDialog(boolean show){
        if(show){
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Takes the same monitor as showScanProgressDialog; Java locks are reentrant, so the nested
     * call does not block.
     */
    public synchronized void showScanProgress(boolean show) {
        showScanProgressDialog(show);
    }



    /**
     * Adds the page over R.id.fragment and puts it on the back stack, so Back removes it.
     * commitAllowingStateLoss lets this run after state is saved, for example from network
     * callbacks, but the transaction is dropped if that state is restored.
     */
    public void showWebViewFragment(String url) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        webViewFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment, webViewFragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Two chained calls: log in as the dummy user, then POST the reset link to
     * PASSWORD_INTERACTION and open InteractionActivity with the interaction it returns. Every
     * failure path hides the progress dialog and finishes this activity, except a null or error
     * response, which only shows a toast.
     */
    public void setPasswordReset(final String url) {
        TwigmeAPI.loginTwigMeForDummyUser(MainActivity.this, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult callResult) {
                try {
                    JSONObject params = new JSONObject();
                    // The reset link is sent as referer_url so the server can build the matching
                    // interaction.
                    params.put("referer_url", url);
                    String paramsString = params.toString();

                    TwigmeAPI.fetch_for_dummy_user(thisActivity, Constants.PASSWORD_INTERACTION,
                            "POST", paramsString, false, new TwigmeAPI.IAPICallback() {
                                @Override
                                public void success(TwigmeAPI.CallResult callResult) {
                                    showScanProgressDialog(false);
                                    apiResponseSource.sourceJson = callResult.getResponseText();
                                    String source = callResult.getResponseText();
                                    apiResponseSource.sourceJson = source;
                                    // A null response leaves this activity open with an error
                                    // toast.
                                    if (apiResponseSource.sourceJson == null) {
                                        showToast(getApplicationContext().getResources().getString(R.string.errorInLoading));
                                        return;
                                    }
                                    Gson gson = new Gson();
                                    // Replaces the field with the parsed object; its error flag
                                    // decides whether the interaction is opened.
                                    MainActivity.this.apiResponseSource = gson.fromJson(apiResponseSource.sourceJson, ApiResponseSource.class);
                                    if (MainActivity.this.apiResponseSource.error) {
                                        showToast(getApplicationContext().getResources().getString(R.string.errorInLoading));
                                        return;
                                    }
                                    try {
                                        // The same text is parsed again with org.json to pull out
                                        // the "interaction" object. It is passed gzipped through
                                        // Utils.gzip, and this activity finishes so Back does not
                                        // return to it.
                                        JSONObject response = new JSONObject(callResult.getResponseText());
                                        JSONObject interactionJsonObject = response.getJSONObject("interaction");

                                        Intent in = new Intent(thisActivity, InteractionActivity.class);
                                        in.putExtra("INPUT_WIDGETS", Utils.gzip(interactionJsonObject.toString()));
                                        startActivity(in);
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        finish();
                                    }
                                }

                                @Override
                                public void failure(TwigmeAPI.CallResult callResult) {
                                    // A failed fetch logs and shows the server message, then
                                    // finishes.
                                    showScanProgressDialog(false);
                                    Utils.logComplete("" + callResult.getFailureMessage());
                                    Utils.showToast(getApplicationContext(), callResult.getFailureMessage());
                                    finish();
                                }
                            });
                } catch (Exception e) {
                    // Covers a failure while building the JSON parameters.
                    e.printStackTrace();
                    showScanProgressDialog(false);
                    finish();
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult callResult) {
                // A failed dummy-user login finishes this activity without a message.
                showScanProgressDialog(false);
                finish();
            }
        });
    }

    /**
     * Turns off swipe-to-refresh, reads each optional key from cardsJson (null when absent) and
     * shows NoResultsFoundFragment with those values on the back stack, then collapses the
     * toolbar. If cardsJson is not a JSON object, only the stack trace is printed, no fragment is
     * added, and swipe-to-refresh stays off.
     */
    public void showNoResultsFound(String cardsJson) {
        enableSwipeToRefresh(false);
        String bgimgurl = null;
        String toolbarbgimgurl = null;
        String toolBarThemeData = null;
        String no_results_img = null;
        String no_results_pri_text = null;
        String no_results_sec_text = null;
        String orgZviceID = null;
        String businessTagId = null;

        try{
            JSONObject object = new JSONObject(cardsJson);

            if(object.has("bgimgurl")){
                bgimgurl = object.getString("bgimgurl");
            }
            if(object.has("toolbarbgimgurl")){
                toolbarbgimgurl = object.getString("toolbarbgimgurl");
            }
            if(object.has("toolBarThemeData")){
                toolBarThemeData = object.getString("toolBarThemeData");
            }
            if(object.has("no_results_img")){
                no_results_img = object.getString("no_results_img");
            }
            if(object.has("no_results_pri_text")){
                no_results_pri_text = object.getString("no_results_pri_text");
            }
            if(object.has("no_results_sec_text")){
                no_results_sec_text = object.getString("no_results_sec_text");
            }
            if(object.has("orgZviceID")){
                orgZviceID = object.getString("orgZviceID");
            }
            if(object.has("orgZviceID")){
                orgZviceID = object.getString("orgZviceID");
            }
            if(object.has("businesstagid")){
                businessTagId = object.getString("businesstagid");
            }


            Bundle args = new Bundle();
            NoResultsFoundFragment noResultsFoundFragment = new NoResultsFoundFragment();
            args = new Bundle();
            // The whole JSON text is also passed so the fragment can read any other field.
            args.putString("cardsJson", cardsJson);
            args.putString("bgimgurl", bgimgurl);
            args.putString("toolbarbgimgurl", toolbarbgimgurl);
            args.putString("toolBarThemeData", toolBarThemeData);
            args.putString("no_results_img", no_results_img);
            args.putString("no_results_pri_text", no_results_pri_text);
            args.putString("no_results_sec_text", no_results_sec_text);
            args.putString("orgZviceID", businessTagId);



            noResultsFoundFragment.setArguments(args);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.fragment, noResultsFoundFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
            // Collapses the toolbar after the transaction is committed.
            expandToolBar(false);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * A dialog with a single OK button that only closes it; the title is set again on the dialog
     * returned by show().
     */
    public void showMessageDialog(Context context, String title, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
        alertDialog.setTitle(title);
    }


    /**
     * Uses thisActivity as the context and shows the message for the long duration.
     */
    private void showToast(String message) {
        Toast.makeText(thisActivity, message, Toast.LENGTH_LONG).show();
    }

    // Returns 1 if NFC is enabled, 0 if disabled and -1 if the device has no NFC adapter.
    public int isNfcEnabled(){
        // getDefaultAdapter() returns null on devices without NFC hardware, which gives the -1
        // result.
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null) {
            if(adapter.isEnabled()) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * Maps the result of isNfcEnabled to a dialog; only the disabled case offers a way to open the
     * NFC settings.
     */
    private void showNfcStatus(){
        switch (isNfcEnabled()){
            case -1: showMessageDialog(this,getApplicationContext().getResources().getString(R.string.nfcStatus), getApplicationContext().getResources().getString(R.string.nfcNotAvailable));
                break;
            case 0: new AlertDialog.Builder(this).setTitle(getApplicationContext().getResources().getString(R.string.nfcStatus))
                    .setMessage(getApplicationContext().getResources().getString(R.string.nfcDisabled))
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Opens the NFC settings with request code 10.
                            startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), 10);
                        }
                    })
                    .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show().setTitle(getApplicationContext().getResources().getString(R.string.nfcStatus));
                break;
            case 1: showMessageDialog(this,getApplicationContext().getResources().getString(R.string.nfcStatus), getApplicationContext().getResources().getString(R.string.nfcEnabled));
                break;
            // isNfcEnabled returns only -1, 0 or 1, so this branch is never reached.
            default: break;
        }
    }

    /**
     * Search intents go straight to handleIntent with no login check. VIEW and MAIN intents that
     * carry a link are sorted into activation, reset or other; every remaining case, including
     * intents without data, goes through tryLogin.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            handleIntent(intent);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_MAIN.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                String pageURL = data.toString();
                String domain = Constants.DOMAIN;
                String http_activateUserURL = "http://www." + domain + "/activate_user.*";
                String http_activateUserURL_withoutWWW = "http://" + domain + "/activate_user.*";
                String https_activateUserURL = "https://www." + domain + "/activate_user.*";
                String https_activateUserURL_withoutWWW = "https://" + domain + "/activate_user.*";

                String http_resetPasswordURL = "http://www." + domain + "/register_new_password.*";
                String http_resetPasswordURL_withoutWWW = "http://" + domain + "/register_new_password.*";
                String https_resetPasswordURL = "https://www." + domain + "/register_new_password.*";
                String https_resetPasswordURL_withoutWWW = "https://" + domain + "/register_new_password.*";


                if (Pattern.matches(http_activateUserURL, pageURL) || Pattern.matches(http_activateUserURL_withoutWWW, pageURL) ||
                        Pattern.matches(https_activateUserURL, pageURL) || Pattern.matches(https_activateUserURL_withoutWWW, pageURL)) {
                    // The header is shown, the title cleared and the toolbar collapsed before the
                    // activation page opens, and currentUrl keeps that link.
                    toolbarHeaderView.setVisibility(View.VISIBLE);
                    setPageTitle(null);
                    expandToolBar(false);
                    currentUrl = pageURL;
                    showWebViewFragment(pageURL);
                } else if (Pattern.matches(http_resetPasswordURL, pageURL) || Pattern.matches(http_resetPasswordURL_withoutWWW, pageURL) ||
                        Pattern.matches(https_resetPasswordURL, pageURL) || Pattern.matches(https_resetPasswordURL_withoutWWW, pageURL)) {
                    // Reset links are handled before any login check, because setPasswordReset
                    // logs in as the dummy user.
                    setPasswordReset(pageURL);
                } else {
                    // Stores the link so tryLogin can pass it to the login or signup screen when
                    // no user is logged in.
                    intent.putExtra("trap_url_result_text", pageURL);
                    tryLogin(intent);
                }
            } else {
                tryLogin(intent);
            }
        } else {
            tryLogin(intent);
        }
    }

    /**
     * Offline, shows the no-connection state and a toast. With a logged-in user, ACTION_MAIN runs
     * autoLogin before handleIntent, and other actions call handleIntent at once. Without a
     * logged-in user, opens either the link-handling login screen or AuthenticationActivity and
     * finishes.
     */
    private void tryLogin(final Intent intent) {
        if (Utils.isInternetAvailable(this)) {
            if (Utils.checkUserIsLoggedIn(getApplicationContext())) {
                if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                    TwigmeAPI.autoLogin(MainActivity.this, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult callResult) {
                            // Dismisses the progress dialog before the response is read.
                            showScanProgress(false);
                            try {
                                JSONObject object = new JSONObject(callResult.getResponseText());

                                // An upgrade prompt appears only when new_version_available is
                                // true; force_upgrade, which defaults to false when missing, picks
                                // the forced form.
                                if(object.has("new_version_available")){
                                    if(object.getBoolean("new_version_available")){
                                        if(object.has("force_upgrade") && object.getBoolean("force_upgrade")){
                                            showUpgradePopUp(true);
                                        } else {
                                            showUpgradePopUp(false);
                                        }
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // Runs after any upgrade prompt, and also when parsing fails, so the
                            // intent is always handled after a successful auto-login.
                            handleIntent(intent);
                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult callResult) {
                            // The no-connection layout is shown only when no fragment is on the
                            // back stack, so open content stays visible.
                            if(getSupportFragmentManager().getBackStackEntryCount() <= 0){
                                setLayNoInternetConnectionVisibility(true);
                            }
                            // Login state is checked again after the failure: a user who is still
                            // logged in stays here, and one who is not is sent to a fresh login
                            // task.
                            if (Utils.checkUserIsLoggedIn(getApplicationContext())) {
                                Utils.showToast(getApplicationContext(), null);
                            } else {
                                Intent intent = new Intent(MainActivity.this, AuthenticationActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                } else {
                    handleIntent(intent);
                }
            } else {
                // A stored link goes to the screen that handles links for users who are not logged
                // in, so the link is not lost.
                if (intent.hasExtra("trap_url_result_text")) {
                    Intent intentForLoginSignup = new Intent(getApplicationContext(), ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.class);
                    intentForLoginSignup.putExtra("result_text", intent.getStringExtra("trap_url_result_text"));
                    startActivity(intentForLoginSignup);
                    finish();
                } else {
                    startActivity(new Intent(this, AuthenticationActivity.class));
                    finish();
                }
            }
        } else {
            // Same rule as the auto-login failure: the no-connection layout covers the screen only
            // when no fragment is stacked.
            if(getSupportFragmentManager().getBackStackEntryCount() <= 0){
                setLayNoInternetConnectionVisibility(true);
            }
            Utils.showToast(MainActivity.this, getApplicationContext().getResources().getString(R.string.no_internet_connection_message));
        }
    }

}
