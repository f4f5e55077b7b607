package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.twig.collapsibleToolbar.HeaderView;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.WebViewFragment;
import me.twig.twigme.util.Utils;

/**
 * Jobs 9-11: the guest preview of a scanned code or a clicked link, the links the server mails
 * (activation, password reset), and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksAndLogoutTest extends ServerScreenTest {

    private static final String ANN = "ann@example.com";
    private static final String BUSINESS_LINK = Constants.URL_HOST + "/BZNESSTAG2345";

    private void registerAnn() {
        api(cb -> TwigmeAPI.register(context, "Ann", ANN, "secret", "email", cb));
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    // 9. Guest preview

    private ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity preview(String link) {
        return start(ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.class, new Intent().putExtra("result_text", link));
    }

    private static String shownTitle(Activity screen) {
        waitFor(() -> ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CardsListFragment);
        return ((HeaderView) screen.findViewById(R.id.float_header_view)).getTitle();
    }

    @Test
    public void aGuestSeesThePageOfALinkThenSignsUpOrLogsIn() {
        registerAnn();
        String tag = server.accounts.user(ANN).tag;
        ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity screen = preview(Constants.URL_HOST + "/" + tag);
        assertEquals("Ann", shownTitle(screen));
        assertFalse(Utils.checkUserIsLoggedIn(context));
        click(screen, R.id.butli);
        assertOpens(AuthenticationActivity.class, shadowOf(screen).getNextStartedActivity());

        assertEquals("Our business", shownTitle(preview(Constants.URL_HOST + "/v17/share/BZNESSTAG2345")));
    }

    @Test
    public void aLinkWhileLoggedOutOpensThePreview() {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(BUSINESS_LINK)));
        Intent preview = nextStarted(main);
        assertOpens(ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.class, preview);
        assertEquals(BUSINESS_LINK, preview.getStringExtra("result_text"));
    }

    @Test
    public void thePreviewOfflineOffersToTryAgain() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity screen = preview(BUSINESS_LINK);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layNoInternetConnection).getVisibility());
    }

    @Test
    public void scanningAQrCodeOnTheLoginScreenOpensItsPreview() {
        AuthenticationActivity screen = start(AuthenticationActivity.class, new Intent());
        click(screen, R.id.layScanQR);
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertOpens(PermissionManagerActivity.class, ask);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("result", true));
        Intent scanner = shadowOf(screen).getNextStartedActivity();
        assertEquals("me.twig.zxing.client.android.CaptureActivity", scanner.getComponent().getClassName());
        String link = BUSINESS_LINK;
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", link));
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertOpens(ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.class, preview);
        assertEquals(link, preview.getStringExtra("result_text"));
    }

    // 10. Mailed links

    @Test
    public void aPasswordResetLinkOpensTheNewPasswordInteraction() throws Exception {
        registerAnn();
        api(cb -> TwigmeAPI.resetPassword(context, ANN, cb));
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(server.accounts.linkMailed(ANN))));
        Intent interaction = nextStarted(main);
        assertOpens(InteractionActivity.class, interaction);
        JSONObject action = new JSONObject(Utils.ungzip(interaction.getByteArrayExtra("INPUT_WIDGETS")));
        assertEquals("INPUT", action.getString("actionType"));

        // the interaction's action, as InteractionActivity sends it with the typed password
        String body = new JSONObject(action.getString("data")).put("password", "newsecret").toString();
        api(cb -> TwigmeAPI.fetch(context, action.getString("actionUrl"), action.getString("method"), body, false, cb));
        assertEquals("newsecret", server.accounts.user(ANN).password);
    }

    @Test
    public void anActivationLinkOpensInTheWebView() {
        String link = Constants.URL_HOST + "/activate_user?code=1234";
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(shown instanceof WebViewFragment);
        assertEquals(link, shown.getArguments().getString("url"));
    }

    // 11. Logout

    @Test
    public void logoutEndsTheSessionAndReturnsToTheLoginScreen() {
        registerAnn();
        TwigmeAPI.CallResult login = api(cb -> TwigmeAPI.loginTwigMe(context, ANN, "secret", null, cb));
        MainActivity main = start(MainActivity.class, new Intent().putExtra("dashboard_response_in_login", login.getResponseText()));
        assertEquals(context.getString(R.string.youHaveLoggedOut), toastAfter(main::logout));
        Intent authentication = nextStarted(main);
        assertOpens(AuthenticationActivity.class, authentication);
        assertTrue((authentication.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(0, server.accounts.sessionCount());
        assertFalse(Utils.checkUserIsLoggedIn(context));
    }
}
