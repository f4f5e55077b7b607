/*
 * Handles the results that child screens send back to the main card screen, choosing what to do
 * first by result code and then by request code. Most branches end by calling refresh or
 * updateCards, which load cards and show them. The static currentUrl, currentMethod and
 * currentJsonData hold the request behind the page now shown, so it can be sent again. The
 * per-level maps, keyed by currentLevel, keep that request for each navigation level. Many results
 * carry a JSON "result" whose keys (refresh, is_redirect, url, method, jsonData, sendTimeZone)
 * decide the next request.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.View;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.holder.StringHolder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsNotificationsPagerGridFragment;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.receivers.WifiScanBroadcastReceiver;
import me.twig.twigme.util.DownloadFileFromUrl;
import me.twig.twigme.util.DownloadShortcutImageFromURL;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener{
	/**
	 * Used here only to set the unread-messages badge on the drawer item whose identifier is 1.
	 */
	Drawer drawer;
	Activity thisActivity;
	/**
	 * Created and registered only when the user agrees to the Wi-Fi scan (request 204).
	 */
	WifiScanBroadcastReceiver mWifiScanReceiver;
	private WifiManager wifiManager;
	LocationManager mlocManager;

	/**
	 * These are static, so they are shared by every instance of the activity. Together they
	 * describe the request that produced the page now shown, and most reload paths below send that
	 * request again.
	 */
	private static String currentUrl = Constants.DASHBOARD_URL;
	private static String currentMethod = "GET";
	private static String currentJsonData;
	/**
	 * This is the current navigation depth and starts at 0. It is the key into the history maps
	 * and the upper bound for setRefreshPreviousLevels.
	 */
	private static int currentLevel;
	/**
	 * Cleared and then given a single tag before each base-card POST, so a scan sends only the tag
	 * just read.
	 */
	final ArrayList<String> scannedTagIDs = new ArrayList<String>();
	/**
	 * These maps hold the request history per navigation level. Request 919 reads them back at
	 * currentLevel, and refreshLevel marks which levels must reload.
	 */
	private HashMap<Integer, String> url = new HashMap<Integer, String>();
	private HashMap<Integer, String> method = new HashMap<Integer, String>();
	private HashMap<Integer, String > jsonData = new HashMap<Integer, String>();
	private HashMap<Integer, Boolean> refreshLevel = new HashMap<Integer, Boolean>();

	/**
	 * Reset whenever the write-permission popup (request 205) returns with RESULT_OK.
	 */
	private boolean isAskWritePermissionPopupShowing = false;

	/**
	 * The same request code can mean different things under each result code: 909, 910, 921 and
	 * 930 have one branch for cancel and another for OK, while 1 is handled the same way under
	 * both. Any other result code is ignored. Most RESULT_OK branches read extras from data
	 * without a null check, so those screens must return an Intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_CANCELED){
			switch (requestCode) {
				case 1: {
					applyUserSettings(data);
					break;
				}
				case 909:
				case 910: {
					// A cancelled 909 or 910 shows the progress screen only when the returned
					// intent asks for it.
					if (data != null && data.hasExtra("showInProgressScreen") && data.getBooleanExtra("showInProgressScreen", false)) {
						showRequestProgressScreen();
					}
					break;
				}
				// Returning from the location settings screen for nearby tags
				case 916: {
					// Checks the providers again because the user may have left location off.
					// Either GPS or network alone is enough to continue.
					boolean isLocationGPSNetWorkEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					boolean isNetworkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

					if(isLocationGPSNetWorkEnabled || isNetworkEnabled){
						Utils.showToast(thisActivity, getApplicationContext().getResources().getString(R.string.fetchingData));
						initFetchNearbyTags();
					}
					break;
				}
				case 919: {
					// Updates the badge for one organisation when the fragment reports one, and
					// the overall notification count otherwise.
					String currentOrgZviceID = getCurrentOrgZviceIDFromFragment();
					if (currentOrgZviceID != null) {
						updateBusinessNotificationCount(currentOrgZviceID);
					} else {
						updateNotificationCount(true);
					}
					// With an empty back stack the user is on the root page, so the dashboard is
					// loaded again.
					if(getSupportFragmentManager().getBackStackEntryCount() <= 0) {
						refresh(Constants.DASHBOARD_URL, "GET", false, false);
					}
					Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
					if (mainFragment instanceof CardsNotificationsPagerGridFragment) {
						((CardsNotificationsPagerGridFragment) mainFragment).onFragmentPopBack();
					}
					// Restores the current request from the history at currentLevel. If no entry
					// exists at that level, these become null.
					currentUrl = url.get(currentLevel);
					currentMethod = method.get(currentLevel);
					currentJsonData = jsonData.get(currentLevel);
					break;
				}
				// Updates the unread messages badge in the drawer
				case 921: {
					MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(this);
					messageDatabaseHelper.open();
					long unreadMessageCount = messageDatabaseHelper.getUnreadMessageCount(Utils.getUsername(this));
					messageDatabaseHelper.close();
					// A count of zero gives empty badge text instead of showing "0".
					String badgeText = unreadMessageCount == 0L ? "" : "" + unreadMessageCount;
					drawer.updateBadge(drawer.getPosition(1L), new StringHolder(String.valueOf(badgeText)));
					break;
				}
				// Returning from the location settings screen for location sharing
				case 922: {
					boolean isLocationGPSNetWorkEnabled = mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
					boolean isNetworkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

					if(isLocationGPSNetWorkEnabled || isNetworkEnabled){
						initLocationTrack();
					} else {
						// Location is still off, so the pending share-location request stored in
						// preferences is cleared. commit() writes the change synchronously.
						SharedPreferences settings = getSharedPreferences("SHARE_LOCATION_ACTION_DATA", MODE_PRIVATE);
						String shareLocationRequestData = settings.getString("SHARE_LOCATION_ACTION_DATA", null);
						if(shareLocationRequestData != null && shareLocationRequestData.length()>0){
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("SHARE_LOCATION_ACTION_DATA", "");
							editor.commit();
						}
					}
					break;
				}
				case 930: {
					Utils.showToast(thisActivity, null);
					break;
				}
				default:
					break;
			}
		}else if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
				// Permission popup before scanning a QR code
				case 201: {
					// On consent this starts the QR scanner with request code 49374, and its
					// result comes back to the 49374 branch of this method.
					if (data.getBooleanExtra("result", false)) {
						IntentIntegrator integrator = new IntentIntegrator(thisActivity);
						integrator.setRequestCode(49374);
						integrator.initiateScan();
					}
					break;
				}
				case 202: {
					if (data.getBooleanExtra("result", false)) {
						Intent intent = new Intent();
						intent.setAction(data.getStringExtra("intentName"));
						// Dials by using the action name sent back by the popup together with a
						// "tel:" URI built from the telephone extra.
						intent.setData(Uri.parse("tel:" + data.getStringExtra("telephone")));
						startActivity(intent);
					}
					break;
				}
				// Dialog popup to search nearby tags
				case 203: {
					if (data.getBooleanExtra("result", false)) {
						initFetchNearbyTags();
					}
					break;
				}
				// Wifi scan for nearby tags
				case 204: {
					if (data.getBooleanExtra("result", false)) {
						// Listens for both Wi-Fi state changes and scan results. If the user
						// declines, the scan progress indicator is hidden instead.
						IntentFilter mIntentFilter = new IntentFilter();
						mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
						mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
						mWifiScanReceiver =  new WifiScanBroadcastReceiver(wifiManager, this);
						registerReceiver(mWifiScanReceiver, mIntentFilter);
					}
					else {
						showScanProgress(false);
					}
					break;
				}
				// Write permission popup before downloading a file or a shortcut image
				case 205: {
					isAskWritePermissionPopupShowing = false;
					if(data.getBooleanExtra("result", false)){
						// Type "Shortcut" downloads an image with extra_data. Otherwise, a file is
						// downloaded with the broadcast flag and index when both extras are
						// present (the index defaults to -1). Nothing is downloaded when only
						// permission was asked. In all other cases a plain download uses the url
						// and fileName extras.
						if(data.getStringExtra("type") != null && data.getStringExtra("type").toString().equals("Shortcut")){
							new DownloadShortcutImageFromURL(thisActivity,data.getStringExtra("extra_data")).execute(data.getStringExtra("url") );
						}else{
							if (data.hasExtra("isSendBroadCast")&& data.hasExtra("currentUrlIndex")) {
								new DownloadFileFromUrl(thisActivity,data.getBooleanExtra("isSendBroadCast", false), data.getIntExtra("currentUrlIndex", -1)).execute(data.getStringExtra("url") );
							}else if (data.hasExtra("onlyAskPermission")){
								// do not download file, user only asked for permission
							}else{
								new DownloadFileFromUrl(thisActivity).execute(data.getStringExtra("url"),data.getStringExtra("fileName") );
							}
						}
					}
					break;
				}
				case 909: {
					// When OTP verification is requested, the OTP screen is opened with the same
					// request code, so its answer comes back to this branch. That repeats until a
					// result arrives without otp_verify.
					if (data.hasExtra("otp_verify")) {
						try {
							Intent otpIntent = new Intent(getApplicationContext(), OTPDynamicActivity.class);
							otpIntent.putExtra("otp_verify", data.getStringExtra("otp_verify"));
							startActivityForResult(otpIntent, 909);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					// In offline mode the current page is reloaded with the stored request, and
					// the JSON body is passed only when one exists. The method then returns at
					// once.
					boolean offlineMode = data.getBooleanExtra("offlineMode", false);
					data.getStringExtra("clickedCardId");
					if (offlineMode) {
						if (currentJsonData != null) {
							refresh(currentUrl, currentMethod, currentJsonData, true, false);
						} else {
							refresh(currentUrl, currentMethod, true, false);
						}
						return;
					}
					String result = data.getStringExtra("result");
					try {
						JSONObject jObj = new JSONObject(result);
						// The refresh flag marks every earlier level as stale, so each one reloads
						// when the user goes back to it.
						if (jObj.has("refresh") && jObj.getBoolean("refresh")){
							setRefreshPreviousLevels(true);
						}
						// A redirect takes priority over submitFetch. Its JSON body is passed only
						// when redirect_json_data is present, and null otherwise.
						if (jObj.has("is_redirect") && jObj.getBoolean("is_redirect")) {
							refresh(jObj.getString("redirect_url"), jObj.getString("redirect_method"),
									jObj.has("redirect_json_data") ? jObj.getString("redirect_json_data") : null, null, false, false);
						} else if ((data.hasExtra("submitFetch")) && (data.getBooleanExtra("submitFetch", false))) {
							String submitUrl = null;
							String submitMethod = null;
							String submitJson = null;
							if (jObj.has("url")) {
								submitUrl = jObj.getString("url");
							}
							if (jObj.has("method")) {
								submitMethod = jObj.getString("method");
							}
							if (jObj.has("jsonData")) {
								submitJson = jObj.getString("jsonData");
							}
							// Appends the device timezone offset as a URI-encoded query parameter.
							// It uses "?" when the URL has no query yet and "&" otherwise, so
							// ".../list" becomes ".../list?timeZoneOffset=…" and ".../list?a=1"
							// becomes ".../list?a=1&timeZoneOffset=…".
							if (jObj.has("sendTimeZone")) {
								if (jObj.getBoolean("sendTimeZone")) {
									if(Uri.parse(submitUrl).getQueryParameterNames().size() == 0) {
										submitUrl = submitUrl.concat("?timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
									} else {
										submitUrl = submitUrl.concat("&timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
									}
								}
							}
							if (submitUrl != null) {
								refresh(submitUrl, submitMethod, submitJson, false, false);
							}
						} else if (currentJsonData != null) {
							refresh(currentUrl, currentMethod, currentJsonData, true, false);
						} else {
							refresh(currentUrl, currentMethod, true, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case 910: {
					if (data.hasExtra("otp_verify")) {
						try {
							Intent otpIntent = new Intent(getApplicationContext(), OTPDynamicActivity.class);
							otpIntent.putExtra("otp_verify", data.getStringExtra("otp_verify"));
							startActivityForResult(otpIntent, 910);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					String result = data.getStringExtra("result");
					try {
						JSONObject jObj = new JSONObject(result);
						if (jObj.has("refresh") && jObj.getBoolean("refresh")){
							setRefreshPreviousLevels(true);
						}
						// callSuccessStatus 1 means the server asked not to keep history. When it
						// stays 0, the request passed back in the extras is saved as a new history
						// level before anything is shown.
						int callSuccessStatus = 0;
						if (jObj.has("do_not_store_in_history") && jObj.getBoolean("do_not_store_in_history")){
							callSuccessStatus = 1;
						}
						if (callSuccessStatus == 0) {
							setCurrentUrlParameters(data.getStringExtra("url"), data.getStringExtra("method"), data.getStringExtra("jsondata"), true);
						}

						if ((data.hasExtra("submitFetch")) && (data.getBooleanExtra("submitFetch", false))) {
							String submitUrl = null;
							String submitMethod = null;
							String submitJson = null;
							if (jObj.has("url")) {
								submitUrl = jObj.getString("url");
							}
							if (jObj.has("method")) {
								submitMethod = jObj.getString("method");
							}
							if (jObj.has("jsonData")) {
								submitJson = jObj.getString("jsonData");
							}
							if (jObj.has("sendTimeZone")) {
								if (jObj.getBoolean("sendTimeZone")) {
									if(Uri.parse(submitUrl).getQueryParameterNames().size() == 0) {
										submitUrl = submitUrl.concat("?timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
									} else {
										submitUrl = submitUrl.concat("&timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
									}
								}
							}
							if (submitUrl != null) {
								refresh(submitUrl, submitMethod, submitJson, false, false);
							}
						} else {
							// Without submitFetch, the result itself holds the cards and is shown
							// directly.
							updateCards(result, false, false, -1, false, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case 927: {
					try {
							String result = data.getStringExtra("result");
							JSONObject jObj = new JSONObject(result);
							// The page reloads only when the result says refresh, and no JSON body
							// is sent. Any failure, including a missing result, is only logged.
							if (jObj.has("refresh") && jObj.getBoolean("refresh")) {
								refresh(currentUrl, currentMethod, true, false);
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case 928: {
					String result = data.getStringExtra("result");
					try {
						JSONObject jObj = new JSONObject(result);
						if (jObj.has("refresh") && jObj.getBoolean("refresh")){
                            setRefreshPreviousLevels(true);
                        }
						// These locals shadow the url, method and jsonData history maps for the
						// rest of this branch.
						String url = null;
						String method = null;
						String jsonData = null;
						if (jObj.has("url")) {
							url = jObj.getString("url");
						}
						if (jObj.has("method")) {
							method = jObj.getString("method");
						}
						if (jObj.has("jsonData")) {
							jsonData = jObj.getString("jsonData");
						}
						if (jObj.has("sendTimeZone")) {
							if (jObj.getBoolean("sendTimeZone")) {
								if(Uri.parse(url).getQueryParameterNames().size() == 0) {
									url = url.concat("?timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
								} else {
									url = url.concat("&timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
								}
							}
						}
						if (url != null)
							refresh(url, method, jsonData, false, false);
					} catch (JSONException e) {
						e.printStackTrace();
						// A result that cannot be parsed shows a toast as well as being logged.
						Utils.showToast(this, null);
					}
					break;
				}
				// Shows returned cards on the same page without swipe to refresh
				case 929: {
					String result = data.getStringExtra("result");
					try {
						JSONObject jObj = new JSONObject(result);
						if (jObj.has("refresh") && jObj.getBoolean("refresh")) {
							setRefreshPreviousLevels(true);
						}
						// Cards are shown in place only when data.elements exists, and
						// pull-to-refresh is then switched off for that view.
						if (jObj.has("data") && (jObj.getJSONObject("data").has("elements"))) {
							updateCards(result, true, false, -1, false, null);
							setCurrentSwipeToRefreshStatus(false);
							enableSwipeToRefresh(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case 930 : {
					Log.e("TwigMe", "Payment is successful from PayU side");

					// Send this information to target service action url
					try {
						// Builds one request body from the target parameters followed by the
						// payment response. Payment keys are put second, so if both contain
						// "amount", the payment value is the one sent.
						JSONObject targetParams;
						if (data.hasExtra("targetJsondata") && data.getStringExtra("targetJsondata") != null) {
							targetParams = new JSONObject(data.getStringExtra("targetJsondata"));
						} else {
							targetParams = new JSONObject();
						}
						JSONObject payuParams = new JSONObject(data.getStringExtra(getString(R.string.cb_payu_response)));
						JSONObject jsonParams = new JSONObject();
						Iterator<String> keys = targetParams.keys();
						Iterator<String> payuKeys = payuParams.keys();
						while(keys.hasNext()) {
							String key = keys.next();
							jsonParams.put(key, targetParams.get(key));
						}
						while(payuKeys.hasNext()) {
							String key = payuKeys.next();
							jsonParams.put(key, payuParams.get(key));
						}

						// The merged body goes to targetActionUrl. On success, cards either
						// replace the current view or, after saving the current request as a
						// history level, open as a new page.
						TwigmeAPI.fetch(thisActivity, data.getStringExtra("targetActionUrl"),
								data.getStringExtra("targetMethod"), jsonParams.toString(), false, new TwigmeAPI.IAPICallback() {
									@Override
									public void success(TwigmeAPI.CallResult callResult) {
										String result = callResult.getResponseText();
										try {
											JSONObject jObj = new JSONObject(result);
											if (jObj.has("refresh") && jObj.getBoolean("refresh")) {
												setRefreshPreviousLevels(true);
											}
											if (jObj.has("data") && (jObj.getJSONObject("data").has("elements"))) {
												if(jObj.has("showOnSamePage") && jObj.getBoolean("showOnSamePage")) {
													updateCards(result, true, false, -1,false, null);
												}else {
													setCurrentUrlParameters(currentUrl, currentMethod, currentJsonData, true);
													updateCards(result, false, false, -1,false,null);
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void failure(TwigmeAPI.CallResult callResult) {
										Utils.showToast(thisActivity, "" + callResult.getFailureMessage());
										Log.e("TwigMe", callResult.getFailureMessage());
									}
								});
					} catch(Exception exception) {
						exception.printStackTrace();
					}
					break;
				}
				case 931: {
					// Settings are applied again only when the language actually changed.
					if(data != null && data.hasExtra("languageChanged")){
						if(data.getBooleanExtra("languageChanged", false)) {
							applyUserSettings(data);
						}
					}
					break;
				}
				case 1: {
					applyUserSettings(data);
					break;
				}
				// Permission popup for location sharing
				case 207: {
					// Same handling as the cancelled 922 case. Consent starts location tracking,
					// and refusal clears the pending share-location request.
					if (data.getBooleanExtra("result", false)) {
						initLocationTrack();
					} else {
						SharedPreferences settings = getSharedPreferences("SHARE_LOCATION_ACTION_DATA", MODE_PRIVATE);
						String shareLocationRequestData = settings.getString("SHARE_LOCATION_ACTION_DATA", null);
						if(shareLocationRequestData != null && shareLocationRequestData.length()>0){
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("SHARE_LOCATION_ACTION_DATA", "");
							editor.commit();
						}
					}
					break;
				}
				case 921: {
					// Reloads the current page, with its stored body, only when the returned
					// refresh extra is true.
					if (data.getBooleanExtra("refresh", false)) {
						refresh(currentUrl, currentMethod, currentJsonData, true, false);
					}
					break;
				}
				case 925: {
					try {
						// Only refreshes when the result is valid JSON
						new JSONObject(data.getStringExtra("result"));
						if (currentJsonData != null) {
							refresh(currentUrl, currentMethod, currentJsonData, true, false);
						} else {
							refresh(currentUrl, currentMethod, true, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				// Sends the picked location to the given url
				case 1000: {
					String url = data.getStringExtra("url");
					String method = data.getStringExtra("method");
					// Each coordinate falls back to 10.0 when its extra is missing. On success the
					// current page is reloaded without a body.
					double lat = data.getDoubleExtra("lat", 10.0);
					double lng = data.getDoubleExtra("lng", 10.0);
					JSONObject jsonParams = new JSONObject();
					try {
						jsonParams.put("lat", lat);
						jsonParams.put("lng", lng);

						TwigmeAPI.fetch(thisActivity, url,
								method, jsonParams.toString(), false, new TwigmeAPI.IAPICallback() {
									@Override
									public void success(TwigmeAPI.CallResult callResult) {
										refresh(currentUrl, currentMethod, true, false);
									}

									@Override
									public void failure(TwigmeAPI.CallResult callResult) {
										Utils.showToast(thisActivity, "" + callResult.getFailureMessage());
										android.util.Log.e("TwigMe", callResult.getFailureMessage());
									}
								});
					} catch(Exception exception) {
						Log.e("TwigMe", "" + exception.getMessage());
					}
					break;
				}
				case 10240: {
					if(data != null) {
						// A returned tag ID replaces any scanned tags and is posted to the
						// base-card URL.
						String tagID = data.getStringExtra("tagId");
						if (tagID != null) {
							scannedTagIDs.clear();
							addTag(tagID);
							refresh(Constants.BASECARD_URL, "POST", false, false);
						}
					}
					break;
				}
				// QR code scan result
				case 49374: {
					// Null contents mean nothing was scanned. A share URL is opened with GET, a
					// tag URL has its tag extracted and posted as a base card, and anything else
					// shows a not-a-tag message.
					IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
					if (scanResult != null) {
						String twigMeUrl = scanResult.getContents();
						if (twigMeUrl == null) {
							showToast(getApplicationContext().getResources().getString(R.string.nothing_was_scanned));
						} else if (TwigMeChecker.isTwigMeShareURL(twigMeUrl)) {
							refresh(twigMeUrl, "GET", null, false, false);
						} else if (TwigMeChecker.isTwigMeTag(twigMeUrl, true)) {
							scannedTagIDs.clear();
							addTag(TwigMeChecker.getTwigMeTagFromTwigMeUrl(twigMeUrl));
							refresh(Constants.BASECARD_URL, "POST", false, false);
						} else {
							showToast(getApplicationContext().getResources().getString(R.string.notTwigMeTag));
						}
					} else {
						showToast(getApplicationContext().getResources().getString(R.string.failed_to_get_qr_scan_result));
					}
					break;
				}
                default:
                    break;
			}
		}
	}

	/**
	 * Marks levels from currentLevel down to 1 inclusive, and level 0 is never touched. For
	 * example, currentLevel 3 sets keys 3, 2 and 1, while currentLevel 0 changes nothing.
	 */
	public void setRefreshPreviousLevels(boolean refresh) {
		for(int i = currentLevel; i > 0; i--) {
			refreshLevel.put(i, refresh);
		}
	}

	/**
	 * The view argument is ignored, and the call behaves exactly like pressing back.
	 */
	public void cancelCustomizeCardsAction(View view) {
		onBackPressed();
	}
}
