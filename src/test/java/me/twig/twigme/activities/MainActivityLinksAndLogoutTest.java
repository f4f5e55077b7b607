/*
 * Checks how the main screen handles links it is opened with, and how it handles logging out. Each
 * test uses the inherited helpers. It starts MainActivity under Robolectric with a prepared
 * Intent. It then checks what the screen started or showed, and what the inherited test server
 * recorded. The tests for mailed links first call TwigmeAPI so that the server mails a link. They
 * read that link back from server.accounts and hand it to the screen as an ACTION_VIEW intent. The
 * logout test first logs in through the API, so that the server holds a session to end.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Scanner;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.WebViewFragment;
import me.twig.twigme.util.Utils;

/**
 * Jobs 9-11 on the main screen: a link while logged out goes to the guest preview, the links the
 * server mails (activation, password reset), and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLinksAndLogoutTest extends ServerScreenTest {

    /**
     * Appends a path to Constants.URL_HOST. Test 9 expects this exact string to reach the preview
     * screen unchanged.
     */
    private static final String BUSINESS_LINK = Constants.URL_HOST + "/BZNESSTAG2345";

    // 9. A link while logged out

    @Test
    public void aLinkWhileLoggedOutOpensThePreview() {
        // No one is logged in before this start, so the link must take the logged-out path instead
        // of the cards screen.
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(BUSINESS_LINK)));
        Intent preview = nextStarted(main);
        assertOpens(ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.class, preview);
        assertEquals(BUSINESS_LINK, preview.getStringExtra("result_text"));
    }

    // 10. Mailed links

    @Test
    public void aPasswordResetLinkOpensTheNewPasswordInteraction() throws Exception {
        // Registering and then asking for a password reset makes the server mail the link that
        // linkMailed returns.
        registerAnn();
        api(cb -> TwigmeAPI.resetPassword(context, ANN, cb));
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(server.accounts.linkMailed(ANN))));
        Intent interaction = nextStarted(main);
        assertOpens(InteractionActivity.class, interaction);
        // The INPUT_WIDGETS extra carries gzipped bytes. Utils.ungzip unpacks them, and the result
        // is parsed as the action's JSON.
        JSONObject action = new JSONObject(Utils.ungzip(interaction.getByteArrayExtra("INPUT_WIDGETS")));
        assertEquals("INPUT", action.getString("actionType"));

        // the interaction's action, as InteractionActivity sends it with the typed password
        String body = new JSONObject(action.getString("data")).put("password", "newsecret").toString();
        String url = action.getString("actionUrl"), method = action.getString("method");
        api(cb -> TwigmeAPI.fetch(context, url, method, body, false, cb));
        // Passes only if the server stored the new password, proving that actionUrl and method
        // lead to the reset.
        assertEquals("newsecret", server.accounts.user(ANN).password);
    }

    /** The page at the link, as the web view loads it. */
    private static String page(String link) throws Exception {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole body
        // as one token. An empty body makes next() throw. The try block closes the stream.
        try (Scanner in = new Scanner(new URL(link).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void anActivationLinkOpensInTheWebViewAndActivatesTheUser() throws Exception {
        // The account is registered by mobile number. After the reset request, the link mailed to
        // that number is the one under test.
        api(cb -> TwigmeAPI.register(context, "Bob", "9876543210", "secret", "mobile", cb));
        api(cb -> TwigmeAPI.resetPassword(context, "9876543210", cb));
        String link = server.accounts.linkMailed("9876543210");
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The link must be shown in the R.id.fragment container by a WebViewFragment that was
        // given it as its "url" argument.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(shown instanceof WebViewFragment);
        assertEquals(link, shown.getArguments().getString("url"));

        assertTrue(page(link).contains("Your account is activated"));
        // After this login, the same page must report that the link no longer works.
        api(cb -> TwigmeAPI.loginTwigMe(context, "9876543210", "secret", null, cb));
        assertTrue(page(link).contains("This link is no longer valid"));
    }

    // 11. Logout

    @Test
    public void logoutEndsTheSessionAndReturnsToTheLoginScreen() {
        registerAnn();
        TwigmeAPI.CallResult login = api(cb -> TwigmeAPI.loginTwigMe(context, ANN, "secret", null, cb));
        // Passing the login response text as this extra opens the screen already logged in as Ann.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("dashboard_response_in_login", login.getResponseText()));
        assertEquals(context.getString(R.string.youHaveLoggedOut), toastAfter(main::logout));
        Intent authentication = nextStarted(main);
        assertOpens(AuthenticationActivity.class, authentication);
        // The CLEAR_TASK bit must be set, so the login screen replaces the whole back stack.
        assertTrue((authentication.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The session must be gone both on the server and in the app's local check.
        assertEquals(0, server.accounts.sessionCount());
        assertFalse(Utils.checkUserIsLoggedIn(context));
    }
}
