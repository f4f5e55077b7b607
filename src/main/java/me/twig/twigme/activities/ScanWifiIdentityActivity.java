/*
 * Collects TwigMe tag ids through Wi-Fi scanning and shows the matching cards. On start it asks
 * for fine location, and a granted result registers a WifiScanIdentityBroadcastReceiver for Wi-Fi
 * state and scan-result broadcasts. It then either turns Wi-Fi on or starts a scan right away. The
 * receiver is given this activity, and the public methods addTag, isAlreadyScanned, manual-scan
 * flag accessors, refresh and showScanProgress are not called within this class. The fetch path
 * mirrors the QR screen: fetchCards posts scannedTagIDs, and updateCards picks a card list or a
 * no-results fragment. A denied permission ends the screen through finishActivity(null).
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.receivers.WifiScanIdentityBroadcastReceiver;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanWifiIdentityActivity extends BaseActivity {
	private static final String TAG = "ScanWFActivity";

	Activity thisActivity;
	Toolbar toolbar;
	/**
	 * Stays null until onCreateOptionsMenu runs, so showScanProgress checks it before use.
	 */
	MenuItem miActionProgressItem;
	/**
	 * It is static and shared by every instance of this activity, so onCreate resets it to zero.
	 */
	static int progressBarCount;

	FloatingActionsMenu fam;

	ApiResponseSource apiResponseSource = new ApiResponseSource();
	/**
	 * scannedTagIDs is cleared at the start of each scan and holds only that scan's ids.
	 * allScannedTagIDs is never cleared here, and isAlreadyScanned reads it.
	 */
	final ArrayList<String> scannedTagIDs = new ArrayList<String>();
	final ArrayList<String> allScannedTagIDs = new ArrayList<String>();
	private WifiManager wifiManager;
	WifiScanIdentityBroadcastReceiver mWifiScanReceiver;
	/**
	 * Defaults to true and is only read or written through its accessors in this class.
	 */
	boolean manualScan = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		thisActivity = this;
		progressBarCount = 0;
		initToolbar();
		initViews();
		wifiSetup();
		// Nothing scans until the permission reply arrives in onActivityResult.
		requestLocationPermission();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(me.twig.twigme.R.menu.menu_main, menu);
		// The menu may be inflated after onCreate, so an earlier showScanProgress call only
		// changes the count.
		miActionProgressItem = menu.findItem(me.twig.twigme.R.id.action_progress);
		return true;
	}

	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		String title = getIntent().getStringExtra("title");
		if (title == null) title = Constants.APP_NAME;
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
		toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
	}

	public void finishActivity(String zviceId) {
		Intent localIntent = new Intent();
		localIntent.putExtra("zviceid", zviceId);
		setResult(RESULT_OK, localIntent);
		finish();
	}

	/**
	 * A null id is ignored, and a repeated id is not added twice.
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
	 * The spinner item hides only when the count reaches zero or below; two true calls and one
	 * false call keep it shown.
	 */
	public void showScanProgress(boolean visible) {
		if (visible) {
			if (miActionProgressItem != null) miActionProgressItem.setVisible(true);
			progressBarCount++;
		} else {
			progressBarCount--;
			if (progressBarCount <= 0 && miActionProgressItem != null) {
				miActionProgressItem.setVisible(false);
			}
		}
	}

	public void showNoResultsFound() {
		NoResultsFoundFragment fragment = new NoResultsFoundFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(me.twig.twigme.R.id.fragment, fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void refresh(String url, String method) {
		// samePage is always false, so a new CardsListFragment replaces the container.
		fetchCards(false, url, method);
	}

	/** if CardsListFragment is already loaded, retain it */
	public void fetchCards(boolean samePage, String... params) {
		String url = params[0];
		String method = params[1];
		String postData = null;
		JSONObject postBody = new JSONObject();
		// A third param is sent unchanged as the body. Otherwise, for ids "a" and "b" the body is
		// {"tagIds":["a","b"],"hideActions":true}, and with no ids it is "{}".
		if (params.length > 2) {
			postData = params[2];
		} else {
			if (scannedTagIDs.size() > 0) {
				try {
					postBody.put("tagIds", new JSONArray(scannedTagIDs));
					postBody.put("hideActions", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			postData = postBody.toString();
		}

		TwigmeAPI.fetch(
				thisActivity,
				url,
				method,
				postData,
				false,
				new TwigmeAPI.IAPICallback() {
					public void success(TwigmeAPI.CallResult result) {
						updateCards(result.getResponseText(), samePage);
					}

					public void failure(TwigmeAPI.CallResult result) {
						// Concatenating with "" turns a null failure message into the text "null".
						Utils.showToast(thisActivity, "" + result.getFailureMessage());
						Log.i(TAG, result.getFailureMessage());
					}
				}
		);
	}

	public void updateCards(String responseText, boolean samePage) {
		// The raw text is stored before parsing, so if parse returns null it stays on the previous
		// response object. An error reply shows nothing.
		apiResponseSource.sourceJson = responseText;
		if (apiResponseSource.sourceJson == null) return;
		ApiResponseSource parsedResponseSource = ApiResponseSource.parse(apiResponseSource.sourceJson);
		if (parsedResponseSource == null) return;
		apiResponseSource = parsedResponseSource;
		if (!apiResponseSource.error) {
			if (apiResponseSource.data != null) {
				if (apiResponseSource.data.elements != null && apiResponseSource.data.elements.size() > 0) {
					initializeCards(responseText, samePage);
				} else {
					showNoResultsFound();
				}
			} else {
				showNoResultsFound();
			}
		} else {
			return;
		}
	}

	public void displayCards(String responseText, boolean samePage, int viewMode) {
		Log.e("TwigMe", "In displayCards");
		// Only view mode 1 is handled. The else branch runs only when samePage is false, so
		// retainState is false there too.
		if (viewMode == 1) {
			if (samePage) {

				// Requires the container to hold a CardsListFragment already; otherwise this cast
				// fails.
				CardsListFragment cardsListFragment = (CardsListFragment) getSupportFragmentManager().findFragmentById(me.twig.twigme.R.id.fragment);
				cardsListFragment.initializeCards(responseText, true, true, false);
			} else {
				CardsListFragment fragment = new CardsListFragment();
				Bundle arguments = new Bundle();
				arguments.putString("cardsJson", responseText);
				arguments.putBoolean("retainState", samePage);
				arguments.putBoolean("samePage", false);
				fragment.setArguments(arguments);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(me.twig.twigme.R.id.fragment, fragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		}
	}

	public void initializeCards(String responseText, boolean reset) {
		displayCards(responseText, reset, 1);
	}

	public boolean isAlreadyScanned(String tagID) {
		// Checks ids from every scan since this activity opened, not just the current one.
		return (allScannedTagIDs.contains(tagID));
	}

	public boolean isManualScan() {
		return manualScan;
	}

	public void setManualScan(boolean manualScan) {
		this.manualScan = manualScan;
	}

	private void wifiSetup() {
		// Can yield null, which is why isWifiOn and scanWifi check wifiManager before use.
		wifiManager = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
	}

	public void scanWifi() {
		if (!isWifiOn()) {
			// When Wi-Fi is off, this only switches it on and raises the progress count. No scan
			// starts here; the state change arrives later as a broadcast to the registered
			// receiver.
			if (wifiManager != null) {
				showScanProgress(true);
				wifiManager.setWifiEnabled(true);
			}
		} else {
			startDeviceScan(2);
		}
	}

	private boolean isWifiOn() {
		if (wifiManager != null) {
			return wifiManager.isWifiEnabled();
		}
		return false;
	}

	/**
	 * Does nothing while Wi-Fi is off. Results arrive as a SCAN_RESULTS_AVAILABLE_ACTION
	 * broadcast, and only a later showScanProgress(false) hides the spinner.
	 */
	public void startWifiScan() {
		if (isWifiOn()) {
			showScanProgress(true);
			wifiManager.startScan();
		}
	}

	// scan type 2 is the Wi-Fi scan
	public void startDeviceScan(int scanType) {
		// Cleared first so the next request carries only this scan's ids. Any scan type other than
		// 2 clears the list but starts nothing.
		scannedTagIDs.clear();
		if (scanType == 2) {
			startWifiScan();
		}
	}

	private void initViews() {
	}

	/**
	 * Only opens the permission screen, once when the screen opens; the receiver itself is
	 * registered in onActivityResult under request code 204.
	 */
	private void requestLocationPermission() {
		Intent permissionIntent = new Intent(thisActivity, PermissionManagerActivity.class);
		permissionIntent.putExtra("permissionNames", new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
		permissionIntent.putExtra("message", getApplicationContext().getResources().getString(me.twig.twigme.R.string.locationAccessForBusinessesServicesEvents));
		startActivityForResult(permissionIntent, Constants.PERMISSION_REQUEST_LOCATION_FOR_WIFI);
	}

	private void unregisterBroadcastReceivers() {
		// The receiver exists only after permission is granted, and unregisterReceiver throws
		// IllegalArgumentException for a receiver that was never registered, so the null check
		// matters.
		if (mWifiScanReceiver != null) unregisterReceiver(mWifiScanReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterBroadcastReceivers();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A cancelled permission reply matches nothing here, so the screen stays open without
		// scanning.
		if (resultCode == RESULT_OK && requestCode == Constants.PERMISSION_REQUEST_LOCATION_FOR_WIFI) {
			boolean permissionGranted = intent.getBooleanExtra("result", false);
			if (permissionGranted) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				mWifiScanReceiver = new WifiScanIdentityBroadcastReceiver(wifiManager, this);
				// Registration happens here, after the grant, so the receiver only sees broadcasts
				// once location access is allowed.
				registerReceiver(mWifiScanReceiver, intentFilter);
				scanWifi();
			} else {
				// A denial still returns RESULT_OK to the caller, with a null "zviceid".
				finishActivity(null);
			}
		}
	}
}
