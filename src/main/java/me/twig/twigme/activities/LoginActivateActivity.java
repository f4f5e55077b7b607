/*
 * Shows the account identifier that still needs activation and resends the activation step for it.
 * The "type" and "username" intent extras set the layout: "EMAIL" shows the email row, and any
 * other value shows the phone row. On a tap, a "PHONE" type asks TwigmeAPI for a "user_activate"
 * OTP and, on success, opens OTPActivity with the OTP settings from the response, while any other
 * type calls TwigmeAPI.resetPassword and finishes after a success toast. A non-cancelable progress
 * dialog is shown while a request runs and dismissed in the callbacks and in onDestroy.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class LoginActivateActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout layPhone, layEmail;
    ImageView iv;
    TextView txtEmail, txtPhone;
    Button btnActivate;
    /**
     * Both extras stay null when the intent lacks them.
     */
    private String type;
    private String username;

    /**
     * Created in initialize, so the show and hide methods rely on onCreate having run first.
     */
    private TransparentProgressDialog transparentProgressDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissed here so the dialog does not stay attached to a destroyed activity's window.
        if (transparentProgressDialog != null) {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Synchronized on the activity, so only one show or dismiss runs at a time, whether it comes
     * from the click handler or a callback.
     */
    public synchronized void showScanProgressDialog(boolean visible) {

        if (visible) {
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Wrapper that every caller in this class goes through.
     */
    public synchronized void showScanProgress(boolean visible){

        showScanProgressDialog(visible);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_for_login);

        type = getIntent().hasExtra("type") ? getIntent().getStringExtra("type") : null;
        username = getIntent().hasExtra("username") ? getIntent().getStringExtra("username") : null;

        initialize();
    }

    private void initialize() {
        iv = (ImageView) findViewById(R.id.imageView);
        btnActivate = (Button) findViewById(R.id.btnActivate);
        btnActivate.setOnClickListener(this);
        layPhone = (LinearLayout) findViewById(R.id.layPhone);
        layEmail = (LinearLayout) findViewById(R.id.layEmail);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtPhone = (TextView) findViewById(R.id.txtPhone);

        // Non-cancelable so the user cannot close it while a request is running; only the code
        // paths below dismiss it.
        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);

        // The check ignores case; only "EMAIL" gets the email layout, and every other type,
        // including "PHONE", gets the phone layout.
        if(type.equalsIgnoreCase("EMAIL")){
            layEmail.setVisibility(View.VISIBLE);
            layPhone.setVisibility(View.GONE);
            txtEmail.setText(username);
            btnActivate.setText(getResources().getString(R.string.loginActivateResendBtnEmail));
        } else {
            layEmail.setVisibility(View.GONE);
            layPhone.setVisibility(View.VISIBLE);
            txtPhone.setText(username);
            btnActivate.setText(getResources().getString(R.string.loginActivateResendBtnPhone));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnActivate) {

            try {
                // The request is chosen by a case-insensitive "PHONE" match; any other type takes
                // the email branch below.
                if( type.equalsIgnoreCase("PHONE") ){

                    // An empty username is rejected before any progress is shown or any request is
                    // made.
                    if (username.length() == 0) {
                        Utils.showToast(getApplicationContext(), getResources().getString(R.string.invalidPhoneOrEmail));
                    } else {

                        // Shown before the call; both callbacks and the catch below hide it again.
                        this.showScanProgress(true);

                        try {
                            // The same purpose string "user_activate" is forwarded to OTPActivity
                            // as otp_type.
                            TwigmeAPI.generateOTP(getApplicationContext(), username, "user_activate", new TwigmeAPI.IAPICallback() {
                                @Override
                                public void success(TwigmeAPI.CallResult result) {
                                    LoginActivateActivity.this.showScanProgress(false);
                                    // Built before parsing, but started only when the response has
                                    // a "data" field.
                                    Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                                    intent.putExtra("mobile_number", username);
                                    try {
                                        // OTP data is sent in response message
                                        JSONObject resultJson = new JSONObject(result.getResponseText());
                                        if ( resultJson.has("data")) {
                                            // "data" is read as a string and parsed again; a
                                            // missing OTP key throws a JSONException, which the
                                            // catch below handles, so OTPActivity is not started.
                                            JSONObject otpJson = new JSONObject(resultJson.getString("data"));
                                            intent.putExtra("mobile_number", username);
                                            intent.putExtra("otp_size", otpJson.getString("otp_size"));
                                            intent.putExtra("otp_valid_time", otpJson.getString("otp_valid_time"));
                                            intent.putExtra("otp_trap_number", otpJson.getString("otp_trap_number"));
                                            intent.putExtra("otp_trap_message_body_regex", otpJson.getString("otp_trap_message_body_regex"));
                                            intent.putExtra("otp_type", "user_activate");
                                            intent.putExtra("otp_top_message", getString(R.string.otp_verify_signup));
                                            intent.putExtra("otp_button_text", getString(R.string.otp_button_register));
                                            // This screen stays open beneath OTPActivity; only the
                                            // email branch finishes it.
                                            startActivity(intent);
                                        } else {
                                            Utils.showToast(getApplicationContext(),"Invalid OTP data");
                                        }
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                        Utils.showToast(getApplicationContext(),null);
                                    }
                                }

                                @Override
                                public void failure(TwigmeAPI.CallResult result) {
                                    LoginActivateActivity.this.showScanProgress(false);
                                    // Prefixing "" turns a null failure message into the text
                                    // "null" rather than passing null.
                                    Utils.showToast(getApplicationContext(),"" + result.getFailureMessage());
                                    Utils.logComplete("" + result.getFailureMessage());
                                }
                            });
                        } catch(Exception e) {
                            this.showScanProgress(false);
                            Utils.showToast(getApplicationContext(),null);
                            e.printStackTrace();
                        }
                    }

                } else {
                    // For email, send activation/verification email
                    showScanProgress(true);
                    // Email branch: resetPassword is called with the username, and the success
                    // toast says an activation link was sent.
                    TwigmeAPI.resetPassword(getApplicationContext(), username, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult result) {
                            showScanProgress(false);
                            Utils.showToast(getApplicationContext(), getResources().getString(R.string.activationLinkSentMail));
                            // The screen closes only on success; after a failure the user stays
                            // here and can tap again.
                            finish();
                        }
                        @Override
                        public void failure(TwigmeAPI.CallResult result) {
                            showScanProgress(false);
                            Utils.showToast(getApplicationContext(), result.getFailureMessage());
                        }
                    });
                }

            } catch (Exception e) {
                // Any other exception from the click path is printed, and the screen is left as it
                // was.
                e.printStackTrace();
            }
        }
    }
}
