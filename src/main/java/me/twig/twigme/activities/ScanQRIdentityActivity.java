/*
 * Reads a TwigMe tag from a QR code and shows the cards for it. On start it opens a
 * camera-permission screen, and a granted result launches the QR scanner. A scanned code that
 * passes the TwigMe tag check has its tag id added to the collected ids, and the base-card URL is
 * then POSTed with those ids through fetchCards. updateCards parses the reply and either builds a
 * CardsListFragment or shows a no-results fragment. A cancelled result from either child screen
 * closes this activity with RESULT_CANCELED.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanQRIdentityActivity extends BaseActivity {
	private static final String TAG = "ScanQRActivity";

	Activity thisActivity;
	Toolbar toolbar;
	ProgressBar progressBar;
	/**
	 * Counts showScanProgress(true) calls not yet matched by a false call. It is static, so the
	 * count is shared by every instance of this activity and is not reset in onCreate.
	 */
	static int progressBarCount;

	FloatingActionsMenu fam;

	ApiResponseSource apiResponseSource = new ApiResponseSource();
	/**
	 * Ids sent as tagIds in the next request; addTag keeps each id at most once here and in
	 * allScannedTagIDs, and nothing in this class clears either list.
	 */
	final ArrayList<String> scannedTagIDs = new ArrayList<String>();
	final ArrayList<String> allScannedTagIDs = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		thisActivity = this;
		initToolbar();
		initViews();
		// Starts the permission and scan flow straight away; every later step runs from
		// onActivityResult.
		scanQR();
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

	private void initViews() {
		progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
	}

	private void scanQR() {
		Intent permissionIntent = new Intent(thisActivity, PermissionManagerActivity.class);
		permissionIntent.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
		permissionIntent.putExtra("message", getApplicationContext().getResources().getString(R.string.cameraAccess));
		// The permission screen answers under PERMISSION_REQUEST_CAMERA with a boolean "result"
		// extra, which onActivityResult reads.
		startActivityForResult(permissionIntent, Constants.PERMISSION_REQUEST_CAMERA);
	}

	/**
	 * Hands a chosen id back to the caller under "zviceid" with RESULT_OK; nothing in this class
	 * calls it.
	 */
	public void finishActivity(String zviceId) {
		Intent localIntent = new Intent();
		localIntent.putExtra("zviceid", zviceId);
		setResult(RESULT_OK, localIntent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// There is no return here, but a cancelled result cannot also match the RESULT_OK branch
		// below, so nothing else runs.
		if (resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}

		if (resultCode == RESULT_OK) {
			if (requestCode == Constants.PERMISSION_REQUEST_CAMERA) {
				// A missing "result" extra counts as a denial.
				boolean permissionGranted = intent.getBooleanExtra("result", false);
				if (permissionGranted) {
					IntentIntegrator integrator = new IntentIntegrator(this);
					// Routes the scanner's reply back to the REQUEST_USER_IDENTITY_QR branch
					// below.
					integrator.setRequestCode(Constants.REQUEST_USER_IDENTITY_QR);
					integrator.initiateScan();
				} else {
					setResult(RESULT_CANCELED, new Intent());
					finish();
				}
			} else if (requestCode == Constants.REQUEST_USER_IDENTITY_QR) {
				// Each failure below only shows a toast and leaves this screen open, so the user
				// stays on it.
				IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				if (scanningResult != null) {
					String scanContent = scanningResult.getContents();
					if (scanContent != null) {
						if (TwigMeChecker.isTwigMeTag(scanContent, true)) {
							String tagId = TwigMeChecker.getTwigMeTagFromTwigMeUrl(scanContent);
							addTag(tagId);
							// The body carries every id collected so far; scanning tag A and then
							// tag B sends tagIds [A, B] the second time.
							refresh(Constants.BASECARD_URL, "POST");
						} else {
							Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notTwigMeTag), Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.nothing_was_scanned), Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this,  getApplicationContext().getResources().getString(R.string.failed_to_get_qr_scan_result), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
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
	 * The bar hides only once the count drops to zero or below; two true calls followed by one
	 * false call leave it visible.
	 */
	public void showScanProgress(boolean visible) {
		if (visible) {
			progressBar.setVisibility(View.VISIBLE);
			progressBarCount++;
		} else {
			progressBarCount--;
			if (progressBarCount <= 0) progressBar.setVisibility(View.GONE);
		}
	}

	public void showNoResultsFound() {
		NoResultsFoundFragment fragment = new NoResultsFoundFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment, fragment);
		// Added to the back stack, so Back returns to the previous content of the container.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void refresh(String url, String method) {
		// samePage is always false, so the reply replaces the container with a new
		// CardsListFragment.
		fetchCards(false, url, method);
	}

	/** if CardsListFragment is already loaded, retain it */
	public void fetchCards(boolean samePage, String... params) {
		// The first two params must be the URL and the HTTP method; passing fewer throws
		// ArrayIndexOutOfBoundsException.
		String url = params[0];
		String method = params[1];
		String postData = null;
		JSONObject postBody = new JSONObject();
		// A third param is sent unchanged as the body. Otherwise the body is built from
		// scannedTagIDs, and with no ids it is just "{}".
		if (params.length > 2) {
			postData = params[2];
		} else {
			if (scannedTagIDs.size() > 0) {
				try {
					// For ids "a" and "b" the body becomes
					// {"tagIds":["a","b"],"hideActions":true}.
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
		// response object.
		apiResponseSource.sourceJson = responseText;
		if (apiResponseSource.sourceJson == null) return;
		ApiResponseSource parsedResponseSource = ApiResponseSource.parse(apiResponseSource.sourceJson);
		if (parsedResponseSource == null) return;
		apiResponseSource = parsedResponseSource;
		// An error reply shows nothing and gives no message.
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
		// Only view mode 1 is handled; any other value does nothing.
		if (viewMode == 1) {
			if (samePage) {

				// Requires the container to hold a CardsListFragment already; otherwise this cast
				// fails.
				CardsListFragment cardsListFragment = (CardsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
				cardsListFragment.initializeCards(responseText, true, true, false);
			} else {
				CardsListFragment fragment = new CardsListFragment();
				Bundle arguments = new Bundle();
				arguments.putString("cardsJson", responseText);
				// Unlike the no-results fragment, this one is not added to the back stack.
				arguments.putBoolean("retainState", false);
				fragment.setArguments(arguments);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment, fragment);
				fragmentTransaction.commit();
			}
		}
	}

	public void initializeCards(String responseText, boolean reset) {
		displayCards(responseText, reset, 1);
	}
}
