/*
 * Tests background WiFi discovery in two parts. The first registers and logs in a user against the
 * test server and fakes a scan that finds an SSID built as "shop:::" plus the server's business
 * tag, alongside one unrelated network. It then runs the scan service on a worker thread and
 * checks the notification's text and the intent it opens. The second arms the repeating alarm,
 * fires its receiver to start the scan service, cancels it, and lets the boot receiver arm it
 * again from saved preferences, checking the boot receiver's enabled state along the way.
 */
package me.twig.twigme.services.wifiscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

import me.twig.twigme.activities.ServerScreenTest;
import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.TwigmeAPI;

/**
 * Background WiFi discovery: the alarm the user settings arm, the scan service that turns
 * TwigMe hotspots into a notification, and the boot receiver that re-arms the alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDiscoveryTest extends ServerScreenTest {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void scanFindsATwigMeHotspotAndNotifiesItsCard() throws Exception {
        // A one-slot array lets the anonymous callback count successes; each wait below expects
        // one more.
        final int[] calls = new int[1];
        TwigmeAPI.IAPICallback step = new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult callResult) {
                calls[0]++;
            }

            @Override
            public void failure(TwigmeAPI.CallResult callResult) {
            }
        };
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ScanResult hotspot = new ScanResult();
        // Only this SSID carries the business tag, and the notification is expected to name only
        // its tag; HomeNetwork is ignored.
        hotspot.SSID = "shop:::" + server.businessTag;
        ScanResult other = new ScanResult();
        other.SSID = "HomeNetwork";
        shadowOf(wifi).setScanResults(Arrays.asList(hotspot, other));
        TwigmeAPI.register(context, "Ann", "ann@example.com", "secret", "email", step);
        waitFor(() -> calls[0] == 1);
        // Login starts only after registration has succeeded, and the scan runs only after both
        // have.
        TwigmeAPI.loginTwigMe(context, "ann@example.com", "secret", null, step);
        waitFor(() -> calls[0] == 2);

        final WifiScanSchedulingService service = Robolectric.buildService(WifiScanSchedulingService.class).create().get();
        // onHandleIntent runs on its own thread rather than the test thread, and the test polls
        // until that thread ends.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onHandleIntent(new Intent(context, WifiScanSchedulingService.class));
            }
        });
        // The scan it starts reports its results by broadcast.
        worker.start();
        waitFor(() -> !worker.isAlive());

        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(WifiScanSchedulingService.NOTIFICATION_ID);
        assertNotNull(notification);
        // contentView is a RemoteViews, and applying it inflates the real layout so its text view
        // can be read.
        View shown = notification.contentView.apply(context, null);
        // The text puts the business name returned for the tag inside brackets.
        assertEquals("Explore [Acme Store]", ((TextView) shown.findViewById(R.id.text)).getText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Tapping opens MainActivity with the matched tags as a string array, here holding just
        // the one tag.
        assertArrayEquals(new String[]{server.businessTag}, open.getStringArrayExtra("tagIds"));
    }

    @Test
    public void alarmStartsTheScanAndBootReArmsIt() {
        // The second argument is in minutes: 10 becomes an interval of 10 * 60 * 1000 = 600000 ms.
        new WifiScanAlarmReceiver().setAlarm(context, 10);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(10 * 60 * 1000, alarm.interval);
        ComponentName boot = new ComponentName(context, BootReceiver.class);
        // Setting the alarm also enables BootReceiver, so it can act after a reboot.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(boot));

        // Passing the alarm's saved intent to the receiver starts the scan service.
        new WifiScanAlarmReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(WifiScanSchedulingService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        // After a reboot the alarms are gone; the boot receiver sets them again from the settings.
        new WifiScanAlarmReceiver().cancelAlarm(context);
        // Cancelling the alarm disables the boot receiver again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(boot));
        // The boot receiver reads the on flag and the frequency string "15" from the default
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("wifiBackgroundScanService", true).putString("wifiBackgroundScanServiceFrequency", "15").commit();
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        boolean wifiAlarm = false;
        // Several alarms may be scheduled, so the loop picks the one aimed at
        // WifiScanAlarmReceiver and checks that it repeats every 15 * 60 * 1000 = 900000 ms.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(WifiScanAlarmReceiver.class.getName()))
                wifiAlarm = a.interval == 15 * 60 * 1000;
        assertTrue(wifiAlarm);
    }
}
