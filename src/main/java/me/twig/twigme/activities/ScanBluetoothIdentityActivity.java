/*
 * Runs a Bluetooth discovery for nearby tag IDs and shows the cards the server returns for them.
 * onCreate notes whether Bluetooth was already on. onResume registers a
 * BluetoothScanIdentityBroadcastReceiver for adapter-state, device-found and discovery events and
 * starts a scan; onPause cancels discovery and unregisters it, so the two stay paired. addTag,
 * finishActivity, refresh and the hiding call of showScanProgress are not called within this
 * class, so their input comes from outside it, such as the receiver that is given this activity.
 * fetchCards posts the collected IDs through TwigmeAPI, and updateCards parses the reply into a
 * CardsListFragment or a no-results screen.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.receivers.BluetoothScanIdentityBroadcastReceiver;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanBluetoothIdentityActivity extends BaseActivity {

    private final static String TAG = "ScanBTActivity";
    /**
     * Static, so all instances share it; onCreate resets it to zero. It counts show calls minus
     * hide calls.
     */
    static int progressBarCount = 0;
    FloatingActionsMenu fam;
    ProgressBar progressBar;
    Activity thisActivity;
    Toolbar toolbar;
    ApiResponseSource apiResponseSource = new ApiResponseSource();
    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver mBluetoothScanReceiver;
    /**
     * Tag IDs of the current scan; cleared by each startDeviceScan and sent as the request body by
     * fetchCards.
     */
    final ArrayList<String> scannedTagIDs = new ArrayList<>();
    /**
     * Every tag ID seen during this activity's life; nothing here ever clears it.
     */
    final ArrayList<String> allScannedTagIDs = new ArrayList<>();
    /**
     * True when Bluetooth was already on at onCreate, so turnBluetoothOff leaves it on.
     */
    private boolean INITIAL_BLUETOOTH_ENABLED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        thisActivity = this;
        progressBarCount = 0;

        initToolbar();

        initViews();

        bluetoothSetup();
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

    /**
     * The ID goes back in "zviceid", the key ScanIdentityActivity reads from this screen's reply.
     */
    public void finishActivity(String id) {
        Intent intent = new Intent();

        intent.putExtra("zviceid", id);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Null is ignored and each list holds an ID at most once; adding "A" twice leaves a single "A"
     * in each list.
     */
    public void addTag(String id) {
        if (id != null) {
            if (!scannedTagIDs.contains(id)) {
                scannedTagIDs.add(id);
            }

            if (!allScannedTagIDs.contains(id)) {
                allScannedTagIDs.add(id);
            }
        }
    }

    /**
     * The bar hides only when hide calls catch up with show calls: two shows and one hide leave it
     * visible at count 1, and a second hide brings the count to 0 and hides it. The count can go
     * below zero, and the bar then stays hidden until the next show.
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

    public void showNoResultsFound() {
        Fragment fragment = new NoResultsFoundFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.fragment, fragment);
        // Added to the back stack, so Back returns to the previous fragment before leaving the
        // screen.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Passes only URL and method, so the body is built from the current scannedTagIDs and new
     * fragments replace the page.
     */
    public void refresh(String url, String method) {
        fetchCards(false, url, method);
    }

    /**
     * Fetches cards from the server
     *
     * @param samePage - whether to refresh the cards shown on the current page
     * @param parameters - the URL, the method and optionally the JSON data to send; without JSON data the scanned tag IDs are sent
     */
    public void fetchCards(final boolean samePage, String... parameters) {
        // At least two parameters are required; fewer throw ArrayIndexOutOfBoundsException.
        String url = parameters[0];
        String method = parameters[1];
        String jsonData;

        JSONObject jo = new JSONObject();

        if (parameters.length > 2) {
            jsonData = parameters[2];
        } else {
            // With no scanned IDs the object stays empty and the body is "{}". With IDs "a" and
            // "b" it holds tagIds ["a","b"] and hideActions true.
            if (scannedTagIDs.size() > 0) {
                try {
                    jo.put("tagIds", new JSONArray(scannedTagIDs));
                    jo.put("hideActions", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            jsonData = jo.toString();
        }

        // On success the raw response text goes to updateCards. On failure only a toast and a log
        // line appear, and the cards already shown stay.
        TwigmeAPI.fetch(thisActivity, url, method, jsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                updateCards(result.getResponseText(), samePage);
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                Utils.showToast(thisActivity, result.getFailureMessage() + "");

                Log.i(TAG, result.getFailureMessage());
            }
        });
    }


    /**
     * Update the cards with data from the API
     *
     * @param sCardData - the json for the cards
     */
    public void updateCards(String sCardData, boolean samePage) {
        // The raw text is stored before parsing. If parse returns null the method stops, leaving
        // the previous object in place with only its sourceJson changed.
        apiResponseSource.sourceJson = sCardData;

        if (apiResponseSource.sourceJson == null) {
            return;
        }

        ApiResponseSource parsedResponseSource = ApiResponseSource.parse(apiResponseSource.sourceJson);
        if (parsedResponseSource == null) return;
        apiResponseSource = parsedResponseSource;

        // A response flagged as an error shows nothing, not even the no-results screen.
        if (!apiResponseSource.error) {
            if (apiResponseSource.data != null && apiResponseSource.data.elements != null && apiResponseSource.data.elements.size() > 0) {
                initializeCards(sCardData, samePage);
            } else {
                showNoResultsFound();
            }
        }
    }

    /**
     * Display a specific fragment
     *
     * @param jsonData - json data to use
     */
    public void displayCards(String jsonData, boolean samePage, int cardStyle) {
        // Only card style 1 is handled; any other value leaves the screen unchanged.
        if (cardStyle == 1) {
            if (samePage) {
                // Requires that the fragment already in R.id.fragment is a CardsListFragment,
                // which the branch below puts there.
                CardsListFragment fragment = (CardsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

                fragment.initializeCards(jsonData, true, true, false);
            } else {
                CardsListFragment fragment = new CardsListFragment();

                Bundle b = new Bundle();

                b.putString("cardsJson", jsonData);
                b.putBoolean("retainState", false);

                fragment.setArguments(b);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.replace(R.id.fragment, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    public void initializeCards(String jsonData, boolean samePage) {
        displayCards(jsonData, samePage, 1);
    }

    private void bluetoothSetup() {
        // Null on a device without Bluetooth; each later use of the adapter checks for that.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (isBluetoothOn()) {
            INITIAL_BLUETOOTH_ENABLED = true;
        }
    }

    /**
     * When Bluetooth is off, this only asks the adapter to turn on and starts no discovery in the
     * same call.
     */
    public void scanBluetooth() {
        if (!isBluetoothOn()) {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.enable();
            }
        } else {
            startDeviceScan(1);
        }
    }

    public void turnBluetoothOff() {
        if (bluetoothAdapter != null) {
            // Switches Bluetooth off only if this activity found it off at start.
            if (!INITIAL_BLUETOOTH_ENABLED) {
                bluetoothAdapter.disable();
            }
        }
    }

    private boolean isBluetoothOn() {
        // the adapter is null on devices without Bluetooth
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void startBluetoothDiscovery() {
        if (isBluetoothOn()) {
            // Skipped while a discovery is already running, so the progress count rises once per
            // discovery actually started.
            if (!bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.startDiscovery();

                showScanProgress(true);
            }
        }
    }

    public void startDeviceScan(int type) {
        // Clearing here means fetchCards sends only IDs found since this scan began, while
        // allScannedTagIDs keeps the older ones.
        scannedTagIDs.clear();

        // type 1 is a Bluetooth scan
        if (type == 1) {
            startBluetoothDiscovery();
        }
    }

    private void registerBroadcastReceivers() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        filter.addAction(BluetoothDevice.ACTION_FOUND);

        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        // A new receiver is created at each onResume and replaces the field, so onPause
        // unregisters the one last registered.
        mBluetoothScanReceiver = new BluetoothScanIdentityBroadcastReceiver(this);

        registerReceiver(mBluetoothScanReceiver, filter);
    }

    private void unregisterBroadcastReceivers() {
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is why it sits in onPause paired with registration in onResume.
        unregisterReceiver(mBluetoothScanReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerBroadcastReceivers();

        scanBluetooth();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterBroadcastReceivers();
    }
}
