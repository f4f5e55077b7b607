/*
 * Shows a sign-up form in email or phone mode, chosen from the "type" extra, and registers the
 * user through TwigmeAPI.register once name, contact and password pass local checks. Email
 * sign-ups show a verification-mail toast and replace the task with AuthenticationActivity. Phone
 * sign-ups chain a generateOTP call and pass the returned OTP settings to OTPActivity; a phone
 * registration failing with error code 4 also requests an OTP, with different screen texts. A
 * non-cancelable progress dialog is shown before each register call and hidden from the callbacks.
 * onCreate must bind views through deflay before it reads the mode, and the same type field later
 * picks the onClick branch.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class SignupActivity extends BaseActivity implements View.OnClickListener {
    private TextInputLayout mEmailLayout;
    private TextInputLayout mPhonelayout;
    private TextInputLayout mPasswordLayout;
    private TextInputLayout mNameLayout;
    EditText mInputName;
    EditText mInputEmail;
    EditText mInputPhone;
    EditText mInputPassword;
    TextView tvl;
    TextView txt_privacy;
    Button btnRegister;
    /**
     * Kept so the nested anonymous callbacks can pass the activity itself to Utils.showToast,
     * where "this" would be the callback object.
     */
    Activity thisActivity;
    CheckBox showPasswordCheckBox;
    private LinearLayout tab_email, tab_phone;
    /**
     * Both come from the launching intent in onCreate; type picks the form mode and username
     * pre-fills the matching input.
     */
    private String type;
    private String username;

    /**
     * Compared case-insensitively against type; any value other than EMAIL, not only null, selects
     * the phone form and phone validation.
     */
    private String EmailType = "EMAIL";
    private String PhoneType = "PHONE";

    private TransparentProgressDialog transparentProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        thisActivity = this;
        // Must run before the mode check below, which uses tab_phone, tab_email, the inputs and
        // btnRegister bound there.
        deflay();

        // Both extras fall back to null when absent. The layout choice below calls
        // equalsIgnoreCase on EmailType, so a null type selects the phone tab.
        type = getIntent().hasExtra("type") ? getIntent().getStringExtra("type") : null;
        username = getIntent().hasExtra("username") ? getIntent().getStringExtra("username") : null;

        if (EmailType.equalsIgnoreCase(type)) {
            tab_phone.setVisibility(View.GONE);
            tab_email.setVisibility(View.VISIBLE);
            mInputEmail.setText(username);
            btnRegister.setText(getString(R.string.signup_register));
        } else {
            tab_phone.setVisibility(View.VISIBLE);
            tab_email.setVisibility(View.GONE);
            mInputPhone.setText(username);
            btnRegister.setText(getString(R.string.signup_send_otp));
        }
        // The name field is validated in both modes, so it gets focus whichever tab is visible.
        mInputName.requestFocus();

        SignInButton googleBtn = (SignInButton) findViewById(R.id.sign_in_button);
        googleBtn.setSize(SignInButton.SIZE_ICON_ONLY);

        googleBtn.setOnClickListener(this);

        // Created once here and reused by every register call; non-cancelable so the user cannot
        // dismiss it while a request runs, leaving the callbacks to hide it.
        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity's window if the activity is
        // destroyed while a request is still running.
        if (transparentProgressDialog != null) {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Synchronized on the activity instance, so a show and a dismiss coming from different
     * callbacks never run at the same time.
     */
    public synchronized void showScanProgressDialog(boolean show){
        if( show ){
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Entry point the request flows and callbacks use; it only delegates to
     * showScanProgressDialog.
     */
    public synchronized void showScanProgress(final boolean show){
        showScanProgressDialog(show);
    }

    /**
     * Binds every view and listener the rest of the class reads; the register button and the
     * Google button both route to this class's onClick.
     */
    private void deflay() {
        mEmailLayout = (TextInputLayout) findViewById(R.id.email_layout);
        mPhonelayout = (TextInputLayout) findViewById(R.id.phone_layout);
        mPasswordLayout = (TextInputLayout) findViewById(R.id.password_layout);
        mNameLayout = (TextInputLayout) findViewById(R.id.name_layout);

        mInputName = (EditText) findViewById(R.id.eTName);

        tab_phone = (LinearLayout) findViewById(R.id.tab_phone);
        tab_email = (LinearLayout) findViewById(R.id.tab_email);

        mInputEmail = (EditText) findViewById(R.id.eTEmail);
        mInputPhone = (EditText) findViewById(R.id.eTPhone);
        mInputPassword = (EditText) findViewById(R.id.eTPassword);
        tvl = (TextView) findViewById(R.id.tvLink);
        txt_privacy = (TextView) findViewById(R.id.txt_privacy);
        btnRegister = (Button) findViewById(R.id.butsuf);
        btnRegister.setOnClickListener(this);

        showPasswordCheckBox = (CheckBox) findViewById(R.id.chk_password_signup);
        showPasswordCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (((CheckBox) v).isChecked()) {

                    mInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                } else {

                    mInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // current text.
                mInputPassword.setSelection(mInputPassword.getText().toString().length());
            }
        });

        // The whole sign-up notice comes from one string resource; two parts of it become links
        // below.
        SpannableString spanString = new SpannableString(getResources().getString(R.string.SignUpPolicy));
        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                String url = getResources().getString(R.string.PrivacyPolicy);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        };

        ClickableSpan clickableSpanToUse = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                String url = getResources().getString(R.string.ToUsePolicy);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        };

        // Offsets 18–32 and 37–49 are fixed character positions in SignUpPolicy; if that text
        // changes or is translated they must be moved too, and a string shorter than 49 characters
        // makes setSpan throw.
        spanString.setSpan(clickableSpanPrivacy, 18, 32, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(clickableSpanToUse, 37, 49, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_privacy.setText(spanString);
        // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpans, so
        // neither policy URL would open.
        txt_privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Name, email and phone are trimmed before the emptiness test, so input made only of spaces
     * counts as empty.
     */
    private boolean isEmptyName() {
        return mInputName.getText() == null || mInputName.getText().toString().trim().isEmpty();
    }

    private boolean isEmptyEmail() {
        return mInputEmail.getText() == null || mInputEmail.getText().toString().trim().isEmpty();
    }

    private boolean isEmptyMobileNumber() {
        return mInputPhone.getText() == null || mInputPhone.getText().toString().trim().isEmpty();
    }

    /**
     * Unlike the other fields the password is not trimmed, so a password of only spaces counts as
     * non-empty and is sent as typed.
     */
    private boolean isEmptyPassword() {
        return mInputPassword.getText() == null || mInputPassword.getText().toString().isEmpty();
    }

    /**
     * True when the trimmed email is non-empty and matches EMAIL_ADDRESS, and false when it is
     * empty or malformed.
     */
    private boolean isEmailInputValid() { // false - invalid
        String target = mInputEmail.getText().toString().trim();
        if (target == null) {
            return false;
        } else {
            return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * True when the trimmed input is exactly 10 characters long.
     * Only the length is checked, not whether the characters are digits.
     */
    private boolean isPhoneInputValid() { // false-invalid
        // Example: " 12345 " trims to 5 characters and fails; ten characters with surrounding
        // spaces pass after trimming.
        CharSequence phone = mInputPhone.getText().toString().trim();
        if (phone == null) {
            return false;
        } else {
            return phone.length() == 10 ? true : false;
        }
    }

    /**
     * Same EMAIL_ADDRESS test as isEmailInputValid, but on a value passed in instead of the email
     * field.
     */
    private boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public void onClick(View v) {
        // Runs for every click, including the Google button, before the branch on the view id.
        Utils.hideKeyboard(this);
        switch (v.getId()) {
            case R.id.sign_in_button:
                Intent i = new Intent(getApplicationContext(), LoginGoogleActivity.class);
                // Clearing the task makes LoginGoogleActivity the new root, and finish() also ends
                // this screen.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
                break;
            case R.id.butsuf:
                // Follows the same type field that picked the visible tab in onCreate, so
                // validation always matches the form shown.
                if (EmailType.equalsIgnoreCase(type)) {
                    boolean nameFlag = isEmptyName();
                    boolean emailFlag = isEmptyEmail();
                    boolean passwordFlag = isEmptyPassword();
                    boolean emailValidation = isEmailInputValid();
                    if (nameFlag == true) {
                        mNameLayout.setError(getApplicationContext().getResources().getString(R.string.nameCanNotBeEmpty));
                    } else {
                        mNameLayout.setError(null);
                    }
                    if (emailFlag == true) {
                        mEmailLayout.setError(getApplicationContext().getResources().getString(R.string.emailCannotBeEmpty));
                    } else {
                        mEmailLayout.setError(null);
                    }
                    // An empty email also fails isEmailInputValid, so this check replaces the
                    // empty-email message with invalidEmail and adds a toast.
                    if (emailValidation == false) {
                        mEmailLayout.setError(getApplicationContext().getResources().getString(R.string.invalidEmail));
                        Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.invalidEmail));
                    } else {
                        mEmailLayout.setError(null);
                    }
                    if (passwordFlag == true) {
                        mPasswordLayout.setError(getApplicationContext().getResources().getString(R.string.passwordCanNotBeEmpty));
                    } else {
                        mPasswordLayout.setError(null);
                    }

                    // Every field's error state is updated above before this test, so the user
                    // sees all problems at once; the request starts only when all four checks
                    // pass.
                    if (nameFlag == true || emailFlag == true || passwordFlag == true || emailValidation == false) {
                        //do nothing
                    } else {
                        final String name = mInputName.getText().toString().trim();
                        final String email = mInputEmail.getText().toString().trim();
                        final String password = mInputPassword.getText().toString();

                        // Shown before the async call; success and failure each hide it before
                        // showing any result.
                        showScanProgress(true);
                        // The "email" argument is the registration mode; the value sent is the
                        // trimmed email captured just above.
                        TwigmeAPI.register(this, name, email, password, "email", new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult result) {
                                showScanProgress(false);
                                Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.verificationLinkSentOnMail));
                                Intent intent = new Intent(getApplicationContext(), AuthenticationActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // FLAG_ACTIVITY_CLEAR_TASK also removes this activity, so
                                // AuthenticationActivity becomes the only screen in the new task.
                                finish();
                                startActivity(intent);
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult result) {
                                showScanProgress(false);
                                // Only a failure message equal to "User exists", ignoring case,
                                // gets the specific toast; a null message falls through to the
                                // generic path.
                                if (result.getFailureMessage() != null && result.getFailureMessage().equalsIgnoreCase("User exists")) {
                                    Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.userAlreadyExists));
                                } else {
                                    Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.registrationFailed));
                                    // Concatenating with "" turns a null failure message into the
                                    // text "null" instead of passing null.
                                    Utils.showToast(getApplicationContext(), result.getFailureMessage() + "");
                                }
                            }
                        });
                    }
                } else {
                    boolean nameFlag = isEmptyName();
                    boolean mobileFlag = isEmptyMobileNumber();
                    boolean passwordFlag = isEmptyPassword();
                    boolean mobileValidation = isPhoneInputValid();
                    if (nameFlag == true) {
                        mNameLayout.setError(getApplicationContext().getResources().getString(R.string.nameCanNotBeEmpty));
                    } else {
                        mNameLayout.setError(null);
                    }
                    if (mobileFlag == true) {
                        mPhonelayout.setError(getApplicationContext().getResources().getString(R.string.mobileCanNotBeEmpty));
                    } else {
                        mPhonelayout.setError(null);
                    }
                    // An empty phone also fails the 10-character length test, so invalidMobile
                    // replaces mobileCanNotBeEmpty, just as in the email branch.
                    if (mobileValidation == false) {
                        mPhonelayout.setError(getApplicationContext().getResources().getString(R.string.invalidMobile));
                        Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.invalidMobile));
                    }
                    if (passwordFlag == true) {
                        mPasswordLayout.setError(getApplicationContext().getResources().getString(R.string.passwordCanNotBeEmpty));
                    } else {
                        mPasswordLayout.setError(null);
                    }
                    if (nameFlag == true || mobileFlag == true || mobileValidation == false || passwordFlag == true) {
                        //do nothing
                    } else {
                        final String name = mInputName.getText().toString().trim();
                        final String mobileno = mInputPhone.getText().toString().trim();
                        final String password = mInputPassword.getText().toString();


                        showScanProgress(true);
                        // On success the phone flow needs a second request: an OTP for
                        // "user_activate" is generated for the same number before moving on.
                        TwigmeAPI.register(this, name, mobileno, password, "mobile", new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult result) {
                                // The progress dialog stays visible from register through
                                // generateOTP and is hidden only in one of the nested callbacks or
                                // the catch below.
                                try {
                                    TwigmeAPI.generateOTP(getApplicationContext(), mobileno, "user_activate",
                                            new TwigmeAPI.IAPICallback() {
                                                @Override
                                                public void success(TwigmeAPI.CallResult result) {
                                                    showScanProgress(false);
                                                    Intent i = new Intent(getApplicationContext(), OTPActivity.class);
                                                    // name, number and password are read again from the
                                                    // inputs here; they hold the values sent, unless
                                                    // edited while the requests ran.
                                                    i.putExtra("name", mInputName.getText().toString().trim());
                                                    i.putExtra("mobile_number", mInputPhone.getText().toString().trim());
                                                    i.putExtra("password", mInputPassword.getText().toString());
                                                    try {
                                                        // The "data" field is read with getString and parsed
                                                        // again; org.json's getString returns a nested
                                                        // object as its JSON text, so both a nested object
                                                        // and a JSON-encoded string parse.
                                                        JSONObject response = new JSONObject(result.getResponseText());
                                                        if (response.has("data")) {
                                                            JSONObject otpdata = new JSONObject(response.getString("data"));
                                                            i.putExtra("mobile_number", mInputPhone.getText().toString().trim());
                                                            // Each OTP setting is required; a missing key throws
                                                            // JSONException, which the catch below handles by
                                                            // showing a toast without opening OTPActivity.
                                                            i.putExtra("otp_size", otpdata.getString("otp_size"));
                                                            i.putExtra("otp_valid_time", otpdata.getString("otp_valid_time"));
                                                            i.putExtra("otp_trap_number", otpdata.getString("otp_trap_number"));
                                                            i.putExtra("otp_trap_message_body_regex", otpdata.getString("otp_trap_message_body_regex"));
                                                            i.putExtra("otp_type", "user_activate");
                                                            i.putExtra("otp_top_message", getString(R.string.otp_verify_signup));
                                                            i.putExtra("otp_button_text", getString(R.string.otp_button_register));
                                                            startActivity(i);
                                                        }else{
                                                            Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.invalidOTPData));
                                                        }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                        Utils.showToast(getApplicationContext(), null);
                                                    }
                                                }

                                                @Override
                                                public void failure(TwigmeAPI.CallResult result) {
                                                    showScanProgress(false);
                                                    Utils.showToast(thisActivity, result.getFailureMessage() + "");
                                                    Utils.logComplete(result.getFailureMessage() + "");
                                                }
                                            });
                                } catch (Exception e) {
                                    showScanProgress(false);
                                    Utils.showToast(getApplicationContext(), null);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult result) {
                                showScanProgress(false);
                                // Error code 4 gets its own path: the server message is shown,
                                // then an activation OTP is requested for the same number; every
                                // other code ends in the generic failure toasts.
                                if (result.getErrorCode() == 4) {
                                    Utils.showToast(getApplicationContext(), "" + result.getFailureMessage());
                                    // The dialog was hidden just above, so no progress is shown
                                    // during this second request.
                                    TwigmeAPI.generateOTP(getApplicationContext(), mobileno, "user_activate",
                                            new TwigmeAPI.IAPICallback() {
                                                @Override
                                                public void success(TwigmeAPI.CallResult result) {
                                                    showScanProgress(false);
                                                    // Unlike the success path, no "name" extra is added,
                                                    // and the screen texts use otp_verify_reactivate and
                                                    // otp_button_activate.
                                                    Intent i = new Intent(getApplicationContext(), OTPActivity.class);
                                                    // Uses the captured mobileno, while the password is
                                                    // still read from the input.
                                                    i.putExtra("mobile_number", mobileno);
                                                    i.putExtra("password", mInputPassword.getText().toString());
                                                    try {
                                                        JSONObject response = new JSONObject(result.getResponseText());
                                                        if (response.has("data")) {
                                                            JSONObject otpdata = new JSONObject(response.getString("data"));
                                                            i.putExtra("mobile_number", mobileno);
                                                            i.putExtra("otp_size", otpdata.getString("otp_size"));
                                                            i.putExtra("otp_valid_time", otpdata.getString("otp_valid_time"));
                                                            i.putExtra("otp_trap_number", otpdata.getString("otp_trap_number"));
                                                            i.putExtra("otp_trap_message_body_regex", otpdata.getString("otp_trap_message_body_regex"));
                                                            i.putExtra("otp_type", "user_activate");
                                                            i.putExtra("otp_top_message", getString(R.string.otp_verify_reactivate));
                                                            i.putExtra("otp_button_text", getString(R.string.otp_button_activate));
                                                            startActivity(i);
                                                        }else{
                                                            Utils.showToast(getApplicationContext(), "Invalid OTP data");
                                                        }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                        Utils.showToast(getApplicationContext(), null);
                                                        showScanProgress(false);
                                                    }
                                                }

                                                @Override
                                                public void failure(TwigmeAPI.CallResult result) {
                                                    showScanProgress(false);
                                                    Utils.showToast(thisActivity, result.getFailureMessage() + "");
                                                    Utils.logComplete(result.getFailureMessage() + "");
                                                }
                                            });
                                } else {
                                    // Two toasts are shown: the generic registrationFailed text,
                                    // then the server's message.
                                    Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.registrationFailed));
                                    Utils.showToast(getApplicationContext(), result.getFailureMessage() + "");
                                }
                            }
                        });
                    }
                }
                break;
        }
    }
}
