/*
 * Runs the sign-in screens against the test server. Each test sets up accounts through TwigmeAPI
 * or the server's account store, then starts a screen from an intent carrying the extras the app
 * passes. It types and clicks by view id, then reads back the next started intent, toasts, field
 * errors and dialogs. Server-side effects such as sessions, sent OTPs, mailed links, versions and
 * stored passwords are set and checked on server.accounts. Offline cases set the shadow
 * ConnectivityManager's active network to null.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.util.Utils;

/**
 * Jobs 1-7: the splash, identifying the user, password login, forgot password, sign up, the OTP
 * screen and resending the activation, each from where the user starts, with the extras the app
 * sends.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest extends ServerScreenTest {

    /**
     * Ten digits, the length the forgot-password path accepts.
     */
    private static final String MOBILE = "9876543210";

    private void registerBob() {
        // Registered with type mobile, which leaves the account inactive until an OTP activates
        // it.
        api(cb -> TwigmeAPI.register(context, "Bob", MOBILE, "secret", "mobile", cb));
    }

    private static String firstCardTitle(Intent main) throws Exception {
        // Throws if the extra is missing or has no first element, which fails the test.
        return new JSONObject(main.getStringExtra("dashboard_response_in_login")).getJSONObject("data")
                .getJSONArray("elements").getJSONObject(0).getString("title");
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static CharSequence error(Activity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    // 1. Splash

    @Test
    public void splashLogsInWithTheStoredSessionAndOpensTheDashboard() throws Exception {
        registerAnn();
        // Logging in through the API stores the session the splash later finds.
        api(cb -> TwigmeAPI.loginTwigMe(context, ANN, "secret", null, cb));
        // A one-element array so the receiver's callback can set it.
        final boolean[] heard = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard[0] = true;
            }
        }, new IntentFilter("broadcast_dashboard_through_login_available"));
        // the server answers the splash's fresh login only once the dashboard is in front
        synchronized (server) {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            // Moves the main looper clock 3 seconds ahead so delayed splash work runs.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            // the login response cached by the last login is shown at once
            Intent main = shadowOf(splash.get()).getNextStartedActivity();
            assertOpens(MainActivity.class, main);
            assertEquals("Welcome, Ann", firstCardTitle(main));
            // Pausing and stopping the splash before the lock is released leaves the dashboard as
            // the screen in front.
            splash.pause().stop();
        }
        // with the dashboard in front, the fresh login arrives as a broadcast
        waitFor(() -> heard[0]);
        // Two sessions: the one from the API login and the splash's fresh one.
        assertEquals(2, server.accounts.sessionCount());
    }

    @Test
    public void splashWithoutASessionOpensTheLoginScreen() {
        SplashActivity splash = start(SplashActivity.class, new Intent());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertOpens(AuthenticationActivity.class, nextStarted(splash));
    }

    @Test
    public void offlineTheSplashShowsTheCachedDashboardElseStays() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later.
        NetworkInfo online = connectivityManager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivityManager);
        network.setActiveNetworkInfo(null);
        SplashActivity first = start(SplashActivity.class, new Intent());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // With no session, no cached dashboard and no network, the splash starts nothing.
        assertNull(shadowOf(first).getNextStartedActivity());

        // Online only for registering and logging in, which caches the dashboard; then offline
        // again.
        network.setActiveNetworkInfo(online);
        registerAnn();
        api(cb -> TwigmeAPI.loginTwigMe(context, ANN, "secret", null, cb));
        network.setActiveNetworkInfo(null);
        SplashActivity again = start(SplashActivity.class, new Intent());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent main = shadowOf(again).getNextStartedActivity();
        assertOpens(MainActivity.class, main);
        assertEquals("Welcome, Ann", firstCardTitle(main));
    }

    @Test
    public void aLoginRefusedAfterTheStoredDashboardIsShownOpensNoOtherScreen() {
        registerAnn();
        api(cb -> TwigmeAPI.loginTwigMe(context, ANN, "secret", null, cb));
        server.accounts.user(ANN).password = "changed"; // on another device
        SplashActivity splash = start(SplashActivity.class, new Intent());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The pool AsyncTask uses; when its active count reaches zero, the refused login call has
        // finished.
        ThreadPoolExecutor calls = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> !Utils.checkUserIsLoggedIn(context) && calls.getActiveCount() == 0); // the refusal has come
        // Runs the callbacks that call posted, so any screen they start would show up below.
        ShadowLooper.idleMainLooper();
        // the stored dashboard is the one screen opened
        assertOpens(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        // The refusal logs the user out but opens nothing over the stored dashboard.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    // 2. Identify the user

    private Intent identify(String typed) {
        AuthenticationActivity screen = start(AuthenticationActivity.class, new Intent());
        type(screen, R.id.email_phone, typed);
        click(screen, R.id.btnNext);
        // The intent of whatever screen Next leads to for the typed name.
        return nextStarted(screen);
    }

    @Test
    public void anUnknownUserSignsUpAKnownOneLogsIn() {
        registerAnn();
        Intent signup = identify("bob@example.com");
        assertOpens(SignupActivity.class, signup);
        assertEquals("EMAIL", signup.getStringExtra("type"));
        assertEquals("bob@example.com", signup.getStringExtra("username"));

        Intent login = identify(ANN);
        assertOpens(LoginActivity.class, login);
        assertEquals(ANN, login.getStringExtra("username"));
        // No picture is passed for this user.
        assertNull(login.getStringExtra("userProfilePic"));
    }

    @Test
    public void anInactiveMobileIsSentAnActivationOtp() {
        registerBob();
        Intent otp = identify(MOBILE);
        assertOpens(OTPActivity.class, otp);
        assertEquals("user_activate", otp.getStringExtra("otp_type"));
        assertTrue(otp.getBooleanExtra("activate_with_password", false));
        // The OTP size arrives as a string extra.
        assertEquals("6", otp.getStringExtra("otp_size"));
        assertNotNull(server.accounts.otpSent(MOBILE, "user_activate"));
    }

    @Test
    public void identifyRefusesAnEmptyOrMalformedName() {
        AuthenticationActivity screen = start(AuthenticationActivity.class, new Intent());
        // An empty field and a malformed email each give their own toast, and neither opens a
        // screen.
        assertEquals(context.getString(R.string.pleaseEnterMailPhone), toastAfter(() -> click(screen, R.id.btnNext)));
        type(screen, R.id.email_phone, "ann@");
        assertEquals(context.getString(R.string.pleaseEnterValidEmailPhone), toastAfter(() -> click(screen, R.id.btnNext)));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // 3, 4. Password login, forgot password

    private LoginActivity login(String username) {
        // The null is cast to String to pick the putExtra overload; login(null) also leaves the
        // username extra null.
        LoginActivity screen = start(LoginActivity.class, new Intent().putExtra("type", "EMAIL").putExtra("username", username)
                .putExtra("userProfilePic", (String) null));
        // it asks first for the phone state, for the device id
        assertOpens(PermissionManagerActivity.class, shadowOf(screen).getNextStartedActivity());
        // The permission request is left unanswered; the tests carry on with the login screen
        // itself.
        return screen;
    }

    @Test
    public void aWrongPasswordIsRefusedTheRightOneOpensTheDashboard() throws Exception {
        registerAnn();
        LoginActivity screen = login(ANN);
        type(screen, R.id.eTPassword, "wrong");
        // A wrong password gives a toast and stores no session.
        assertEquals("Wrong username or password", toastAfter(() -> click(screen, R.id.butlif)));
        assertFalse(Utils.checkUserIsLoggedIn(context));

        type(screen, R.id.eTPassword, "secret");
        click(screen, R.id.butlif);
        Intent main = nextStarted(screen);
        assertOpens(MainActivity.class, main);
        assertEquals("Welcome, Ann", firstCardTitle(main));
        assertTrue(Utils.checkUserIsLoggedIn(context));
    }

    /** The upgrade dialog that Ann's login on the screen leads to, once shown. */
    private static AlertDialog upgradeDialog(LoginActivity screen) {
        type(screen, R.id.eTPassword, "secret");
        click(screen, R.id.butlif);
        // The dialog comes after the login answer, so the wait checks that the latest dialog is a
        // showing AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void anOlderAppIsOfferedTheNewVersionAndBelowTheMinimumMustUpgrade() {
        registerAnn();
        // With 1.2.0 as the latest version, the app is offered the update but may decline it.
        server.accounts.latestVersion = "1.2.0";
        LoginActivity screen = login(ANN);
        AlertDialog later = upgradeDialog(screen);
        assertEquals(context.getString(R.string.newVersionAvailable), message(later));
        // Declining the optional update goes on to the dashboard.
        later.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertOpens(MainActivity.class, nextStarted(screen));

        // The version settings stay on server.accounts, so this second login sees both the latest
        // and the minimum at 1.2.0.
        server.accounts.minimumVersion = "1.2.0";
        LoginActivity again = login(ANN);
        AlertDialog forced = upgradeDialog(again);
        assertEquals(context.getString(R.string.newVersionAvailableForce), message(forced));
        // Declining a forced update finishes the login screen without opening the dashboard.
        forced.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(again::isFinishing);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void loginMarksEmptyFields() {
        LoginActivity screen = login(null);
        // One click with both fields empty marks both layouts and sends nothing to the server.
        click(screen, R.id.butlif);
        assertEquals(context.getString(R.string.phoneOrEmailCanNotBeEmpty), error(screen, R.id.email_layout));
        assertEquals(context.getString(R.string.passwordCanNotBeEmpty), error(screen, R.id.password_layout));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, server.accounts.sessionCount());
    }

    @Test
    public void anInactiveMobileIsOfferedTheOtpFromTheSnackbar() {
        registerBob();
        LoginActivity screen = login(MOBILE);
        type(screen, R.id.eTPassword, "secret");
        click(screen, R.id.butlif);
        // The snackbar appears after the server's answer, so the wait is on its action view.
        waitFor(() -> screen.findViewById(android.support.design.R.id.snackbar_action) != null);
        assertEquals("Please verify your mobile number",
                ((TextView) screen.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        click(screen, android.support.design.R.id.snackbar_action);
        Intent otp = nextStarted(screen);
        assertOpens(OTPActivity.class, otp);
        assertEquals("user_activate", otp.getStringExtra("otp_type"));
        // The typed password goes on to the OTP screen.
        assertEquals("secret", otp.getStringExtra("password"));
    }

    @Test
    public void forgotPasswordMailsAResetLink() {
        registerAnn();
        LoginActivity screen = login(ANN);
        assertEquals(context.getString(R.string.resetLinkMailedToUser), toastAfter(() -> click(screen, R.id.butfp)));
        // The mailed link points to the reset page on the app's host.
        assertTrue(server.accounts.linkMailed(ANN).startsWith(Constants.URL_HOST + "/register_new_password"));
    }

    @Test
    public void forgotPasswordOfAMobileSendsAnOtpForTenDigitsOnly() {
        registerBob();
        // 98765 has five digits, so the first click is refused; the field is then retyped with the
        // ten-digit number.
        LoginActivity screen = login("98765");
        assertEquals(context.getString(R.string.validTenDigitMobileNumber), toastAfter(() -> click(screen, R.id.butfp)));
        type(screen, R.id.eTEmail, MOBILE);
        click(screen, R.id.butfp);
        Intent otp = nextStarted(screen);
        assertOpens(OTPActivity.class, otp);
        assertEquals("reset_password", otp.getStringExtra("otp_type"));
        assertNotNull(server.accounts.otpSent(MOBILE, "reset_password"));
    }

    // 5. Sign up

    private SignupActivity signup(String type, String username) {
        return start(SignupActivity.class, new Intent().putExtra("type", type).putExtra("username", username));
    }

    @Test
    public void signUpByEmailCreatesTheUserAndReturnsToTheLoginScreen() {
        SignupActivity screen = signup("EMAIL", ANN);
        type(screen, R.id.eTName, "Ann");
        type(screen, R.id.eTPassword, "secret");
        assertEquals(context.getString(R.string.verificationLinkSentOnMail), toastAfter(() -> click(screen, R.id.butsuf)));
        // Email sign-up returns to the authentication screen instead of opening an OTP screen.
        assertOpens(AuthenticationActivity.class, nextStarted(screen));
        assertEquals("Ann", server.accounts.user(ANN).name);
    }

    @Test
    public void signUpByPhoneOpensTheOtpScreen() {
        SignupActivity screen = signup("PHONE", MOBILE);
        // A phone sign-up hides the email tab.
        assertEquals(View.GONE, screen.findViewById(R.id.tab_email).getVisibility());
        type(screen, R.id.eTName, "Bob");
        type(screen, R.id.eTPassword, "secret");
        click(screen, R.id.butsuf);
        Intent otp = nextStarted(screen);
        assertOpens(OTPActivity.class, otp);
        assertEquals("Bob", otp.getStringExtra("name"));
        assertEquals(context.getString(R.string.otp_verify_signup), otp.getStringExtra("otp_top_message"));
        // The new mobile account stays inactive until its OTP is entered.
        assertFalse(server.accounts.user(MOBILE).active);
    }

    @Test
    public void signUpRefusesMissingOrBadFieldsAndAnExistingUser() {
        SignupActivity screen = signup("EMAIL", "ann@");
        type(screen, R.id.eTPassword, "secret");
        // One click reports the bad email by toast and also marks the empty name field.
        assertEquals(context.getString(R.string.invalidEmail), toastAfter(() -> click(screen, R.id.butsuf)));
        assertEquals(context.getString(R.string.nameCanNotBeEmpty), error(screen, R.id.name_layout));
        SignupActivity phone = signup("PHONE", "12345");
        type(phone, R.id.eTName, "Bob");
        type(phone, R.id.eTPassword, "secret");
        assertEquals(context.getString(R.string.invalidMobile), toastAfter(() -> click(phone, R.id.butsuf)));
        // A refused sign-up creates no user.
        assertNull(server.accounts.user("12345"));

        registerAnn();
        SignupActivity again = signup("EMAIL", ANN);
        type(again, R.id.eTName, "Ann");
        type(again, R.id.eTPassword, "other");
        assertEquals(context.getString(R.string.userAlreadyExists), toastAfter(() -> click(again, R.id.butsuf)));
        // An existing user is refused, and the stored password is not overwritten.
        assertEquals("secret", server.accounts.user(ANN).password);
    }

    // 6. OTP screen

    private OTPActivity otpScreen(String otpType, boolean activateWithPassword) throws Exception {
        // the server sends user_activate and reset_password codes; a registration is confirmed with the former
        String sentFor = otpType.equals("user_register") ? "user_activate" : otpType;
        // Generating an OTP through the API supplies the size, validity and trap values the screen
        // reads from its intent.
        JSONObject data = new JSONObject(api(cb -> TwigmeAPI.generateOTP(context, MOBILE, sentFor, cb)).getResponseText()).getJSONObject("data");
        Intent intent = new Intent().putExtra("mobile_number", MOBILE).putExtra("password", "secret").putExtra("otp_type", otpType)
                .putExtra("otp_size", data.getString("otp_size")).putExtra("otp_valid_time", data.getString("otp_valid_time"))
                .putExtra("otp_trap_number", data.getString("otp_trap_number"))
                .putExtra("otp_trap_message_body_regex", data.getString("otp_trap_message_body_regex"))
                .putExtra("otp_top_message", "Verify").putExtra("otp_button_text", "Go");
        // The flag is added only when asked for, so otherwise it is absent rather than false.
        if (activateWithPassword)
            intent.putExtra("activate_with_password", true);
        return start(OTPActivity.class, intent);
    }

    private static String wrong(String otp) {
        // Always differs from the sent code: 000000, or 111111 when the sent code is 000000, so
        // the wrong guess can never be right.
        return otp.equals("000000") ? "111111" : "000000";
    }

    @Test
    public void theRightOtpActivatesTheMobileAndOpensTheDashboard() throws Exception {
        registerBob();
        OTPActivity screen = otpScreen("user_activate", false);
        assertEquals(MOBILE, ((TextView) screen.findViewById(R.id.txtUserMobileNo)).getText().toString());
        // The new-password section is hidden for activation and shown for a reset.
        assertEquals(View.GONE, screen.findViewById(R.id.layResetPassword).getVisibility());
        // Submitting with the OTP field empty gives a toast.
        assertEquals(context.getString(R.string.pleaseEnterOTP), toastAfter(() -> click(screen, R.id.btnOTPRegister)));
        String sent = server.accounts.otpSent(MOBILE, "user_activate");
        type(screen, R.id.edtOTP, wrong(sent));
        assertEquals("Invalid OTP", toastAfter(() -> click(screen, R.id.btnOTPRegister)));

        type(screen, R.id.edtOTP, sent);
        assertEquals("Your account is activated", toastAfter(() -> click(screen, R.id.btnOTPRegister)));
        Intent main = nextStarted(screen);
        assertOpens(MainActivity.class, main);
        // Activation logs the mobile user in, so the dashboard greets them by name.
        assertEquals("Welcome, Bob", firstCardTitle(main));
        assertTrue(server.accounts.user(MOBILE).active);
    }

    @Test
    public void theRightOtpOnTheRegistrationScreenActivatesTheMobileAndKeepsItsPassword() throws Exception {
        registerBob();
        // A registration screen is confirmed with the user_activate code, as otpScreen arranges.
        OTPActivity screen = otpScreen("user_register", false);
        type(screen, R.id.edtOTP, server.accounts.otpSent(MOBILE, "user_activate"));
        assertEquals("Your account is activated", toastAfter(() -> click(screen, R.id.btnOTPRegister)));
        assertOpens(MainActivity.class, nextStarted(screen));
        assertTrue(server.accounts.user(MOBILE).active);
        // Activation keeps the password used at registration.
        assertEquals("secret", server.accounts.user(MOBILE).password);
    }

    @Test
    public void resetByOtpNeedsTheNewPassword() throws Exception {
        registerBob();
        OTPActivity screen = otpScreen("reset_password", false);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layResetPassword).getVisibility());
        type(screen, R.id.edtOTP, server.accounts.otpSent(MOBILE, "reset_password"));
        // Without a new password, the submit is refused with the password string as its toast.
        assertEquals(context.getString(R.string.password), toastAfter(() -> click(screen, R.id.btnOTPRegister)));
        type(screen, R.id.edtPassword, "newsecret");
        click(screen, R.id.btnOTPRegister);
        assertOpens(MainActivity.class, nextStarted(screen));
        // The reset stores the new password and opens the dashboard.
        assertEquals("newsecret", server.accounts.user(MOBILE).password);
    }

    // 7. Resend the activation

    @Test
    public void resendActivationSendsAnOtpOrTheMail() {
        registerBob();
        LoginActivateActivity phone = start(LoginActivateActivity.class, new Intent().putExtra("type", "PHONE").putExtra("username", MOBILE));
        // The button's label follows the type extra.
        assertEquals(context.getString(R.string.loginActivateResendBtnPhone), ((TextView) phone.findViewById(R.id.btnActivate)).getText().toString());
        click(phone, R.id.btnActivate);
        Intent otp = nextStarted(phone);
        assertOpens(OTPActivity.class, otp);
        assertEquals(MOBILE, otp.getStringExtra("mobile_number"));

        registerAnn();
        LoginActivateActivity email = start(LoginActivateActivity.class, new Intent().putExtra("type", "EMAIL").putExtra("username", ANN));
        // For email, the screen mails a link, shows a toast and finishes.
        assertEquals(context.getString(R.string.activationLinkSentMail), toastAfter(() -> click(email, R.id.btnActivate)));
        assertTrue(email.isFinishing());
        assertNotNull(server.accounts.linkMailed(ANN));

        LoginActivateActivity empty = start(LoginActivateActivity.class, new Intent().putExtra("type", "PHONE").putExtra("username", ""));
        // An empty username is refused with a toast.
        assertEquals(context.getString(R.string.invalidPhoneOrEmail), toastAfter(() -> click(empty, R.id.btnActivate)));
    }
}
