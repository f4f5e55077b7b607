/*
 * Drives the identity and scan screens through Robolectric against the server that
 * ServerScreenTest starts, with Ann registered and logged in before each test. Each test opens a
 * screen, answers its permission request with an intent whose "result" extra is true, and then
 * feeds scanner results into onActivityResult as the scanner would. It then checks the toasts, the
 * screens started, or what the server received. The answer helper chains a child screen to its
 * caller and hands the child's result back. checkIn wraps that in the visitor desk form, so the
 * form's submit posts the picked value.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.zxing.client.android.CaptureActivity;

/** Identity and scan screens (jobs 42-54): a scanned or typed tag shows the server's cards. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends ServerScreenTest {

    /**
     * Both are set again before every test, because the base class empties the server before each
     * one.
     */
    String annTag, login;

    @Before
    public void logIn() {
        login = logInAnn();
        // The tag is read from the server's account record, not taken from the login answer.
        annTag = server.accounts.user("ann@example.com").tag;
    }

    /** The screen that the button of that title opens on the dashboard's "Scan & pay" page. */
    Intent fromScanPage(String cardTitle, String buttonTitle) {
        // The dashboard cards must be shown before the "Show more" sheet can open the "Scan & pay"
        // page; mainScreen waits for them.
        MainActivity main = mainScreen(login).get();
        openFromMore(main, "Scan & pay");
        tap(main, cardTitle, buttonTitle);
        return shadowOf(main).getNextStartedActivity();
    }

    /** What the scanner returns for a scan of text; null text: nothing was scanned. */
    static Intent scanned(String text) {
        Intent intent = new Intent();
        // Without the RESULT extra the intent carries no scan, which the scanning screens answer
        // with a "Nothing was scanned" toast.
        if (text != null)
            intent.putExtra(Intents.Scan.RESULT, text);
        return intent;
    }

    /**
     * The format extra is what the ISBN screen uses to refuse a code: QR_CODE is refused there and
     * EAN_13 is accepted.
     */
    static Intent scanned(String text, String format) {
        return scanned(text).putExtra(Intents.Scan.RESULT_FORMAT, format);
    }

    static Intent permitted() {
        // Screens are sent this under request code 201, or 204 on the Wi-Fi screen, before they
        // start scanning.
        return new Intent().putExtra("result", true);
    }

    static void waitShows(Activity activity, String text) {
        // The wait runs the main looper and ends once a shown text view anywhere in the window
        // reads the text; it fails after waitFor's timeout.
        waitFor(() -> shows(activity.getWindow().getDecorView(), text));
    }

    /** Opens a screen for its answer from the caller, lets the user work there and hands the answer back. */
    static <T extends Activity> void answer(Activity caller, Runnable open, Class<T> screen, Consumer<T> use) {
        // The open action must call startActivityForResult on the caller; otherwise the next line
        // finds no started intent.
        open.run();
        Intent opened = shadowOf(caller).getNextStartedActivityForResult().intent;
        // The child is built from the exact intent the caller sent, so its extras reach the child.
        T answering = start(screen, opened);
        use.accept(answering);
        // The user's steps must end with the child finishing, and only then is its result intent
        // read.
        waitFor(answering::isFinishing);
        // The result is delivered as RESULT_OK whatever code the child set. It goes back under the
        // caller's original intent so the caller matches its request code.
        shadowOf(caller).receiveResult(opened, Activity.RESULT_OK, shadowOf(answering).getResultIntent());
    }

    /** From the dashboard's visitor desk: the check-in form, an input's answer and the form sent. */
    <T extends Activity> void checkIn(MainActivity main, String input, Class<T> screen, Consumer<T> use) {
        tapCard(main, "Visitor desk");
        // This needs the desk page already open; tapping the desk card starts the interaction form
        // for a result from the main screen.
        InteractionActivity form = start(InteractionActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        // The form's input view is found by the hash code of the input's name used as a view id;
        // tapping it opens the picker screen for that input.
        answer(form, () -> form.findViewById(input.hashCode()).performClick(), screen, use);
        form.findViewById(R.id.btn_interaction_submit).performClick();
        waitFor(form::isFinishing);
    }

    @Test
    public void deskFormPostsTheVisitorPickedByTypingByQrOrByAWifiHotspotAskedForLocationOnce() {
        // Bob and Cy are registered only so that their tags exist on the server to be picked.
        api(cb -> TwigmeAPI.register(context, "Bob", "bob@example.com", "secret", "email", cb));
        api(cb -> TwigmeAPI.register(context, "Cy", "cy@example.com", "secret", "email", cb));
        String bobTag = server.accounts.user("bob@example.com").tag;
        String cyTag = server.accounts.user("cy@example.com").tag;
        MainActivity main = mainScreen(login).get();
        openFromMore(main, "Visitor desk");

        // First visit: a typed link on a host other than the server's is refused with a toast, and
        // then the bare tag is accepted.
        checkIn(main, "visitor", ScanIdentityActivity.class, pick -> {
            EditText et = pick.findViewById(R.id.et_tag_id);
            et.setText("http://x/" + bobTag);
            assertEquals(context.getString(R.string.notTwigMeTag), toastAfter(() -> pick.scanManual(et)));
            et.setText(bobTag);
            pick.scanManual(et);
        });
        // Second visit, by QR: a plain word and an empty scan each give a toast. A link on the
        // server's own host then lists Ann's card, and tapping it picks her.
        checkIn(main, "visitor", ScanIdentityActivity.class, pick -> answer(pick, () -> pick.scanQR(null), ScanQRIdentityActivity.class, qr -> {
            qr.onActivityResult(201, Activity.RESULT_OK, permitted());
            assertEquals(context.getString(R.string.notTwigMeTag), toastAfter(() -> qr.onActivityResult(913, Activity.RESULT_OK, scanned("hello"))));
            assertEquals("Nothing was scanned", toastAfter(() -> qr.onActivityResult(913, Activity.RESULT_OK, scanned(null))));
            qr.onActivityResult(913, Activity.RESULT_OK, scanned(server.urlHost + "/" + annTag));
            tapCard(qr, "Ann");
        }));
        checkIn(main, "visitor", ScanIdentityActivity.class, pick -> answer(pick, () -> pick.scanWifi(null), ScanWifiIdentityActivity.class, wifi -> {
            // Third visit, by Wi-Fi: one ordinary network and one whose SSID is a name, three
            // colons and Cy's tag.
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                    ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "", -40, 2412),
                    ShadowScanResult.newInstance("Cy:::" + cyTag, "00:00:00:00:00:02", "", -40, 2412)));
            Instrumentation screens = ShadowInstrumentation.getInstrumentation();
            // Pausing before the permission answer and resuming after it checks that the screen
            // does not ask for location again on resume. The loop counts every request started
            // under 204 and expects exactly one.
            screens.callActivityOnPause(wifi);
            wifi.onActivityResult(204, Activity.RESULT_OK, permitted());
            screens.callActivityOnResume(wifi);
            int asked = 0;
            for (ShadowActivity.IntentForResult opened; (opened = shadowOf(wifi).getNextStartedActivityForResult()) != null; )
                asked += opened.requestCode == 204 ? 1 : 0;
            assertEquals(1, asked);
            // The broadcast makes the screen read the scan results set above and list Cy's card.
            context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            tapCard(wifi, "Cy");
        }));
        List<String> visitors = new ArrayList<>();
        for (JsonObject visit : server.sink.received("visit", "desk"))
            visitors.add(visit.get("visitor").getAsString());
        // The desk posts one visit per submit in order, so the visitors must read Bob, Ann, Cy.
        assertEquals(Arrays.asList(bobTag, annTag, cyTag), visitors);
    }

    @Test
    public void typedTagIsReturnedOnlyInTheAppsForm() {
        // The screen is built without an intent. A word that is not a tag keeps it open with a
        // toast, and Ann's bare tag finishes it and returns the tag under "tagId".
        EnterTagIdActivity enter = Robolectric.buildActivity(EnterTagIdActivity.class).setup().get();
        EditText et = enter.findViewById(R.id.et_enter_tag);
        et.setText("abc");
        enter.findViewById(R.id.btn_go).performClick();
        assertEquals(context.getString(R.string.notTwigMeTag), ShadowToast.getTextOfLatestToast());
        assertFalse(enter.isFinishing());
        et.setText(annTag);
        enter.findViewById(R.id.btn_go).performClick();
        assertTrue(enter.isFinishing());
        assertEquals(annTag, shadowOf(enter).getResultIntent().getStringExtra("tagId"));
    }

    @Test
    public void deskFormPostsTheScannedIsbnAndRefusesOtherCodes() {
        MainActivity main = mainScreen(login).get();
        openFromMore(main, "Visitor desk");
        checkIn(main, "book", GetBarcodeActivity.class, get -> answer(get, () -> get.scanQrOrBarcode(null), ScanISBNBarcodeActivity.class, isbn -> {
            isbn.onActivityResult(201, Activity.RESULT_OK, permitted());
            // The scanner's request code is read from the start that follows the permission answer
            // instead of being assumed.
            int code = shadowOf(isbn).getNextStartedActivityForResult().requestCode;
            // The QR_CODE scan is refused even though its text is a valid tag; the EAN_13 scan
            // after it is posted as the visit's "book".
            assertEquals(context.getString(R.string.notValidScan), toastAfter(() -> isbn.onActivityResult(code, Activity.RESULT_OK, scanned(annTag, "QR_CODE"))));
            isbn.onActivityResult(code, Activity.RESULT_OK, scanned("9780306406157", "EAN_13"));
        }));
        assertEquals("9780306406157", server.sink.received("visit", "desk").get(0).get("book").getAsString());
    }

    @Test
    public void scanActionOpensTheCardsOfTheScannedTag() {
        ScanActivity scan = start(ScanActivity.class, fromScanPage("Gate", "Scan"));
        scan.onActivityResult(201, Activity.RESULT_OK, permitted());
        // After the permission answer the scan screen starts the scanner under 913. The link
        // scanned next is on a fixed public host, not the server's host, and the tag is still read
        // from it.
        assertEquals(913, shadowOf(scan).getNextStartedActivityForResult().requestCode);
        scan.onActivityResult(913, Activity.RESULT_OK, scanned("https://twig.me/" + annTag));
        // nextStarted waits until the scan screen starts the cards screen, which carries the tag
        // under "tagid".
        Intent cards = nextStarted(scan);
        assertEquals(annTag, cards.getStringExtra("tagid"));
        ShowCardsActivity show = Robolectric.buildActivity(ShowCardsActivity.class, cards).setup().get();
        waitShows(show, "Ann");
    }

    FastScanAttendanceActivity scanAttendance(Intent start, String... scans) {
        // The screen is built from the given intent and the helper waits until it has started
        // something for a result. It then grants permission and feeds each scan under 913 in
        // order.
        FastScanAttendanceActivity marks = Robolectric.buildActivity(FastScanAttendanceActivity.class, start).setup().get();
        waitFor(() -> shadowOf(marks).peekNextStartedActivityForResult() != null);
        marks.onActivityResult(201, Activity.RESULT_OK, permitted());
        for (String scan : scans)
            marks.onActivityResult(913, Activity.RESULT_OK, scanned(scan));
        return marks;
    }

    @Test
    public void attendanceMarksReachTheServerEveryMinuteAndOnBack() {
        api(cb -> TwigmeAPI.register(context, "Bob", "bob@example.com", "secret", "email", cb));
        String bob = server.accounts.user("bob@example.com").tag;
        FastScanAttendanceActivity marks = scanAttendance(fromScanPage("Attendance", "Mark attendance"), server.urlHost + "/" + annTag);
        // Idling one minute of looper time lets Ann's mark reach the server while the screen stays
        // open.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor(() -> Boolean.TRUE.equals(server.scans.mark(server.businessTag, annTag)));
        assertEquals(context.getString(R.string.notTwigMeTag), toastAfter(() -> marks.onActivityResult(913, Activity.RESULT_OK, scanned("hello"))));
        // Bob is scanned after that minute has passed, and his mark is on the server once back has
        // finished the screen.
        marks.onActivityResult(913, Activity.RESULT_OK, scanned(server.urlHost + "/" + bob));
        marks.onBackPressed();
        waitFor(marks::isFinishing);
        assertEquals(Boolean.TRUE, server.scans.mark(server.businessTag, bob));
    }

    @Test
    public void bluetoothIdentityShowsTheCardsOfTheDeviceFoundAndATapPicksIt() {
        ScanBluetoothIdentityActivity bt = Robolectric.buildActivity(ScanBluetoothIdentityActivity.class).setup().get();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Ann:::" + annTag);
        // Discovery start, the found device and discovery end are broadcast in that order. The
        // device name is a display name, three colons and Ann's tag.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        tapCard(bt, "Ann");
        // The picked tag comes back under "zviceid", not "tagId" as on the typing screen.
        assertEquals(annTag, shadowOf(bt).getResultIntent().getStringExtra("zviceid"));
    }

    @Test
    public void myIdentityShowsTheTagAsQrAndSharesItsLink() {
        ShowIdentityActivity me = Robolectric.buildActivity(ShowIdentityActivity.class).setup().get();
        // With Ann logged in the screen shows her tag as text and as a QR image. Share sends her
        // link on the server's host as the text extra.
        assertEquals(annTag, ((TextView) me.findViewById(R.id.txt_tag_id)).getText().toString());
        assertTrue(((ImageView) me.findViewById(R.id.iv_qr_identity)).getDrawable() != null);
        me.findViewById(R.id.btn_share_link).performClick();
        assertEquals(server.urlHost + "/" + annTag, shadowOf(me).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void myIdentityNamesTheHotspotForAMinuteThenTheOldNameIsBack() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "Home";
        // A hotspot named Home is configured first so that the test can see it restored.
        wifi.setWifiApConfiguration(home);
        ShowIdentityActivity me = Robolectric.buildActivity(ShowIdentityActivity.class).setup().get();
        // Broadcasting renames the hotspot to three colons and Ann's tag, with no display name
        // before the colons, and turns Wi-Fi off.
        me.findViewById(R.id.btn_broadcast_wifi_id).performClick();
        WifiConfiguration identity = wifi.getWifiApConfiguration();
        assertEquals(":::" + annTag, identity.SSID);
        // the hotspot's key is not the public name that scanners read, and is a valid WPA key
        assertNotEquals(identity.SSID, identity.preSharedKey);
        // A WPA passphrase must be 8 to 63 characters long.
        assertTrue(identity.preSharedKey.length() >= 8 && identity.preSharedKey.length() <= 63);
        assertFalse(wifi.isWifiEnabled());
        // After a minute of looper time the Home configuration is back and Wi-Fi is on again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("Home", wifi.getWifiApConfiguration().SSID);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void fastScanShowsEachScannedTagsCardsScansAgainAndFollowsAnNfcRead() {
        FastScanActivity fast = start(FastScanActivity.class, fromScanPage("Gate", "Fast scan"));
        // After a scan that is not a tag, the screen starts the permission request under 201 again
        // to scan anew. A tag opens the cards screen for a result, and a cancelled result under
        // request code 49374 also leads back to the permission request.
        fast.onActivityResult(201, Activity.RESULT_OK, permitted());
        Intent scanner = shadowOf(fast).getNextStartedActivityForResult().intent;
        assertEquals(context.getString(R.string.notTwigMeTag), toastAfter(() -> fast.onActivityResult(913, Activity.RESULT_OK, scanned("hello"))));
        assertEquals(201, shadowOf(fast).getNextStartedActivityForResult().requestCode);
        fast.onActivityResult(913, Activity.RESULT_OK, scanned(server.urlHost + "/" + annTag));
        Intent cards = shadowOf(fast).getNextStartedActivityForResult().intent;
        waitShows(Robolectric.buildActivity(ShowCardsActivity.class, cards).setup().get(), "Ann");
        fast.onActivityResult(49374, Activity.RESULT_CANCELED, null);
        assertEquals(201, shadowOf(fast).getNextStartedActivityForResult().requestCode);

        // The scanner is built from the intent that fast scan started it with. An NFC text record
        // holding Ann's link, delivered as a new intent, gives a "Successful" toast.
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scanner).setup();
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", server.urlHost + "/" + annTag));
        Intent read = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{tag});
        assertEquals("Successful", toastAfter(() -> capture.newIntent(read)));
    }
}
