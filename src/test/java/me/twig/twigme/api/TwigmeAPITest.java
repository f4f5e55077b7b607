/*
 * Calls `TwigmeAPI` directly, the way the login, sign-up, OTP, main and chat screens do, and
 * checks each answer, its error code and what the app keeps locally: login state, user fields and
 * the offline cache. `call` hands an `Outcome` to the call as its callback and waits until one of
 * its two methods has run. The server's account state is changed between calls to test sessions:
 * sessions are expired, a password is changed, a user is blocked and the OTP sent is read back.
 * `fetchSynchronously` runs its blocking call on its own thread.
 */
package me.twig.twigme.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import me.twig.stubserver.StubServer;
import me.twig.twigme.activities.ServerScreenTest;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;

/**
 * TwigmeAPI against the stand-in server, called as the login, sign-up, OTP and main screens call
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class TwigmeAPITest extends ServerScreenTest {

    /**
     * `success` stays null until a callback arrives, so waiting on it tells "no answer yet" apart
     * from a failure.
     */
    private static class Outcome implements TwigmeAPI.IAPICallback {
        Boolean success;
        TwigmeAPI.CallResult result;

        @Override
        public void success(TwigmeAPI.CallResult callResult) {
            result = callResult;
            success = true;
        }

        @Override
        public void failure(TwigmeAPI.CallResult callResult) {
            result = callResult;
            success = false;
        }

        JSONObject json() throws Exception {
            return new JSONObject(result.getResponseText());
        }
    }

    /** Runs an async call and lets the main looper deliver its callback. */
    private static Outcome call(Call call) throws InterruptedException {
        // A new `Outcome` for each call, so answers never mix between calls.
        Outcome outcome = new Outcome();
        call.run(outcome);
        waitFor(() -> outcome.success != null);
        return outcome;
    }

    private String userState(String username) throws Exception {
        // The username takes the place of the URL's "###USERNAME###" marker.
        String url = TwigmeAPI.LOGIN_GET_USER_STATE_URL.replace("###USERNAME###", username);
        return call(cb -> TwigmeAPI.getUserLoginState(context, url, username, cb)).json().getJSONObject("data").getString("userState");
    }

    private Outcome fetchDashboard() throws InterruptedException {
        // Asks for the dashboard with an empty list of recent tags.
        return call(cb -> TwigmeAPI.fetch(context, Constants.DASHBOARD_URL, "GET", "{\"recentTagIds\":[]}", false, cb));
    }

    private void registerAndLogIn(String email, String password) throws InterruptedException {
        assertTrue(call(cb -> TwigmeAPI.register(context, "Ann", email, password, "email", cb)).success);
        assertTrue(call(cb -> TwigmeAPI.loginTwigMe(context, email, password, null, cb)).success);
    }

    @Test
    public void registerByEmailThenLogInAndFetchTheDashboard() throws Exception {
        assertEquals("DOES_NOT_EXIST", userState("ann@example.com"));
        assertTrue(call(cb -> TwigmeAPI.register(context, "Ann", "ann@example.com", "secret", "email", cb)).success);
        assertEquals("ACTIVE", userState("ann@example.com"));
        // The same email a second time is refused with a message, even with another password.
        Outcome again = call(cb -> TwigmeAPI.register(context, "Ann", "ann@example.com", "other", "email", cb));
        assertEquals("User exists", again.result.getFailureMessage());

        Outcome wrong = call(cb -> TwigmeAPI.loginTwigMe(context, "ann@example.com", "wrong", null, cb));
        assertFalse(wrong.success);
        assertEquals(StubServer.WRONG_CREDENTIALS, wrong.result.getErrorCode());
        // A refused login leaves nothing stored as logged in.
        assertFalse(Utils.checkUserIsLoggedIn(context));

        Outcome login = call(cb -> TwigmeAPI.loginTwigMe(context, "ann@example.com", "secret", null, cb));
        assertTrue(login.success);
        assertFalse(login.json().getBoolean("new_version_available"));
        assertTrue(Utils.checkUserIsLoggedIn(context));
        // After this email and password login, `getLoginVia` reads 0.
        assertEquals(0, TwigmeAPI.getLoginVia(context));
        assertEquals("ann@example.com", Utils.getUsername(context));
        assertEquals("Ann", Utils.getDisplayName(context));
        String tag = server.accounts.user("ann@example.com").tag;
        // The stored user id is the host, a slash and the server's tag. Parsing that URL gives the
        // tag back.
        assertEquals(Constants.URL_HOST + "/" + tag, Utils.getUserID(context));
        assertEquals(tag, TwigMeChecker.getTwigMeTagFromTwigMeUrl(Utils.getUserID(context)));
        // SplashActivity shows the cached login response when offline
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context).open();
        // The cache entry keyed by the login URL and POST holds the exact response text.
        assertEquals(login.result.getResponseText(), offlineDbHelper.getOfflineEntry(TwigmeAPI.LOGIN_URL, "POST", null, false));
        offlineDbHelper.close();

        // as MainActivity sends it after a page offered a user context: unencoded
        String url = Constants.DASHBOARD_URL + "?users={\"selected\":\"" + tag + "\"}";
        // A POST with no body; the query string goes out as built.
        Outcome dashboard = call(cb -> TwigmeAPI.fetch(context, url, "POST", null, false, cb));
        assertTrue(dashboard.success);
        // The first card greets the display name given at sign-up.
        assertEquals("Welcome, Ann", dashboard.json().getJSONObject("data").getJSONArray("elements").getJSONObject(0).getString("title"));
    }

    @Test
    public void mobileUserIsActivatedByOtp() throws Exception {
        assertTrue(call(cb -> TwigmeAPI.register(context, "Bob", "9876543210", "secret", "mobile", cb)).success);
        assertEquals("INACTIVE", userState("9876543210"));
        // The right password still fails with `NOT_ACTIVATED_MOBILE` until the number is
        // activated.
        assertEquals(StubServer.NOT_ACTIVATED_MOBILE, call(cb -> TwigmeAPI.loginTwigMe(context, "9876543210", "secret", null, cb)).result.getErrorCode());

        Outcome otp = call(cb -> TwigmeAPI.generateOTP(context, "9876543210", "user_activate", cb));
        assertEquals("6", otp.json().getJSONObject("data").getString("otp_size"));
        // Reads the code the server recorded for this number and purpose.
        String sent = server.accounts.otpSent("9876543210", "user_activate");
        // Chosen so the wrong code always differs from the one sent.
        String wrongOtp = sent.equals("000000") ? "111111" : "000000";
        Outcome bad = call(cb -> TwigmeAPI.activateByOTP(context, "9876543210", wrongOtp, null, cb));
        assertEquals(StubServer.BAD_OTP, bad.result.getErrorCode());
        assertFalse(Utils.checkUserIsLoggedIn(context));

        // A correct code activates the user and logs them in, with no separate login.
        assertTrue(call(cb -> TwigmeAPI.activateByOTP(context, "9876543210", sent, null, cb)).success);
        assertEquals("ACTIVE", userState("9876543210"));
        assertTrue(Utils.checkUserIsLoggedIn(context));
        assertTrue(fetchDashboard().success);
    }

    @Test
    public void expiredSessionAnswersCode3AndAutoLoginRenewsIt() throws Exception {
        registerAndLogIn("ann@example.com", "secret");
        server.accounts.expireSessions();
        Outcome expired = fetchDashboard();
        // The server answers code 3, yet the local login state is kept, so `autoLogin` can use the
        // stored credentials.
        assertEquals(3, expired.result.getErrorCode());
        // MainActivity then logs in again with the stored credentials
        assertTrue(Utils.checkUserIsLoggedIn(context));
        assertTrue(call(cb -> TwigmeAPI.autoLogin(context, cb)).success);
        assertTrue(fetchDashboard().success);

        // credentials the server no longer takes end the session
        server.accounts.user("ann@example.com").password = "changed";
        // Once the server no longer accepts the stored password, `autoLogin` fails and the local
        // session ends.
        assertFalse(call(cb -> TwigmeAPI.autoLogin(context, cb)).success);
        assertFalse(Utils.checkUserIsLoggedIn(context));
    }

    @Test
    public void autoLogoutCodeEndsTheSessionAndOpensTheLoginScreen() throws Exception {
        registerAndLogIn("ann@example.com", "secret");
        server.accounts.user("ann@example.com").blocked = true;
        Outcome blocked = fetchDashboard();
        // A blocked user's next call ends the local session and starts `AuthenticationActivity`.
        assertEquals(Constants.AUTO_LOGOUT_ERROR_CODE, blocked.result.getErrorCode());
        assertFalse(Utils.checkUserIsLoggedIn(context));
        assertEquals("me.twig.twigme.activities.AuthenticationActivity",
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fetchSynchronouslyGivesNullOnFailure() throws Exception {
        // Before any login the fetch fails and the result is null.
        assertNull(fetchSynchronously(Constants.DASHBOARD_URL));
        registerAndLogIn("ann@example.com", "secret");
        TwigmeAPI.CallResult result = fetchSynchronously(Constants.DASHBOARD_URL);
        // The id passed in, 7, comes back on the result.
        assertEquals(7, result.getId());
        assertTrue(new JSONObject(result.getResponseText()).getBoolean("isDashboard"));
        // An unknown path also gives null instead of a failed result.
        assertNull(fetchSynchronously(Constants.URL_HOST + "/v17/no/such/page"));
    }

    private TwigmeAPI.CallResult fetchSynchronously(String url) throws InterruptedException {
        AtomicReference<TwigmeAPI.CallResult> result = new AtomicReference<>();
        // The fetch blocks until it has an answer, so it runs on its own thread. A join of at most
        // ten seconds means a hung call gives null.
        Thread thread = new Thread(() -> result.set(TwigmeAPI.fetchSynchronously(context, 7, url, "GET", null, false, new APILocalHelper(), false)));
        thread.start();
        thread.join(10000);
        return result.get();
    }

    @Test
    public void logoutEndsTheSessionOnBothSides() throws Exception {
        registerAndLogIn("ann@example.com", "secret");
        // Login opened exactly one session on the server, and logout closes it.
        assertEquals(1, server.accounts.sessionCount());
        assertTrue(call(cb -> TwigmeAPI.logout(context, cb)).success);
        assertEquals(0, server.accounts.sessionCount());
        assertFalse(Utils.checkUserIsLoggedIn(context));
        // Code 3 afterwards shows the server's session is gone, and `autoLogin` can no longer
        // renew it.
        assertEquals(3, fetchDashboard().result.getErrorCode());
        assertFalse(call(cb -> TwigmeAPI.autoLogin(context, cb)).success);
    }

    @Test
    public void chatNotifyEchoesTheMessageIdOnFailureToo() throws Exception {
        // MessageActivity marks its row by the id in either answer
        Outcome refused = call(cb -> TwigmeAPI.notify(context, 42, "ann@example.com", "bob", "hi", 0, "2026-12-18 10:00:00", "room", cb));
        // Not logged in, the notify is refused, yet the answer still carries message id 42.
        assertFalse(refused.success);
        assertEquals(42, refused.json().getJSONObject("data").getInt("messageid"));
        registerAndLogIn("ann@example.com", "secret");
        Outcome sent = call(cb -> TwigmeAPI.notify(context, 42, "ann@example.com", "bob", "hi", 0, "2026-12-18 10:00:00", "room", cb));
        // The id given to notify, 42, comes back on the result as well as in the answer's data.
        assertEquals(42, sent.result.getId());
        assertEquals(42, sent.json().getJSONObject("data").getInt("messageid"));
        // The server stored the message text as sent.
        assertEquals("hi", server.accounts.chatMessages.get(0).get("message").getAsString());
    }
}
