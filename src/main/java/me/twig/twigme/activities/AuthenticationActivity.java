/*
 * Collects an email or phone number, checks it against the build-time login-mode flags, asks the
 * server for that user's state and routes on the answer. Active users go to the password login
 * screen. Inactive email users are sent an activation mail, and inactive phone users get an OTP
 * and move to the OTP screen. Unknown users go to signup unless only business users may log in.
 * One shared progress dialog is shown before each request and hidden in each callback branch.
 * Other ways in are a QR scan, which runs only after a camera-permission screen succeeds, and a
 * Google sign-in button that hands off to its own activity.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;

import java.net.URLEncoder;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.CustomEditText;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.util.Utils;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;

import org.json.JSONObject;

public class AuthenticationActivity extends BaseActivity implements View.OnClickListener {

    public static final String IS_FIRST_LAUNCH = "IS_FIRST_LAUNCH";
    SharedPreferences preferences;
    TabHost tabHost;
    TabWidget tabWidget;
    /**
     * These tab fields only supply a right-side drawable tap that submits; the value actually
     * submitted is always read from email_phone.
     */
    CustomEditText txtEmail, txtPhone;
    EditText email_phone;
    Button btnNext;
    ImageView iv;
    TextInputLayout email_phone_textInputLayout;
    TextView text_title;
    /**
     * Created in initialize and hidden only through showScanProgressDialog, so every request path
     * must eventually call showScanProgress(false).
     */
    private TransparentProgressDialog transparentProgressDialog;
    private LinearLayout layScanQR;
    Button btn_scan_qr_login_signup;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(transparentProgressDialog!=null)
            transparentProgressDialog.dismiss();
    }

    /**
     * Synchronized on the activity so show and hide calls from different callbacks do not
     * interleave. It needs initialize to have already created the dialog.
     */
    public synchronized void showScanProgressDialog(boolean showOrHide) {
        if (showOrHide) {
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Entry point used by the request callbacks; it just forwards to showScanProgressDialog.
     */
    public synchronized void showScanProgress(boolean showOrHide) {
        showScanProgressDialog(showOrHide);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide animation is set before the layout is inflated, so it applies to this screen's
        // entry.
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        setContentView(R.layout.activity_authentication);
        preferences = PreferenceManager.getDefaultSharedPreferences(AuthenticationActivity.this);
        // All view lookups and listeners are set up here, after setContentView, because
        // findViewById needs the inflated layout.
        this.initialize();
    }

    private void initialize() {
        iv = (ImageView) findViewById(R.id.imageView);
        btnNext = (Button) findViewById(R.id.btnNext);
        tabHost = (TabHost) findViewById(R.id.tabsAuthPhoneEmail);
        // setup() must run before addTab when the TabHost is not hosted by a TabActivity;
        // otherwise adding tabs fails.
        tabHost.setup();
        TabHost.TabSpec spec = tabHost.newTabSpec("Email_Tab");
        spec.setContent(R.id.tab_email);
        spec.setIndicator(getResources().getString(R.string.email));
        tabHost.addTab(spec);
        TabHost.TabSpec spec3 = tabHost.newTabSpec("Phone_Tab");
        spec3.setContent(R.id.tab_phone);
        spec3.setIndicator(getResources().getString(R.string.phone_number));
        tabHost.addTab(spec3);
        email_phone_textInputLayout=(TextInputLayout)findViewById(R.id.email_phone_textInputLayout);
        text_title=(TextView)findViewById(R.id.text_title);
        txtEmail = (CustomEditText) findViewById(R.id.txtEmail);
        txtPhone = (CustomEditText) findViewById(R.id.txtPhone);
        email_phone=(EditText)findViewById(R.id.email_phone);
        // If both only-flags are set, the email branch wins because it is checked first. If
        // neither is set, the layout's own title and hint stay in place.
        if (Constants.ALLOW_LOGIN_WITH_ONLY_EMAIL||Constants.ALLOW_LOGIN_WITH_ONLY_MOBILE) {
            if(Constants.ALLOW_LOGIN_WITH_ONLY_EMAIL) {
                text_title.setText(getString(R.string.enter_email));
                email_phone_textInputLayout.setHint(getString(R.string.email));
            }
            else if(Constants.ALLOW_LOGIN_WITH_ONLY_MOBILE) {
                text_title.setText(getString(R.string.enter_phone));
                email_phone_textInputLayout.setHint(getString(R.string.phone));
            }
        }

        layScanQR=(LinearLayout)findViewById(R.id.layScanQR);
        layScanQR.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        // Only a tap on the RIGHT drawable submits; taps on other drawable positions are ignored.
        txtEmail.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
            @Override
            public void onClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        nextClickCheck();
                        break;
                    default:
                        break;
                }
            }

        });

        txtPhone.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
            @Override
            public void onClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        nextClickCheck();
                        break;
                    default:
                        break;
                }
            }

        });

        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        // When Google login is blocked, the button and the "or" divider are hidden, but the button
        // is still sized, relabelled and given its listener below.
        if (Constants.BLOCK_GOOGLE_LOGIN){
            signInButton.setVisibility(View.GONE);
            ImageView or_img=(ImageView)findViewById(R.id.or_img);
            or_img.setVisibility(View.GONE);
        }
        signInButton.setSize(SignInButton.SIZE_WIDE);
        // Replaces the button's built-in label by writing to its inner TextView.
        setGooglePlusButtonText(signInButton, "Sign in with Google");
        signInButton.setOnClickListener(this);


        // Not cancelable, so the user cannot close it during a request; only the callbacks below
        // hide it.
        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);

        ((ImageView) findViewById(R.id.imgPowerByTwigMe)).setClickable(true);
        // Business workflows open the website over https; other builds open the server address
        // over http.
        if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
            ((ImageView) findViewById(R.id.imgPowerByTwigMe)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String strURL = "https://".concat(getString(R.string.zvolvWebsite));
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                    startActivity(in);
            }});
        }
        else {
            ((ImageView) findViewById(R.id.imgPowerByTwigMe)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String strURL = "http://".concat(getString(R.string.server));
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                    startActivity(in);
                }});
        }
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {

            case R.id.btnNext:
                nextClickCheck();
                break;

            case R.id.layScanQR:
                scanQR();
                break;

            case R.id.sign_in_button:
                i = new Intent(getApplicationContext(), LoginGoogleActivity.class);
                // Together with finish(), these flags start Google login in a fresh task, so back
                // does not return to this screen.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                break;

        }
    }

    /**
     * Classifies and validates the input, then runs the asynchronous user-state lookup. Which
     * screen opens next is decided entirely inside the callbacks. Synchronous failures, such as an
     * encoding error, fall through to the outer catch and show a toast.
     */
    private void nextClickCheck() {

        try {
            String loginType = "";
            String username;

            {
                username = email_phone.getText().toString().trim();
                if (username.matches("[0-9]+")) {
                    loginType = "PHONE";
                } else {
                    loginType = "EMAIL";
                }
            }

            // An empty input gets a prompt that matches the active mode, with email-only checked
            // before mobile-only.
            if (username.length() == 0) {
                if (Constants.ALLOW_LOGIN_WITH_ONLY_EMAIL)
                    Utils.showToast(this.getApplicationContext(), getResources().getString(R.string.pleaseEnterMail));
                else if(Constants.ALLOW_LOGIN_WITH_ONLY_MOBILE)
                    Utils.showToast(this.getApplicationContext(), getResources().getString(R.string.pleaseEnterPhone));
                else
                    Utils.showToast(this.getApplicationContext(), getResources().getString(R.string.pleaseEnterMailPhone));
                return;
            } else if(Constants.ALLOW_LOGIN_WITH_ONLY_EMAIL||Constants.ALLOW_LOGIN_WITH_ONLY_MOBILE){
                if(Constants.ALLOW_LOGIN_WITH_ONLY_EMAIL && !Utils.isValidEmail(username)){
                    Utils.showToast(this.getApplicationContext(),getResources().getString(R.string.pleaseEnterMailPhone));
                    return;
                }
                if(Constants.ALLOW_LOGIN_WITH_ONLY_MOBILE&&!Utils.isValidMobile(username)){
                    Utils.showToast(this.getApplicationContext(),getResources().getString(R.string.pleaseEnterValidPhone));
                    return;
                }
            }
            else if (!Utils.isValidEmail(username) && !Utils.isValidMobile(username)) {
                Utils.showToast(this.getApplicationContext(), getResources().getString(R.string.pleaseEnterValidEmailPhone));
                return;
            }

            // The progress dialog stays up until a callback hides it. A success response that has
            // no "data", no "userState", or an unrecognised state also hides it, as does a JSON
            // parsing failure in the catch below.
            showScanProgress(true);
            // Final copy so the anonymous callbacks can read the login type.
            final String type = loginType;
            String url;
            if (loginType.equalsIgnoreCase("PHONE")) {
                url = TwigmeAPI.LOGIN_GET_USER_STATE_URL.replace("###USERNAME###", URLEncoder.encode(username, "UTF-8"));
            } else {
                url = TwigmeAPI.LOGIN_GET_USER_STATE_URL.replace("###USERNAME###", Uri.encode(username));
            }
            TwigmeAPI.getUserLoginState(AuthenticationActivity.this, url, username, new TwigmeAPI.IAPICallback() {

                @Override
                public void success(TwigmeAPI.CallResult callResult) {

                    try {
                        JSONObject jsonObject = new JSONObject(callResult.getResponseText());

                        // Any server message is shown whenever showmessage is true, independently
                        // of the state handling that follows.
                        if (jsonObject.has("showmessage") && jsonObject.getBoolean("showmessage")) {

                            if (jsonObject.has("message")) {
                                Utils.showToast(AuthenticationActivity.this.getApplicationContext(), jsonObject.getString("message") + "");
                            }
                        }

                        if (jsonObject.has("data")) {
                            // From here on, jsonObject refers to the inner data object, not the
                            // whole response.
                            jsonObject = jsonObject.getJSONObject("data");
                            String profilePic = null;
                            // A userProfilePic holding the literal text "null" counts as absent,
                            // so profilePic stays null in the extra.
                            if (jsonObject.has("userProfilePic") && !jsonObject.getString("userProfilePic").equals("null")) {
                                profilePic = jsonObject.getString("userProfilePic");
                            }
                            if (jsonObject.has("userState")) {

                                // ACTIVE users continue to LoginActivity with their type, username
                                // and picture. This activity is not finished, so back returns
                                // here.
                                if (jsonObject.getString("userState").equalsIgnoreCase("ACTIVE")) {

                                    AuthenticationActivity.this.showScanProgress(false);

                                    Intent intent = new Intent(AuthenticationActivity.this.getApplicationContext(), LoginActivity.class);
                                    intent.putExtra("type", type);
                                    intent.putExtra("username", username);
                                    intent.putExtra("userProfilePic", profilePic);
                                    AuthenticationActivity.this.startActivity(intent);

                                } else if (jsonObject.getString("userState").equalsIgnoreCase("INACTIVE")) {

                                    // Inactive email accounts get an activation link. The dialog
                                    // is already showing, so the show call only reasserts it
                                    // before the second request.
                                    if (type.equalsIgnoreCase("EMAIL")) {

                                        AuthenticationActivity.this.showScanProgress(true);

                                        TwigmeAPI.resetPassword(AuthenticationActivity.this.getApplicationContext(), username, new TwigmeAPI.IAPICallback() {

                                            @Override
                                            public void success(TwigmeAPI.CallResult callResult) {

                                                AuthenticationActivity.this.showScanProgress(false);

                                                Utils.showToast(AuthenticationActivity.this.getApplicationContext(), getResources().getString(R.string.activationLinkSentMail));

                                            }

                                            @Override
                                            public void failure(TwigmeAPI.CallResult callResult) {

                                                AuthenticationActivity.this.showScanProgress(false);
                                                Utils.showToast(AuthenticationActivity.this.getApplicationContext(), callResult.getFailureMessage() + "");

                                            }
                                        });

                                    } else {

                                        try {
                                            // Inactive phone accounts are sent a "user_activate"
                                            // OTP. The OTP screen is configured from the response
                                            // and opened on success.
                                            TwigmeAPI.generateOTP(AuthenticationActivity.this.getApplicationContext(), username, "user_activate", new TwigmeAPI.IAPICallback() {
                                                @Override
                                                public void success(TwigmeAPI.CallResult callResult) {

                                                    AuthenticationActivity.this.showScanProgress(false);

                                                    Intent otpIntent = new Intent(AuthenticationActivity.this.getApplicationContext(), OTPActivity.class);
                                                    otpIntent.putExtra("mobile_number", username);

                                                    try {
                                                        JSONObject jsonObject = new JSONObject(callResult.getResponseText());
                                                        // Reading data with getString and parsing it again
                                                        // accepts data whether it arrives as a nested object
                                                        // or as JSON text, because org.json turns a nested
                                                        // object into its text.
                                                        if (jsonObject.has("data")) {
                                                            jsonObject = new JSONObject(jsonObject.getString("data"));
                                                            otpIntent.putExtra("activate_with_password", true);
                                                            otpIntent.putExtra("mobile_number", username);
                                                            // All four OTP fields are required. If any is
                                                            // missing, a JSONException is thrown, the catch
                                                            // below shows a toast, and the OTP screen is not
                                                            // opened.
                                                            otpIntent.putExtra("otp_size", jsonObject.getString("otp_size"));
                                                            otpIntent.putExtra("otp_valid_time", jsonObject.getString("otp_valid_time"));
                                                            otpIntent.putExtra("otp_trap_number", jsonObject.getString("otp_trap_number"));
                                                            otpIntent.putExtra("otp_trap_message_body_regex", jsonObject.getString("otp_trap_message_body_regex"));
                                                            otpIntent.putExtra("otp_type", "user_activate");
                                                            otpIntent.putExtra("otp_top_message", getString(R.string.otp_verify_reactivate));
                                                            otpIntent.putExtra("otp_button_text", getString(R.string.otp_button_activate));
                                                            AuthenticationActivity.this.startActivity(otpIntent);
                                                        } else {
                                                            Utils.showToast(AuthenticationActivity.this.getApplicationContext(), getResources().getString(R.string.invalidOTPData));
                                                            return;
                                                        }

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        Utils.showToast(AuthenticationActivity.this.getApplicationContext(), null);
                                                        return;
                                                    }
                                                }

                                                @Override
                                                public void failure(TwigmeAPI.CallResult callResult) {
                                                    AuthenticationActivity.this.showScanProgress(false);
                                                    Utils.showToast(AuthenticationActivity.this.getApplicationContext(), callResult.getFailureMessage() + "");
                                                    Utils.logComplete(callResult.getFailureMessage() + "");
                                                }
                                            });
                                        } catch (Exception e) {
                                            AuthenticationActivity.this.showScanProgress(false);
                                            Utils.showToast(AuthenticationActivity.this.getApplicationContext(), null);
                                            e.printStackTrace();
                                        }

                                    }

                                } else if (jsonObject.getString("userState").equalsIgnoreCase("DOES_NOT_EXIST")) {
                                    AuthenticationActivity.this.showScanProgress(false);
                                    if(!Constants.ALLOW_LOGIN_ONLY_BUSINESS_USER) {
                                        Intent intent = new Intent(AuthenticationActivity.this.getApplicationContext(), SignupActivity.class);
                                        intent.putExtra("type", type);
                                        intent.putExtra("username", username);
                                        AuthenticationActivity.this.startActivity(intent);
                                    }
                                } else {
                                    AuthenticationActivity.this.showScanProgress(false);
                                }

                            } else {
                                AuthenticationActivity.this.showScanProgress(false);
                            }

                        } else {
                            AuthenticationActivity.this.showScanProgress(false);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        AuthenticationActivity.this.showScanProgress(false);
                        Utils.showToast(AuthenticationActivity.this.getApplicationContext(), null);
                    }

                }

                @Override
                public void failure(TwigmeAPI.CallResult callResult) {
                    AuthenticationActivity.this.showScanProgress(false);
                    Utils.showToast(AuthenticationActivity.this.getApplicationContext(), callResult.getFailureMessage() + "");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(AuthenticationActivity.this, null);
        }
    }

/**
 * The scan is two steps: first the permission activity asks for CAMERA, and its answer comes back
 * to onActivityResult under PERMISSION_REQUEST_CAMERA.
 */
private void scanQR(){

    Intent i = new Intent(getApplicationContext(), PermissionManagerActivity.class);
    String[] permissionNames = new String[1];
    permissionNames[0] = Manifest.permission.CAMERA;
    i.putExtra("permissionNames", permissionNames);
    i.putExtra("message", getResources().getString(R.string.cameraAccess));
    startActivityForResult(i, Constants.PERMISSION_REQUEST_CAMERA);

}

    /**
     * Handles both steps of the QR flow. Results other than RESULT_OK, such as a cancelled
     * permission screen or scan, are ignored silently.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.PERMISSION_REQUEST_CAMERA) {
                // The permission screen reports success through a boolean "result" extra, which
                // defaults to false if it is absent.
                boolean success = intent.getBooleanExtra("result", false);
                if (success) {
                    IntentIntegrator scanIntegrator = new IntentIntegrator(this);
                    // A dedicated request code makes the scanner's result return here under
                    // REQUEST_SCAN_QR instead of the integrator's default code.
                    scanIntegrator.setRequestCode(Constants.REQUEST_SCAN_QR);
                    scanIntegrator.initiateScan();
                }
            } else if (requestCode == Constants.REQUEST_SCAN_QR) {
                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanningResult != null) {
                    // we have a result
                    String scanContent = scanningResult.getContents();

                    // A null content means the scanner returned without reading a code, so the
                    // user sees the nothing-scanned toast.
                    if (scanContent != null) {
                        // The raw scanned text is forwarded unparsed; the target activity decides
                        // what it means.
                        Intent qr = new Intent(getApplicationContext(), ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.class);
                        qr.putExtra("result_text", scanContent);
                        startActivity(qr);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.nothingScan), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.FailedGetScanResult), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Walks only the direct children of the button and relabels the first TextView it finds, then
     * stops. If there is no TextView child, nothing changes.
     */
    public void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        // Find the TextView that is inside of the SignInButton and set its text
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                return;
            }
        }
    }

    // --------------------------- private method ---------------------------

    private void initOnboarding() {
        // Reads the flag from the "my_preferences" file, not from the default preferences held in
        // the preferences field. If onboarding is not complete, it opens OnboardingActivity and
        // closes this screen.
        SharedPreferences pref = getSharedPreferences("my_preferences", MODE_PRIVATE);
        if (!pref.getBoolean("onboarding_complete", false)) {
            // Launch Onboarding Activity
            Intent intent = new Intent(this, OnboardingActivity.class);
            startActivity(intent);

            // Close this activity
            finish();
        }
    }
}
