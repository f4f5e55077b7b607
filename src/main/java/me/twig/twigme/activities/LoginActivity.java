/*
 * Runs the login screen. onCreate binds the views through deflay, fills the identifier box and
 * profile picture from intent extras, wires the click handlers and asks for phone-state permission
 * when no device id is stored. One onClick switches on the view id: the sign-in button hands over
 * to LoginGoogleActivity, butlif checks both fields and calls TwigmeAPI.loginTwigMe, and butfp
 * starts either OTP generation or a reset request, depending on whether the entry is ten digits. A
 * successful login goes to checkAppVersion, which reads flags from the response JSON and then
 * either offers a store upgrade or opens MainActivity with the raw response. Every network call
 * shows the shared non-cancelable progress dialog first, and each of its callbacks hides it again.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.squareup.picasso.Picasso;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.RoundedImageView;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

/**
 * deflay and onCreate register this activity as the click listener for the sign-in button and for
 * the lif and fp buttons, so the switch in onClick must have a case for each id bound to it.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener{

     Button lif,fp;
    TextView mInputEmail;
    EditText mInputPassword;
    CheckBox showPasswordCheckBox;
     /**
      * Holds this activity so the anonymous listeners and callbacks below can pass it as a
      * context, where a plain this would mean the inner class. It is set first thing in onCreate.
      */
     Activity thisActivity;
    private TextInputLayout mEmailLayout,mPasswordLayout;
    /**
     * Each of these is read from an intent extra in onCreate and stays null when the launching
     * intent does not carry that extra.
     */
    private String type,username,ProfilePicURI;
    RoundedImageView userProfilePic;
    /**
     * Created in onCreate after deflay, so showScanProgressDialog must not run before onCreate.
     * onDestroy dismisses it.
     */
    private TransparentProgressDialog transparentProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity=this;
        // Applies the left-slide enter and right-slide exit animations to the transition that
        // opened this screen.
        this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setContentView(R.layout.activity_login);

        // Must run after setContentView because it looks views up by id. It must also run before
        // the username prefill below, which writes into mInputEmail.
        deflay();

        //get values from intent
        type=getIntent().hasExtra("type")?getIntent().getStringExtra("type"):null;
        // When a username extra is present, the identifier box is filled in and focus moves to the
        // password, so the user only has to type the password.
        username=getIntent().hasExtra("username")?getIntent().getStringExtra("username"):null;
        if(username!=null) {
            mInputEmail.setText(username);
            mInputPassword.requestFocus();
        }

        userProfilePic= (RoundedImageView) findViewById(R.id.proilePic);
        // Picasso loads the given URI into the view. Without the extra, the bundled default_user
        // drawable is shown instead.
        ProfilePicURI=getIntent().hasExtra("userProfilePic")?getIntent().getStringExtra("userProfilePic"):null;
        if(ProfilePicURI!=null)
            Picasso.with(this).load(ProfilePicURI).into(userProfilePic);
        else
            userProfilePic.setImageResource(R.drawable.default_user);


        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        // Icon-only size shows just the logo, with no text label.
        signInButton.setSize(SignInButton.SIZE_ICON_ONLY);
        signInButton.setOnClickListener(this);
        transparentProgressDialog=new TransparentProgressDialog(this,R.drawable.progress_dialog);
        // Not cancelable, so the back key cannot dismiss the dialog while a request runs. Each
        // callback below hides it through showScanProgress(false).
        transparentProgressDialog.setCancelable(false);

        ((ImageView)findViewById(R.id.imgPowerByTwigMe)).setClickable(true);
        // The workflow flag decides where the footer logo links: https with the website string
        // resource, or plain http with the server string resource. Either URL opens in whatever
        // app handles ACTION_VIEW.
        if(Constants.IS_WORKFLOW_TYPE_BUSINESS)
            ((ImageView)findViewById(R.id.imgPowerByTwigMe)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String powerByZvolvUrl="https://"+getString(R.string.zvolvWebsite);
                    Intent httpIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(powerByZvolvUrl));
                    startActivity(httpIntent);
                }
            });
        else {
            ((ImageView) findViewById(R.id.imgPowerByTwigMe)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String powerByTwigMeUrl = "http://" + getString(R.string.server);
                    Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(powerByTwigMeUrl));
                    startActivity(httpIntent);
                }
            });
        }
        // Runs last, so the permission screen opens over a login screen that is fully set up. When
        // a device id is already stored it does nothing.
        askPhonePermission();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog here keeps it from outliving the window if the activity is
        // destroyed while a request is still pending.
        super.onDestroy();
        //closing dialogs
        if(transparentProgressDialog!=null)
            transparentProgressDialog.dismiss();
    }
    /**
     * To hide and show progress dialog
     * @param b
     */
    public synchronized void showScanProgressDialog(boolean b){
        // Synchronized on the activity, like its wrapper showScanProgress. A call through the
        // wrapper re-enters the same monitor without blocking.
        if(b)
            transparentProgressDialog.show();
        else
            transparentProgressDialog.dismiss();
    }

    /**
     * To hide and show progress dialog
     *
     * @param show
     */
    public synchronized void showScanProgress(boolean show) {
        // Every caller in this class uses this wrapper rather than showScanProgressDialog
        // directly, so the two always act the same way.
        showScanProgressDialog(show);
    }

    /**
     * Binds the views and sets up their listeners
     */
    private void deflay() {
        // Looks up the two TextInputLayouts that show error messages, and the inputs inside them
        // that hold the text.
        mEmailLayout = (TextInputLayout) findViewById(R.id.email_layout);
        mPasswordLayout = (TextInputLayout) findViewById(R.id.password_layout);
        mInputEmail = (TextView) findViewById(R.id.eTEmail);
        mInputPassword = (EditText) findViewById(R.id.eTPassword);

        lif= (Button) findViewById(R.id.butlif);
        fp= (Button) findViewById(R.id.butfp);
        // Both buttons share the activity's onClick and are told apart by view id.
        lif.setOnClickListener(this);
        fp.setOnClickListener(this);
        showPasswordCheckBox=(CheckBox)findViewById(R.id.show_password_cb);
        // The toggle swaps only the input type variation and leaves the text that has been entered
        // as it is.
        showPasswordCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecked restores the password class and variation so the text is masked again;
                // the text class with the visible variation is set when checked.
                if(((CheckBox)v).isChecked()){
                    mInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // Checks again on every text change: clearing the box sets the empty-identifier error, and
        // typing any character removes it.
        mInputEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length is read from the view, not from the CharSequence passed in. Both hold
                // the same text at this point.
                if(mInputEmail.getText().toString().length()<=0){
                    mEmailLayout.setError(LoginActivity.this.getResources().getString(R.string.phoneOrEmailCanNotBeEmpty));
                } else {
                    mEmailLayout.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * @return Returns true if the email input is empty
     */
    private boolean isEmptyEmail() {
        // Null text or text of length zero counts as empty. Whitespace-only text, such as a single
        // space, is not empty and passes this check.
        if(mInputEmail.getText()==null || mInputEmail.getText().toString().isEmpty()) {
            return true;
        }
        else
            return false;
    }

    /**
     * @return Returns true if the password input is empty
     */
    private boolean isEmptyPassword() {
        // Same rule as isEmptyEmail, applied to the password box. A password of only spaces counts
        // as filled.
        if(mInputPassword.getText()==null || mInputPassword.getText().toString().isEmpty()) {
            return true;
        }
        else
            return false;
    }


    @Override
    public void onClick(View v) {

        //hide keyboard
        Utils.hideKeyboard(this);

        // Dispatches on the clicked view id. Ids that match no case do nothing beyond hiding the
        // keyboard.
        switch (v.getId()){

            case R.id.sign_in_button:
                Intent logGoogleIntent=new Intent(getApplicationContext(),LoginGoogleActivity.class);
                // The new-task and clear-task flags make the sign-in screen the root of a fresh
                // task, and finish removes this screen, so pressing back there does not return to
                // this form.
                logGoogleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(logGoogleIntent);
                finish();
                break;

            case R.id.butlif:

						/*
						 * hiding all soft inputs, if when user wants to fill fields again
						 */
                Utils.hideKeyboard(this);


                // Stays true only when both fields are non-empty. The two checks run
                // independently, so both boxes empty sets both layout errors in one click.
                boolean wantToCloseDialog = true;

                if(isEmptyEmail()) {
                    wantToCloseDialog = false;
                    mEmailLayout.setError(getResources().getString(R.string.phoneOrEmailCanNotBeEmpty));
                }


                if(isEmptyPassword()) {
                    wantToCloseDialog = false;
                    mPasswordLayout.setError(getResources().getString(R.string.passwordCanNotBeEmpty));
                }




                if(wantToCloseDialog) {
                    // The text is read only after validation and held in final locals so the
                    // callbacks can use it. The code 1 and code 4 handlers below reuse email as
                    // the identifier.
                    final String email = mInputEmail.getText().toString();
                    final String password = mInputPassword.getText().toString();

                    // The progress dialog goes up before the asynchronous call. Success, failure
                    // and every nested callback take it down.
                    showScanProgress(true);

                    // The result comes back through IAPICallback: success goes to checkAppVersion,
                    // and failure branches on the error code.
                    TwigmeAPI.loginTwigMe(LoginActivity.this, email, password,
                            null, new TwigmeAPI.IAPICallback() {

                                @Override
                                public void success(TwigmeAPI.CallResult callResult) {
                                    // Hidden before checkAppVersion, because that method may open
                                    // a dialog or finish this activity.
                                    showScanProgress(false);

                                    //check if new app version is available
                                    checkAppVersion(callResult);

                                }

                                @Override
                                public void failure(TwigmeAPI.CallResult callResult) {
                                    lif.setEnabled(true);
                                    showScanProgress(false);
                                    // Error codes 1 and 4 get snackbars with follow-up actions.
                                    // Any other code shows the failure message from callResult as
                                    // a toast.
                                    switch (callResult.getErrorCode()) {
                                        case 1:
                                            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
                                            // An indefinite snackbar stays until it is acted on.
                                            // Its action calls resetPassword with the same
                                            // identifier used for login and reports the outcome in
                                            // a new snackbar on the same coordinator layout.
                                            Snackbar.make(coordinatorLayout, getResources().getString(R.string.userNotActivateResendActivationLink), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showScanProgress(true);
                                                    TwigmeAPI.resetPassword(thisActivity, email,
                                                            new TwigmeAPI.IAPICallback() {
                                                                @Override
                                                                public void success(TwigmeAPI.CallResult callResult) {
                                                                    showScanProgress(false);
                                                                    // Reuses the coordinatorLayout found in the
                                                                    // enclosing case, so the confirmation appears where
                                                                    // the first snackbar was.
                                                                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.activationLinkSentMail), Snackbar.LENGTH_LONG).show();
                                                                }

                                                                @Override
                                                                public void failure(TwigmeAPI.CallResult callResult) {
                                                                    showScanProgress(false);
                                                                    // The failure message goes to a toast, and the first
                                                                    // snackbar has already been dismissed by its own
                                                                    // action.
                                                                    Utils.showToast(getApplicationContext(), callResult.getFailureMessage());
                                                                }
                                                            });
                                                }
                                            }).show();
                                            break;

                                        case 4:
                                            final CoordinatorLayout coordinatorLayoutCVFE = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

                                            // The failure message becomes the snackbar text.
                                            // Joining it with an empty string turns a null message
                                            // into the text "null".
                                            final Snackbar snackbarPhone = Snackbar.make(coordinatorLayoutCVFE, "" + callResult.getFailureMessage(), Snackbar.LENGTH_INDEFINITE);

                                            snackbarPhone.setAction(getResources().getString(R.string.cancel), new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    snackbarPhone.dismiss();
                                                }
                                            });
                                            snackbarPhone.setAction(getResources().getString(R.string.sendOTPVerify), new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    // The login identifier is used as the phone number
                                                    // for OTP generation, with the purpose string
                                                    // user_activate.
                                                    final String phoneNumber = email;
                                                    try {
                                                        showScanProgress(true);
                                                        TwigmeAPI.generateOTP(getApplicationContext(), phoneNumber,
                                                                "user_activate", new TwigmeAPI.IAPICallback() {
                                                                    @Override
                                                                    public void success(TwigmeAPI.CallResult callResult) {
                                                                        showScanProgress(false);
                                                                        // OTPActivity gets the phone number and the typed
                                                                        // password, plus the OTP settings copied from the
                                                                        // response below.
                                                                        Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                                                                        intent.putExtra("mobile_number", phoneNumber);
                                                                        intent.putExtra("password", mInputPassword.getText().toString());

                                                                        try {
                                                                            // The data field is read as text and parsed a second
                                                                            // time, so it must hold a JSON object. A missing
                                                                            // otp_* key makes getString throw, and that lands in
                                                                            // the catch.
                                                                            JSONObject json = new JSONObject(callResult.getResponseText());
                                                                            if (json.has("data")) {
                                                                                JSONObject data = new JSONObject(json.getString("data"));
                                                                                intent.putExtra("mobile_number", phoneNumber);
                                                                                intent.putExtra("otp_size", data.getString("otp_size"));
                                                                                intent.putExtra("otp_valid_time", data.getString("otp_valid_time"));
                                                                                intent.putExtra("otp_trap_number", data.getString("otp_trap_number"));
                                                                                intent.putExtra("otp_trap_message_body_regex", data.getString("otp_trap_message_body_regex"));
                                                                                // The otp_type value, top message and button text
                                                                                // set this activation flow apart from the reset flow
                                                                                // further down, which sends reset_password with its
                                                                                // own strings.
                                                                                intent.putExtra("otp_type", "user_activate");
                                                                                intent.putExtra("otp_top_message",getString(R.string.otp_verify_reactivate));
                                                                                intent.putExtra("otp_button_text",getString(R.string.otp_button_activate));
                                                                                startActivity(intent);
                                                                            } else {
                                                                                // A response without a data field opens nothing. The
                                                                                // user sees a fixed message and stays on the login
                                                                                // screen.
                                                                                Utils.showToast(getApplicationContext(), "Invalid OTP data");
                                                                            }
                                                                        } catch (Exception e) {
                                                                            // The progress dialog was already hidden at the
                                                                            // start of success; hiding it again does no harm.
                                                                            e.printStackTrace();
                                                                            Utils.showToast(getApplicationContext(), null);
                                                                            showScanProgress(false);

                                                                        }


                                                                    }

                                                                    @Override
                                                                    public void failure(TwigmeAPI.CallResult callResult) {

                                                                        // The failure message is shown in a toast and also
                                                                        // logged through Utils.logComplete.
                                                                        showScanProgress(false);
                                                                        Utils.showToast(thisActivity, callResult.getFailureMessage() + "");
                                                                        Utils.logComplete("" + callResult.getFailureMessage());

                                                                    }
                                                                });

                                                    } catch (Exception e) {
                                                        // Covers exceptions thrown while the request is
                                                        // started. Hiding the progress dialog here keeps it
                                                        // from staying on screen.
                                                        Utils.showToast(getApplicationContext(), null);
                                                        e.printStackTrace();
                                                        showScanProgress(false);
                                                    }
                                                }
                                            });
                                            // The snackbar is shown only after its action is
                                            // attached.
                                            snackbarPhone.show();
                                            break;
                                        default:
                                            Utils.showToast(getApplicationContext(), callResult.getFailureMessage());
                                    }

                                }
                            });
                }else{
                    lif.setEnabled(true);
                }
                break;
            case R.id.butfp:
                // An empty identifier sets its error and clears any password error, because this
                // path does not use the password.
                if(isEmptyEmail()) {
                    mEmailLayout.setError(getResources().getString(R.string.phoneOrEmailCanNotBeEmpty));
                    mPasswordLayout.setError(null);
                    fp.setEnabled(true);
                } else {
                    if (TextUtils.isDigitsOnly(mInputEmail.getText().toString())) {

                        // Exactly ten digits is required. Eleven digits, such as a number with a
                        // leading 0, is rejected like a short one.
                        if (mInputEmail.getText().toString().length() == 10) {

                            final String phone = mInputEmail.getText().toString();

                            try {
                                showScanProgress(true);
                                // Same OTP request as the activation flow, but with the purpose
                                // reset_password and the matching extras on success.
                                TwigmeAPI.generateOTP(getApplicationContext(), phone,
                                        "reset_password", new TwigmeAPI.IAPICallback() {
                                            @Override
                                            public void success(TwigmeAPI.CallResult callResult) {
                                                showScanProgress(false);
                                                Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                                                intent.putExtra("mobile_number", phone);
                                                // The password box may be empty here, since the
                                                // field checks are not run for this button.
                                                intent.putExtra("password", mInputPassword.getText().toString());
                                                try {
                                                    JSONObject json = new JSONObject(callResult.getResponseText());
                                                    if (json.has("data")) {
                                                        // As in the activation flow, the data field is
                                                        // parsed again, and any missing otp_* key sends
                                                        // control to the catch below.
                                                        JSONObject data = new JSONObject(json.getString("data"));
                                                        intent.putExtra("mobile_number", phone);
                                                        intent.putExtra("otp_size", data.getString("otp_size"));
                                                        intent.putExtra("otp_valid_time", data.getString("otp_valid_time"));
                                                        intent.putExtra("otp_trap_number", data.getString("otp_trap_number"));
                                                        intent.putExtra("otp_trap_message_body_regex", data.getString("otp_trap_message_body_regex"));
                                                        // Marks the OTP screen's purpose as password reset,
                                                        // with the reset wording for its message and button.
                                                        intent.putExtra("otp_type", "reset_password");
                                                        intent.putExtra("otp_top_message",getString(R.string.otp_verify_reset_password));
                                                        intent.putExtra("otp_button_text",getString(R.string.otp_button_reset_password));
                                                        startActivity(intent);
                                                    } else {
                                                        Utils.showToast(getApplicationContext(), getResources().getString(R.string.invalidOTPData));
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Utils.showToast(getApplicationContext(), null);
                                                    showScanProgress(false);

                                                }


                                            }

                                            @Override
                                            public void failure(TwigmeAPI.CallResult callResult) {
                                                // Failure hides the dialog, then both shows and logs
                                                // the message.
                                                showScanProgress(false);
                                                Utils.showToast(thisActivity, callResult.getFailureMessage() + "");
                                                Utils.logComplete("" + callResult.getFailureMessage());
                                            }
                                        });

                            } catch (Exception e) {
                                Utils.showToast(getApplicationContext(), null);
                                e.printStackTrace();
                                showScanProgress(false);
                            }

                        } else {
                            // A digit-only entry that is not ten digits long gets a toast and no
                            // network call. The return here leaves onClick, the same as a break
                            // would, because this is the last case.
                            Utils.showToast(getApplicationContext(), getResources().getString(R.string.validTenDigitMobileNumber));
                            fp.setEnabled(true);
                            return;
                        }
                    } else {
												/*
												 * email here
												 */

                        final String email = mInputEmail.getText().toString();

                        showScanProgress(true);
                        // Success shows a fixed long toast about the reset link. Failure shows the
                        // failure message from callResult.
                        TwigmeAPI.resetPassword(LoginActivity.this, email,
                                new TwigmeAPI.IAPICallback() {

                                    @Override
                                    public void success(TwigmeAPI.CallResult callResult) {
                                        showScanProgress(false);

                                        Toast.makeText(getApplicationContext(),
                                                getResources().getString(R.string.resetLinkMailedToUser),
                                                Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void failure(TwigmeAPI.CallResult callResult) {
                                        showScanProgress(false);
                                        Utils.showToast(getApplicationContext(),callResult.getFailureMessage());
                                    }
                                });

                    }
                }




                break;

        }



    }

    private void openPlayStoreIntent(){

        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            // The market: scheme needs an installed store app to handle it. If none resolves,
            // startActivity throws ActivityNotFoundException and the web store page for the same
            // package opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Reads three booleans from the login response in order: error, then new_version_available,
     * then force_upgrade. A missing key or text that is not JSON throws; the exception is only
     * printed, and the user stays on this screen.
     */
    private void checkAppVersion(final TwigmeAPI.CallResult callResult){

        try {
            JSONObject responseJson = new JSONObject(callResult.getResponseText());
            // When error is true, a toast says the version check failed and nothing else happens,
            // so the user remains on the login form.
            if(responseJson.getBoolean("error")){
                //error occurred

                Toast.makeText(getApplicationContext()
                        , getResources().getString(R.string.failedToCheckAppVersion), Toast.LENGTH_LONG).show();
            }
            else if(responseJson.getBoolean("new_version_available")){
                // Example: {"error":false,"new_version_available":true,"force_upgrade":true}
                // reaches this branch. Both buttons finish this activity, so the user can only
                // upgrade or leave.
                if(responseJson.getBoolean("force_upgrade")){
                    //open alert dialog saying upgrade the app otherwise we cannot proceed
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.newVersionAvailableForce))
                            .setPositiveButton(getResources().getString(R.string.upgrade), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //open play store
                                    openPlayStoreIntent();
                                    finish();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //close
                                    finish();
                                }
                            });
                    // Non-cancelable, so back or a tap outside cannot dismiss the dialog without
                    // choosing one of its buttons.
                    builder.setCancelable(false);
                    // Create the AlertDialog object and show it
                    builder.create().show();
                }
                else {
                    //open alert dialog with option to cancel
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Example: force_upgrade false with new_version_available true lands here.
                    // Upgrade opens the store, and remind later carries on into the app.
                    builder.setMessage(getResources().getString(R.string.newVersionAvailable))
                            .setPositiveButton(getResources().getString(R.string.upgrade), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //open play store
                                    openPlayStoreIntent();
                                    finish();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.remind_later), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Remind later continues just like the no-update path below,
                                    // with the same extra and task flags.
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    // The raw response text travels under the key
                                    // dashboard_response_in_login.
                                    intent.putExtra("dashboard_response_in_login", callResult.getResponseText());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();

                                }
                            });
                    // Also non-cancelable, so the user must pick upgrade or remind later.
                    builder.setCancelable(false);
                    // Create the AlertDialog object and show it
                    builder.create().show();

                }
            }else {
                //launch main activity
                Intent intent = new Intent(this, MainActivity.class);
                // With new_version_available false, MainActivity starts at once as the root of a
                // new task, and this screen finishes so back does not return to login.
                intent.putExtra("dashboard_response_in_login", callResult.getResponseText());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void askPhonePermission() {
        // A null, empty or whitespace-only stored deviceId opens the permission screen. Any other
        // stored value skips it entirely.
        final String deviceId=StoredData.get(this, "deviceId");
        if(deviceId==null || deviceId.trim().length()==0){
            Intent intent=new Intent(thisActivity,PermissionManagerActivity.class);
            // Asks only for READ_PHONE_STATE, with a message explaining why the device id is
            // needed.
            intent.putExtra("permissionNames",new String[]{Manifest.permission.READ_PHONE_STATE});
            intent.putExtra("message",getApplicationContext().getResources().getString(R.string.deviceIdAccessRequired));
            // The request code ties the outcome to the matching case in onActivityResult.
            startActivityForResult(intent,Constants.PERMISSION_REQUEST_PHONE_STATE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the phone-state request code is handled. Other codes pass through after the super
        // call.
        switch (requestCode){
            case Constants.PERMISSION_REQUEST_PHONE_STATE:
                if(resultCode== Activity.RESULT_OK){
                    // The permission screen reports its outcome in the boolean extra result, which
                    // defaults to false when absent.
                    Boolean result=data.getBooleanExtra("result",false);
                    // When granted, the id from Utils.getUniqueDeviceId is stored under deviceId.
                    // If that id is not blank, askPhonePermission will not prompt again on later
                    // launches.
                    if(result){
                        //get device id successfully
                        StoredData.set(this,"deviceId",Utils.getUniqueDeviceId(this));
                    }
                }
                break;
        }
    }
}
