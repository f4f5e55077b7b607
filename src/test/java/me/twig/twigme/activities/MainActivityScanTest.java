/*
 * Starts each scan from the main cards screen and checks that the scanned tag's cards appear
 * there. Each test opens the screen logged in as Ann and picks a scan from the bottom bar's sheet.
 * It then fakes what that scan would deliver: activity results built with ScanTest's permitted and
 * scanned helpers, an NFC intent sent through the controller, Wi-Fi scan results, or Bluetooth
 * broadcasts. Each test then waits for matching card titles. The payloads are built from Ann's tag
 * or the server's business tag.
 */
package me.twig.twigme.activities;

import static me.twig.twigme.activities.ScanTest.permitted;
import static me.twig.twigme.activities.ScanTest.scanned;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.AbsListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.models.CustomDialogModel;

/** Scans from the main cards screen (jobs 47, 48): the cards of the tag scanned show there. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityScanTest extends ServerScreenTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String annTag;

    @Before
    public void open() {
        // The controller is kept so the NFC test can deliver new intents to the same activity.
        controller = mainScreen(logInAnn());
        // Ann's tag is embedded in every fake scan so that a successful scan shows her card.
        annTag = server.accounts.user("ann@example.com").tag;
        activity = controller.get();
    }

    private List<String> titles() {
        return titles(activity);
    }

    /** Picks a scan in the sheet that the bottom bar's last button opens. */
    private void pick(int scan) {
        // Items are matched by id, and the id is the scan's string resource. If no item matches,
        // the test fails with an AssertionError.
        AbsListView list = showMore(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CustomDialogModel item = (CustomDialogModel) list.getAdapter().getItem(i);
            if (item != null && item.getId() == scan) {
                // A new view for the row is made from the adapter, because performItemClick needs
                // one.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("scan not offered");
    }

    @Test
    public void qrScanShowsTheCardsOfATagOrOfAShareLinkAndRejectsOtherScans() {
        pick(R.string.scan_qr);
        // The first request, 201, is for permission. Answering it with permitted() leads to the
        // scanner request, 49374.
        assertEquals(201, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(201, Activity.RESULT_OK, permitted());
        assertEquals(49374, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // An empty scan and plain text each give their own toast, and neither shows any cards.
        assertEquals("Nothing was scanned", toastAfter(() -> activity.onActivityResult(49374, Activity.RESULT_OK, scanned(null))));
        assertEquals(context.getString(R.string.notTwigMeTag), toastAfter(() -> activity.onActivityResult(49374, Activity.RESULT_OK, scanned("hello"))));
        // A link made of the host and a tag shows that tag's cards. A "/v17/share/" link to the
        // business tag shows the business's cards.
        activity.onActivityResult(49374, Activity.RESULT_OK, scanned(server.urlHost + "/" + annTag));
        waitFor(() -> titles().contains("Ann"));
        activity.onActivityResult(49374, Activity.RESULT_OK, scanned(server.urlHost + "/v17/share/" + server.businessTag));
        waitFor(() -> titles().contains("Acme Store"));
    }

    /** What the system hands the screen when an NFC tag holding the text is touched. */
    static Intent touched(String text) {
        // Wraps one NDEF text record in a mock tag with a one-byte id, then puts that tag in an
        // NDEF_DISCOVERED intent of type text/plain.
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("en", text)));
        Tag tag = Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void nfcScanOffersTheSettingsWhileNfcIsOffThenATagShowsItsCardsAndOtherTagsAreRejected() {
        // The device reports NFC hardware but has it switched off. Picking the NFC scan then shows
        // a dialog, and its positive button must open the NFC settings.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(false);
        pick(R.string.scan_nfc);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks the button click posted to the main looper before the started activity is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A tag holding text that is not a TwigMe link is rejected with a toast that includes that
        // text.
        assertEquals("Not TwigMe NFC hello", toastAfter(() -> controller.newIntent(touched("hello"))));
        controller.newIntent(touched(server.urlHost + "/" + annTag));
        waitFor(() -> titles().contains("Ann"));
    }

    @Test
    public void wifiScanShowsTheCardsOfTheHotspotsAround() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A single hotspot is nearby, and its SSID is ":::" followed by Ann's tag.
        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance(":::" + annTag, "00:00:00:00:00:02", "", -40, 2412)));
        pick(R.string.scan_wifi);
        assertEquals(204, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(204, Activity.RESULT_OK, permitted()); // the scan started answers now
        waitFor(() -> titles().contains("Ann"));
    }

    @Test
    public void bluetoothScanShowsTheCardsOfADeviceFoundThenSwitchesBluetoothOffAgain() {
        // Picking the Bluetooth scan must switch the adapter on.
        pick(R.string.scan_bluetooth);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The device name carries Ann's tag after ":::".
        shadowOf(device).setName("Ann:::" + annTag);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        waitFor(() -> titles().contains("Ann"));
        // When discovery finishes, the screen must switch Bluetooth off again.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void bluetoothScanOnADeviceWithoutBluetoothKeepsTheDashboard() {
        // The adapter reports that Bluetooth is unsupported. The screen must stay open with Ann's
        // welcome card still listed.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        pick(R.string.scan_bluetooth);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertTrue(titles().contains("Welcome, Ann"));
    }
}
