/*
 * Shows a full-screen splash with a cross-fade, then after three seconds decides which screen the
 * user lands on. With no connection it looks up a cached login or dashboard response and opens
 * MainActivity with that body. Online, it starts an auto-login call and right after runs the same
 * cached lookup, so a cached screen can appear before the reply arrives. Login replies go through
 * checkAppVersion, which shows an upgrade dialog, opens MainActivity, or sends local broadcasts
 * once the screen is no longer started. screenActive and isBackPressOnSplashScreen are the shared
 * state every async path checks before navigating.
 */
package me.twig.twigme.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity
{

	ProgressBar loadingProgressBar;
	Button tryAgainButton;
	private String mAccountName;
	/**
	 * Set true when the token fetch needs the user's consent, so onPostExecute skips its failure
	 * navigation and the consent result decides the next step; reset when that result comes back
	 * OK.
	 */
	private boolean foundAllowDenyScreen=false;
	Activity thisActivity;
	/**
	 * Request code for the consent screen started by RetrieveTokenTask, matched again in
	 * onActivityResult.
	 */
	private static final int REQ_SIGN_IN_REQUIRED = 55664;
	/**
	 * True between onStart and onStop, and also cleared when cached data opens MainActivity;
	 * checkAppVersion uses it to choose between acting on this screen and sending broadcasts.
	 */
	private boolean screenActive=false;
	ImageView splash_image1;
	ImageView splash_image2;
	ImageView splash_image3;
	/**
	 * Set only by onBackPressed; each async callback checks it so that leaving the splash does not
	 * start another screen afterwards.
	 */
	private boolean isBackPressOnSplashScreen=false;


	@Override
		public void onStart(){
			super.onStart();
			screenActive=true;
		}
	@Override
		public void onStop(){
			super.onStop();
			screenActive=false;
		}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Remove title & status bars for Splash Activity
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_splash);
		thisActivity=this;

		loadingProgressBar = (ProgressBar) findViewById(R.id.loading);
		tryAgainButton = (Button) findViewById(R.id.try_again_btn);
		splash_image1= (ImageView)findViewById(R.id.splash1);
		splash_image2 = (ImageView)findViewById(R.id.splash2);

		// The splash1 image must hold a TransitionDrawable or this cast throws; the 2500 ms fade
		// ends before the 3000 ms delayed login check below.
		TransitionDrawable crossFader = (TransitionDrawable) splash_image1.getDrawable();
		crossFader.startTransition(2500);

		// The Handler is created on the main thread, so the runnable runs there; it is not
		// cancelled on back press, and the paths it starts check isBackPressOnSplashScreen
		// instead.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run(){
				tryAutoLogin();
			}
		},3000);

	}

	/**
	 * The View argument is ignored; this reruns the same connectivity check as the delayed start.
	 */
	public void tryAgain(View v)
	{
		tryAutoLogin();
	}

	private void openPlayStoreIntent()
	{
		final String appPackageName = getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	/**
	 * Offline only the cached lookup runs; online tryTwigMeLogin starts the network login and then
	 * runs the cached lookup as well.
	 */
	private void tryAutoLogin()
	{
		if (!Utils.isInternetAvailable(this)) {
			// Offline: fall back to stored data
			checkAndShowOfflineData();

		} else {
			tryTwigMeLogin();
		}
	}


	/**
	 * Login-via 0 reads the cached TwigMe login response and 1 the cached Google login response;
	 * if that is null it falls back to the cached dashboard response. If neither exists the method
	 * returns without changing the UI.
	 */
	private  void checkAndShowOfflineData(){
		OfflineDbHelper offlineDbHelper=null;
		offlineDbHelper = new OfflineDbHelper(getApplicationContext());
		offlineDbHelper.open();

		// Look for already existing offline entry of the login response
		String data=null;
		// For any other login-via value data stays null.
		switch (TwigmeAPI.getLoginVia(this))
		{
			case 0: // TwigMe login
				data = offlineDbHelper.getOfflineEntry(TwigmeAPI.LOGIN_URL,
						"POST", null, false);
				offlineDbHelper.close();
				break;

			case 1: // Google login
				data = offlineDbHelper.getOfflineEntry(TwigmeAPI.LOGIN_USING_GOOGLE_URL,
						"POST", null, false);
				offlineDbHelper.close();
				break;

			default:
				offlineDbHelper.close();
				break;
		}

		// Each switch branch has already closed the helper, so returning here leaves nothing open.
		if(isBackPressOnSplashScreen)
			return;

		// Found offline data?
		if (data != null) {
			Intent intent = new Intent(thisActivity, MainActivity.class);

			intent.putExtra("dashboard_response_in_login", data);
			// Clearing the task makes MainActivity the root, so back from it does not return to
			// the splash.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			thisActivity.startActivity(intent);
			// Cleared so a login reply arriving later takes the broadcast path in checkAppVersion
			// instead of opening a second MainActivity.
			screenActive=false;
			finish();

		} else {
			// A new helper is opened because the first one was closed inside the switch.
			offlineDbHelper = new OfflineDbHelper(getApplicationContext());
			offlineDbHelper.open();

			// get dashboard offline data from db
			data = offlineDbHelper.getOfflineEntry(Constants.DASHBOARD_URL,
					"POST", null, false);
			offlineDbHelper.close();

			if (data != null)
			{
				Intent intent = new Intent(thisActivity, MainActivity.class);

				intent.putExtra("dashboard_response_in_login", data);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				thisActivity.startActivity(intent);
				screenActive=false;
				finish();
			}
		}
	}
	/**
	 * A stored username means a token can be fetched in the background; with none,
	 * AuthenticationActivity opens. Calling finish before startActivity still lets the new screen
	 * start.
	 */
	private void tryGoogleLogin()
	{
		mAccountName = TwigmeAPI.getUsername(this);
		if (mAccountName != null)              //User has already logged in once using Google Account
		{
			new RetrieveTokenTask().execute(mAccountName);
		}
		else                                   // show login screen to collect username
		{
			Intent authenticationScreenActivityIntent;
			authenticationScreenActivityIntent = new Intent(getApplicationContext(), AuthenticationActivity.class);
			authenticationScreenActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			this.finish();
			this.startActivity(authenticationScreenActivityIntent);
		}
	}

	/**
	 * Connectivity is checked again here; when it is gone, the retry button replaces the spinner
	 * and a toast explains why.
	 */
	private void tryTwigMeLogin()
	{
		// show the try again button if internet connection is not present
		if (!Utils.isInternetAvailable(this))
		{
			tryAgainButton.setVisibility(View.VISIBLE);
			loadingProgressBar.setVisibility(View.GONE);
			Utils.showToast(this, this.getString(R.string.no_internet_connection_message));
			return;
		}

		// try the TwigMe login with whatever credentials present in the user's settings
		tryAgainButton.setVisibility(View.GONE);
		loadingProgressBar.setVisibility(View.VISIBLE);
		// The back check comes after the UI update, so the spinner is already visible when this
		// returns.
		if(isBackPressOnSplashScreen){
			return;
		}
		try
		{
			TwigmeAPI.autoLogin(this, new TwigmeAPI.IAPICallback()
			{

				@Override
				public void success(TwigmeAPI.CallResult result)
				{
					// The spinner is hidden before the back check, so it is hidden even when
					// nothing else happens.
					loadingProgressBar.setVisibility(View.GONE);
					if(isBackPressOnSplashScreen){
						return;
					}
					checkAppVersion(result);

				}


				@Override
				public void failure(TwigmeAPI.CallResult result)
				{
					// Offline data may already have opened MainActivity and finished this screen.
					if(isBackPressOnSplashScreen || isFinishing())
						return;
					// A user who already has a session still reaches MainActivity, with an extra
					// marking that login failed; anyone else goes to AuthenticationActivity.
					if (Utils.checkUserIsLoggedIn(SplashActivity.this))
					{
						Intent	 intent = new Intent(SplashActivity.this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("show_main_screen_when_loggedin_on_some_error", true);
						startActivity(intent);
						finish();

					}
					else
					{
						Intent   intent = new Intent(SplashActivity.this, AuthenticationActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				}
			});

			// Runs right after autoLogin is queued, so an offline copy may open MainActivity
			// before the login callback arrives. The success callback then relies on screenActive
			// being false to broadcast instead, and the failure callback opens nothing.
			checkAndShowOfflineData();
		} catch (RuntimeException e)
		{
			// Any runtime exception from starting auto-login or from the cached lookup sends the
			// user to AuthenticationActivity.
			Log.i("TwigMe_Auth", e.toString());
			Intent intent = new Intent(this, AuthenticationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled result from any request returns the user to AuthenticationActivity.
		if(resultCode==RESULT_CANCELED){
			Intent authenticationScreenActivityIntent = new Intent(getApplicationContext(), AuthenticationActivity.class);
			authenticationScreenActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			this.finish();
			this.startActivity(authenticationScreenActivityIntent);
		}
		// received result from Google account picker
		if (requestCode == 321 && resultCode == RESULT_OK)
		{
			// Stored in the field because onPostExecute passes mAccountName, not the task
			// argument, to loginGoogle.
			mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			new RetrieveTokenTask().execute(mAccountName);
		}
		// returned from the allow or deny access screen
		else if ((requestCode == REQ_SIGN_IN_REQUIRED) && resultCode == RESULT_OK)
		{
			// Reset before retrying, so a null token on this second attempt reaches the failure
			// navigation instead of waiting for consent again.
			foundAllowDenyScreen=false;
			new RetrieveTokenTask().execute(mAccountName);
		}
	}

	/**
	 * Reads "error", "new_version_available" and "force_upgrade" from the login response. A
	 * missing key or a body that is not JSON throws, and the catch hides the spinner and shows the
	 * retry button.
	 */
	private void checkAppVersion(final TwigmeAPI.CallResult result)
	{
		JSONObject dashboardJsonObject;
		try {
			// Example: {"error":false,"new_version_available":true,"force_upgrade":false} with
			// screenActive true shows the optional upgrade dialog; with screenActive false it
			// sends the two broadcasts instead.
			dashboardJsonObject = new JSONObject(result.getResponseText());
			boolean error = dashboardJsonObject.getBoolean("error");
			if (error)
			{
				// On an error reply, the retry button and toast appear only while the screen is
				// started; otherwise nothing is shown.
				if(screenActive){
					tryAgainButton.setVisibility(View.VISIBLE);

					Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.failedToCheckAppVersion),
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				boolean new_version_available = dashboardJsonObject
						.getBoolean("new_version_available");

				if (new_version_available)
				{
					boolean force_upgrade = dashboardJsonObject
							.getBoolean("force_upgrade");
					if (force_upgrade) {

						// When MainActivity is already open from cached data, two local broadcasts
						// go out in order: the version notice with its force flag, then the
						// dashboard-available notice.
						if(!screenActive)
						{
							Intent intent = new Intent("broadcast_new_version_available");
							intent.putExtra("force_upgrade",true);
							LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
							Intent intent2=new Intent("broadcast_dashboard_through_login_available");
							LocalBroadcastManager.getInstance( SplashActivity.this).sendBroadcast(intent2);

						}
						else {
							// The forced dialog cannot be dismissed; both buttons finish this
							// screen, and only Upgrade opens the store.
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(getResources().getString(R.string.force_upgrade_message))
									.setPositiveButton(getResources().getString(R.string.upgrade_button), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											openPlayStoreIntent();
											finish();
										}
									})
									.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											finish();
										}
									});
							// Create the AlertDialog object and show it
							builder.setCancelable(false);
							AlertDialog alertDialog=builder.create();
							alertDialog.show();
						}
					} else {
						if(!screenActive)
						{
							Intent intent = new Intent("broadcast_new_version_available");
							intent.putExtra("force_upgrade",false);
							LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
							Intent intent2=new Intent("broadcast_dashboard_through_login_available");
							LocalBroadcastManager.getInstance( SplashActivity.this).sendBroadcast(intent2);
						}
						else {
							// Remind later opens MainActivity with the login reply body passed as
							// the dashboard response, the same extra that the no-upgrade path
							// uses.
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(getResources().getString(R.string.upgrade_message))
									.setPositiveButton(getResources().getString(R.string.upgrade_button), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											openPlayStoreIntent();
											finish();
										}
									})
									.setNegativeButton(getResources().getString(R.string.remind_later), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent intent = new Intent(SplashActivity.this, MainActivity.class);

											intent.putExtra("dashboard_response_in_login", result.getResponseText());
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
											finish();
										}
									});
							builder.setCancelable(false);
							// Create the AlertDialog object and show it
							AlertDialog alertDialog=builder.create();
							alertDialog.show();

						}

					}
				}
				else
				{
					// No new version: open MainActivity with the reply body while started,
					// otherwise only announce that the dashboard is available.
					if(screenActive)
					{
						Intent intent = new Intent(this, MainActivity.class);

						intent.putExtra("dashboard_response_in_login", result.getResponseText());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						this.finish();
					} else{
						Intent intent=new Intent("broadcast_dashboard_through_login_available");
						LocalBroadcastManager.getInstance( SplashActivity.this).sendBroadcast(intent);

					}


				}

			}

		}
		catch (Exception je){
			// This also catches the JSONException thrown for a missing key, so a malformed reply
			// always ends with the retry button.
			je.printStackTrace();
			loadingProgressBar.setVisibility(View.GONE);
			tryAgainButton.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onBackPressed(){
		// The flag is set before finishing, and super is not called.
		isBackPressOnSplashScreen=true;
		this.finish();
		return;
	}
	/**
	 * Fetches a Google OAuth token off the main thread; doInBackground returns null on any of the
	 * three caught exceptions.
	 */
	public class RetrieveTokenTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			String token = null;
			// Only the first argument is used as the account name.
			String accountName = params[0];

			try
			{
				token = GoogleAuthUtil.getToken(
						getApplicationContext(),
						accountName,
						"oauth2:profile email");
			}
			catch (IOException e)
			{
				Log.e("TwigMe", "IOException in getting token" + e.getMessage());
			}
			catch (UserRecoverableAuthException e)
			{
				Log.e("TwigMe", "UserRecoverableAuthException in getting token" + e.getMessage());
				// start the intent to allow or deny access
				foundAllowDenyScreen=true;
				// This runs on the worker thread; the consent result comes back through
				// onActivityResult under REQ_SIGN_IN_REQUIRED.
				startActivityForResult(e.getIntent(), REQ_SIGN_IN_REQUIRED);
			} catch (GoogleAuthException e)
			{
				Log.e("TwigMe", "Exception in getting token" + e.getMessage());
			}

			return token;
		}

		@Override
		protected void onPostExecute(String token)
		{
			super.onPostExecute(token);
			// Logs only whether a token exists, never the token itself.
			Log.e("TwigMe", "Access Token received:[" + (token != null) + "]");

			// Only a non-empty token starts the Google login; its callbacks mirror the auto-login
			// ones, except that failure without a session also shows a toast.
			if (token != null && token.length() > 0)
				TwigmeAPI.loginGoogle(thisActivity, mAccountName, token, new TwigmeAPI.IAPICallback()
				{
					@Override
					public void success(TwigmeAPI.CallResult result)
					{
						if(isBackPressOnSplashScreen)
							return;
						checkAppVersion(result);
					}

					@Override
					public void failure(TwigmeAPI.CallResult result)
					{
						if(isBackPressOnSplashScreen)
							return;
						if(Utils.checkUserIsLoggedIn(getApplicationContext())){
							Intent	 intent = new Intent(SplashActivity.this, MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra("show_main_screen_when_loggedin_on_some_error", true);
							startActivity(intent);
							finish();
						}
						else {
							Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.registrationOrLoginFailed), Toast.LENGTH_LONG).show();
							Intent authenticationScreenActivityIntent = new Intent(getApplicationContext(), AuthenticationActivity.class);
							authenticationScreenActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							finish();
							startActivity(authenticationScreenActivityIntent);
						}

						return;
					}
				});
			else if (!foundAllowDenyScreen)
			{
				// failed to get a token
				if(isBackPressOnSplashScreen)
					return;
				// Reached when the token is null or empty and no consent screen is pending, e.g.
				// an empty string token with foundAllowDenyScreen false; navigation matches the
				// login failure, minus the toast.
				if(Utils.checkUserIsLoggedIn(getApplicationContext())){
					Intent	 intent = new Intent(SplashActivity.this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("show_main_screen_when_loggedin_on_some_error", true);
					startActivity(intent);
					finish();
				}
				else {
					Intent authenticationScreenActivityIntent = new Intent(getApplicationContext(), AuthenticationActivity.class);
					authenticationScreenActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					finish();
					startActivity(authenticationScreenActivityIntent);
				}
			}
		}
	}

}
