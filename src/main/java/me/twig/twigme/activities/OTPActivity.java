/*
 * Runs the one-time-code screen: it takes a code sent to a mobile number and submits it either to
 * activate an account or to reset a password. onCreate copies the launch extras into fields
 * through getParams_2, then initializeParams binds the views. It also shows or hides the password
 * and privacy sections by OTP type, starts a countdown to the server-given expiry, and wires the
 * resend, show-password and submit controls. Resend calls TwigmeAPI.generateOTP and restarts the
 * countdown from the new expiry, while submit runs checkAndProceed, which validates input, calls
 * activateByOTP or resetPasswordByOTP and opens MainActivity on success. One
 * TransparentProgressDialog is shown around every network call and hidden again in each callback.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class OTPActivity extends BaseActivity {

    LinearLayout layResetPassword;
    TextView txt_main_message,txt_user_mobileNo,txt_otp_timer,txt_privacy;
    CheckBox chk_show_password_otp;
    EditText edtOTP, edtPassword;
    Button btnResendOTP, btnOTPRegister;
    /**
     * mobile_number defaults to an empty string, so the label and API calls get "" when the extra
     * is absent. otp_server_valid_time holds an absolute expiry in epoch seconds, as the
     * subtraction from currentTimeMillis()/1000 shows.
     */
    private String mobile_number = "", otp_type, otp_server_valid_time;
    private boolean timerHasStarted = false;
    /**
     * -1 means no fixed code length: parseCode then looks for four digits and no length filter is
     * put on edtOTP.
     */
    private int otp_size = -1;
    /**
     * reset_password and user_activate are the otp_type values compared case-insensitively
     * throughout the class.
     */
    private String  reset_password = "reset_password",
            user_activate = "user_activate",
            otp_trap_number, otp_trap_message_body_regex,
            otp_top_message, otp_button_text,password;
    Activity thisActivity;
    private TransparentProgressDialog transparentProgressDialog;
    private long expirySeconds;

    /**
     * Countdown tick of one second, so the label is refreshed once per second.
     */
    private final long interval = 1 * 1000;
    private CountDownTimer countDownTimer;
    private int resendCount = 0;
    /**
     * isValidityExpired is set only by the timer's onFinish. activateWithPassword decides whether
     * activation needs a typed password.
     */
    private boolean isValidityExpired = false, activateWithPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        thisActivity = this;
        getParams_2();
        initializeParams();
        // Created after initializeParams, which is fine because the listeners only use the dialog
        // on a click, after onCreate has returned.
        transparentProgressDialog = new TransparentProgressDialog(this,R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            timerHasStarted = false;
        }
        // Closes a dialog still showing when the activity is destroyed, for example if a callback
        // has not yet arrived.
        if(transparentProgressDialog!=null)
            transparentProgressDialog.dismiss();
    }

    /**
     * Every network path calls this with true before the request and with false in each success,
     * failure and catch branch.
     */
    public synchronized void showScanProgressDialog(boolean shouldShow) {
        if(shouldShow)
            transparentProgressDialog.show();
        else
            transparentProgressDialog.dismiss();
    }

    public synchronized void showScanProgress(boolean shouldShow){
        showScanProgressDialog(shouldShow);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds a regex for a whole-word run of exactly otp_size digits, or 4 when unset, and keeps
     * the last match because the loop overwrites code on each find. For example, with size 4,
     * "Code 1234 ref 5678" gives "5678". A message with no match returns "".
     */
    private String parseCode(String message) {
        Pattern p;
        if (otp_size != -1)
            p = Pattern.compile("\\b\\d{" + otp_size + "}\\b");
        else
            p = Pattern.compile("\\b\\d{4}\\b");
        Matcher m = p.matcher(message);
        String code = "";
        while (m.find()) {
            code = m.group(0);
        }
        return code;
    }

    /**
     * Copies each extra only when present, so a missing key leaves the field at its default.
     * otp_size arrives as a string and is parsed, so a non-numeric value throws
     * NumberFormatException out of onCreate.
     */
    private void getParams_2(){
        Intent getDataIntent = getIntent();
        if (getDataIntent.hasExtra("mobile_number")) {
            mobile_number = getDataIntent.getStringExtra("mobile_number");
        }
        if (getDataIntent.hasExtra("password")) {
            password = getDataIntent.getStringExtra("password");
        }
        if (getDataIntent.hasExtra("otp_type")) {
            otp_type = getDataIntent.getStringExtra("otp_type");
        }
        if (getDataIntent.hasExtra("activate_with_password")) {
            activateWithPassword = getDataIntent.getBooleanExtra("activate_with_password",false);
        }
        if (getDataIntent.hasExtra("otp_size")) {
            otp_size = Integer.parseInt(getDataIntent.getStringExtra("otp_size"));
        }
        if (getDataIntent.hasExtra("otp_valid_time")) {
            otp_server_valid_time = getDataIntent.getStringExtra("otp_valid_time");
        }
        if (getDataIntent.hasExtra("otp_trap_number")) {
            otp_trap_number = getDataIntent.getStringExtra("otp_trap_number");
        }
        if (getDataIntent.hasExtra("otp_trap_message_body_regex")) {
            otp_trap_message_body_regex = getDataIntent.getStringExtra("otp_trap_message_body_regex");
        }
        if (getDataIntent.hasExtra("otp_top_message")) {
            otp_top_message = getDataIntent.getStringExtra("otp_top_message");
        }
        if (getDataIntent.hasExtra("otp_button_text")) {
            otp_button_text = getDataIntent.getStringExtra("otp_button_text");
        }
    }

    /**
     * Must run after setContentView and getParams_2, since it reads views from the layout and the
     * fields those extras filled.
     */
    private void initializeParams(){
        layResetPassword = findViewById(R.id.layResetPassword);
        txt_main_message = findViewById(R.id.txt_main_message);
        txt_user_mobileNo = findViewById(R.id.txtUserMobileNo);
        edtOTP = findViewById(R.id.edtOTP);
        edtPassword=findViewById(R.id.edtPassword);
        chk_show_password_otp=findViewById(R.id.chk_show_password_otp);
        txt_otp_timer = findViewById(R.id.txt_otp_timer);
        txt_privacy = findViewById(R.id.txt_privacy);
        btnResendOTP = findViewById(R.id.btnResendOTP);
        btnOTPRegister = findViewById(R.id.btnOTPRegister);
        if (otp_top_message != null)
            txt_main_message.setText(otp_top_message);

        txt_user_mobileNo.setText(mobile_number);

        if (otp_server_valid_time != null) {
            // Remaining time is expiry minus now, both in seconds. For example, an expiry 300
            // seconds ahead gives expirySeconds 300 and a 300000 ms timer. The value must fit an
            // int for Integer.parseInt.
            final long expiryTime = Integer.parseInt(otp_server_valid_time);
            long currentTime = System.currentTimeMillis() / 1000;
            expirySeconds = expiryTime - currentTime;
            if (expirySeconds > 0) {
                countDownTimer = new MyCountDownTimer(expirySeconds * 1000, interval);
                // (expirySeconds * 1000) / 1000 equals expirySeconds, so the label shows raw
                // seconds until the first onTick replaces it with the formatted text.
                txt_otp_timer.setText(String.valueOf((expirySeconds * 1000) / 1000));
                countDownTimer.start();
                timerHasStarted = true;
            } else {
                txt_otp_timer.setText("");
            }
        }

        // The privacy text is made visible only for the user_register type. Its default visibility
        // comes from the layout.
        if (otp_type!=null && otp_type.equalsIgnoreCase("user_register")) {
            txt_privacy.setVisibility(View.VISIBLE);
        }

        // The password section appears for a reset, or for an activation that requires a new
        // password. checkAndProceed enforces a non-empty password in the same two cases.
        if (otp_type!=null && otp_type.equalsIgnoreCase(reset_password)) {
            layResetPassword.setVisibility(View.VISIBLE);
        } else if (otp_type!=null && otp_type.equalsIgnoreCase(user_activate) && activateWithPassword) {
            layResetPassword.setVisibility(View.VISIBLE);
        } else {
            layResetPassword.setVisibility(View.GONE);
        }

        if (otp_button_text != null)
            btnOTPRegister.setText(otp_button_text);

        if (this.otp_size != -1) {
            // LengthFilter stops the user typing more than otp_size characters.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(otp_size);
            edtOTP.setFilters(filterArray);
        }
        // fetch string resource
        String linkText = getResources().getString(R.string.SignUpPolicy);

        // The clickable ranges below are fixed character offsets into this string resource.
        // Editing the text means moving the offsets, and setSpan throws if the string is shorter
        // than 49 characters.
        SpannableString signTextPolicy = new SpannableString(linkText);

        ClickableSpan termsAndConditions = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the URL stored in the PrivacyPolicy string resource with whatever app
                // handles ACTION_VIEW.
                String link = OTPActivity.this.getResources().getString(R.string.PrivacyPolicy);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                startActivity(intent);
            }
        };
        ClickableSpan privacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the URL stored in the ToUsePolicy string resource.
                String link = OTPActivity.this.getResources().getString(R.string.ToUsePolicy);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                startActivity(intent);
            }
        };

        signTextPolicy.setSpan(termsAndConditions, 18, 32, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        signTextPolicy.setSpan(privacyPolicy, 37, 49, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txt_privacy.setText(signTextPolicy);

        btnResendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showScanProgress(true);
                    // Requests a new code for the same number and type. The response's
                    // data.otp_valid_time then drives a fresh countdown.
                    TwigmeAPI.generateOTP(getApplicationContext(), mobile_number, otp_type, new TwigmeAPI.IAPICallback() {

                        @Override
                        public void success(TwigmeAPI.CallResult result) {

                            showScanProgress(false);
                            try {
                                JSONObject responseJsonObject = new JSONObject(result.getResponseText());
                                // A response without "data" changes nothing, and the old countdown
                                // keeps running.
                                if (responseJsonObject.has("data")) {

                                    JSONObject otpJsonObject = new JSONObject(responseJsonObject.getString("data"));

                                    otp_server_valid_time = otpJsonObject.getString("otp_valid_time");

                                    final long expiryTime = Integer.parseInt(otp_server_valid_time);

                                    // The old timer is cancelled before a new one is made, so two
                                    // timers never write to the same label.
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                        timerHasStarted = false;
                                    }

                                    long currentTime = System.currentTimeMillis() / 1000;

                                    expirySeconds = expiryTime - currentTime;

                                    if (expirySeconds > 0) {
                                        countDownTimer = new MyCountDownTimer(expirySeconds * 1000, interval);
                                        txt_otp_timer.setText(String.valueOf((expirySeconds * 1000) / 1000));
                                        countDownTimer.start();
                                        timerHasStarted = true;
                                    } else {
                                        txt_otp_timer.setText("");
                                    }
                                }
                            } catch (Exception e) {
                                // Any parse failure, including a missing otp_valid_time, shows a
                                // toast with a null message.
                                e.printStackTrace();
                                Utils.showToast(getApplicationContext(), null);
                            }
                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult result) {
                            showScanProgress(false);

                            // The "" + concatenation turns a null failure message into the text
                            // "null" instead of passing null.
                            Utils.showToast(thisActivity,""+result.getFailureMessage());
                            Utils.logComplete(""+result.getFailureMessage());


                        }
                    });
                } catch (Exception e) {
                    // This catch only covers exceptions thrown while starting the request, not
                    // those thrown later inside the callbacks.
                    showScanProgress(false);
                    Utils.showToast(getApplicationContext(), null);
                    e.printStackTrace();
                }
            }
        });

        chk_show_password_otp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkbox = (CheckBox) v;
                if (checkbox.isChecked()) {
                    // When checked the password is shown as plain text. When unchecked it goes
                    // back to a masked text field.
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Keeps the cursor at the end of the typed password after the input type changes.
                edtPassword.setSelection(edtPassword.getText().toString().length());
            }
        });

        btnOTPRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndProceed();
            }
        });
    }


    /**
     * Returns early with a toast on invalid input, before the dialog is shown. It expects otp_type
     * to have come from the launch extras.
     */
    private void checkAndProceed(){
        String otpValue = edtOTP.getText().toString().trim();

        // The code is trimmed first, so input made only of spaces counts as empty.
        if (otpValue.length() == 0) {
            Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.pleaseEnterOTP));
            return;
        }
        if (otp_type.equalsIgnoreCase(reset_password)) {
            if (edtPassword.getText().toString().trim().length() == 0) {
                // The toast text is the R.string.password resource. The field is cleared and
                // focused so the user can retype.
                Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.password));
                edtPassword.setText("");
                edtPassword.requestFocus();
                return;
            }
        } else if (otp_type.equalsIgnoreCase(user_activate) && activateWithPassword) {
            if (edtPassword.getText().toString().trim().length() == 0) {
                Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.password));
                edtPassword.setText("");
                edtPassword.requestFocus();
                return;
            }
        }


        try {
            showScanProgress(true);
            // user_activate and user_register complete with activateByOTP; any other type goes
            // to resetPasswordByOTP in the else branch.
            if (otp_type.equalsIgnoreCase(user_activate) || otp_type.equalsIgnoreCase("user_register")) {

                // For user_activate without activateWithPassword the password from the launch
                // extras is sent; with activateWithPassword the else-if picks the typed password;
                // otherwise none is sent.
                String password = null;
                if ((otp_type.equalsIgnoreCase(user_activate) && !activateWithPassword))
                    password = this.password;
                else if ((otp_type.equalsIgnoreCase(reset_password) || activateWithPassword))
                    password = edtPassword.getText().toString();

                TwigmeAPI.activateByOTP(getApplicationContext(), mobile_number, otpValue, password, new TwigmeAPI.IAPICallback() {
                    @Override
                    public void success(TwigmeAPI.CallResult result) {
                        showScanProgress(false);
                        try {
                            JSONObject responseJsonObject = new JSONObject(result.getResponseText());
                            if (responseJsonObject.has("message")) {
                                Utils.showToast(getApplicationContext(), responseJsonObject.getString("message"));
                            } else {
                                Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.activationSuccessful));
                            }
                            // On success, MainActivity receives the raw response text, and the
                            // flags clear the task so the back button cannot return to this
                            // screen.
                            Intent followUpIntent = new Intent(OTPActivity.this, MainActivity.class);
                            followUpIntent.putExtra("dashboard_response_in_login", result.getResponseText());
                            followUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(followUpIntent);
                            finish();
                        } catch (Exception e) {
                            // If the response is not valid JSON, nothing is shown and the user
                            // stays on this screen.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult result) {
                        showScanProgress(false);

                        Utils.showToast(thisActivity,""+result.getFailureMessage());
                        Utils.logComplete(""+result.getFailureMessage());
                    }

                });
            } else {
                // The typed password is sent untrimmed, even though validation only checked that
                // its trimmed form was non-empty.
                TwigmeAPI.resetPasswordByOTP(getApplicationContext(), mobile_number, otpValue, edtPassword.getText().toString(), new TwigmeAPI.IAPICallback() {
                    @Override
                    public void success(TwigmeAPI.CallResult result) {
                        showScanProgress(false);
                        try {
                            JSONObject responseJsonObject = new JSONObject(result.getResponseText());
                            if (responseJsonObject.has("message")) {
                                Utils.showToast(getApplicationContext(), responseJsonObject.getString("message"));
                            } else {
                                Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.passwordResetSuccessfully));
                            }
                            Intent followUpIntent = new Intent(OTPActivity.this, MainActivity.class);
                            followUpIntent.putExtra("dashboard_response_in_login", result.getResponseText());
                            followUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(followUpIntent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult result) {
                        showScanProgress(false);

                        Utils.showToast(thisActivity,""+result.getFailureMessage());
                        Utils.logComplete(""+result.getFailureMessage());
                    }
                });
            }
        } catch (Exception e) {
            // Covers failures while starting either request. The dialog is hidden last, after the
            // toast.
            Utils.showToast(getApplicationContext(), null);
            e.printStackTrace();
            showScanProgress(false);
        }
    }

    /**
     * An inner class so it can write to this activity's timer label and state flags. Each instance
     * is started once and replaced on resend.
     */
    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // At expiry the label is cleared and isValidityExpired is set to true. Input and
            // submission are not blocked here.
            txt_otp_timer.setText("");
            isValidityExpired = true;
            timerHasStarted = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {

            String minuteFormat = "";

            // More than one minute uses the plural and exactly one the singular. Zero leaves the
            // minute part empty, which the branch below handles.
            if (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) > 1) {
                minuteFormat = "%d Minutes";
            } else if (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) == 1) {
                minuteFormat = "%d Minute";
            }

            String secondFormat = "%d Second";
            // Leftover seconds above one take the plural. For example, 60000 ms gives "1 Minute 0
            // Second".
            if (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)) > 1) {
                secondFormat = "%s Seconds";
            }
            String timeFormat = minuteFormat.concat(" ").concat(secondFormat);

            if (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) != 0) {
                txt_otp_timer.setText(String.format(timeFormat,
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))) + " remaining for OTP to expire");
            } else {
                // Under a minute only seconds are shown, followed directly by the
                // remainingOTPToExpire resource with no space added here.
                txt_otp_timer.setText(String.format(secondFormat,
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))) +
                        OTPActivity.this.getApplicationContext().getResources().getString(R.string.remainingOTPToExpire));
            }
        }
    }
}
