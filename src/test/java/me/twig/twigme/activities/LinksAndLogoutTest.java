/*
 * Opens the guest preview screen with a link in its result_text extra, then waits until its card
 * list fragment is in place before reading the header title. The tests cover a user's tag URL, a
 * share URL and a tag URL on another host. They also cover the screen with no network, and the
 * login screen's path from the scan button through the permission screen and the scanner to the
 * preview.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import me.twig.collapsibleToolbar.HeaderView;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.util.Utils;

/**
 * Job 9: the guest preview of a scanned code or a clicked link, from the login screen's QR scan
 * or a link.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksAndLogoutTest extends ServerScreenTest {

    /**
     * A business tag on the app's own host, reused by the offline test and as the scanned value.
     */
    private static final String BUSINESS_LINK = Constants.URL_HOST + "/BZNESSTAG2345";

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    // 9. Guest preview

    private ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity preview(String link) {
        return start(ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.class, new Intent().putExtra("result_text", link));
    }

    private static String shownTitle(Activity screen) {
        // The preview loads its cards after it starts, so the title is read only once the fragment
        // slot holds a CardsListFragment.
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
        // The butli button sends the guest, still logged out, to the authentication screen to sign
        // up or log in.
        click(screen, R.id.butli);
        assertOpens(AuthenticationActivity.class, shadowOf(screen).getNextStartedActivity());

        // A share URL under /v17/share/ resolves to the same business page as the bare tag on the
        // host.
        assertEquals("Acme Store", shownTitle(preview(Constants.URL_HOST + "/v17/share/BZNESSTAG2345")));
        // a tag URL of another host is asked for by its tag (BASECARD)
        ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity scanned = preview("https://twig.me/PARKGATE23456");
        // Called only to wait for the card list; the header title is not checked for this link.
        shownTitle(scanned);
        assertEquals(List.of("Park Gate"), titles(cards(scanned.getSupportFragmentManager().findFragmentById(R.id.fragment))));
    }

    @Test
    public void thePreviewOfflineOffersToTryAgain() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity screen = preview(BUSINESS_LINK);
        // With the active network removed, the preview shows its no-connection layout.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layNoInternetConnection).getVisibility());
    }

    @Test
    public void scanningAQrCodeOnTheLoginScreenOpensItsPreview() {
        AuthenticationActivity screen = start(AuthenticationActivity.class, new Intent());
        click(screen, R.id.layScanQR);
        Intent ask = shadowOf(screen).getNextStartedActivity();
        // Scanning asks for the permission screen first; the scanner starts only after that screen
        // returns RESULT_OK with result set to true.
        assertOpens(PermissionManagerActivity.class, ask);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("result", true));
        Intent scanner = shadowOf(screen).getNextStartedActivity();
        assertEquals("me.twig.zxing.client.android.CaptureActivity", scanner.getComponent().getClassName());
        String link = BUSINESS_LINK;
        // The scanner's SCAN_RESULT is handed on unchanged as the preview's result_text.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", link));
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertOpens(ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.class, preview);
        assertEquals(link, preview.getStringExtra("result_text"));
    }
}
