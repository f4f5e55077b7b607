package me.twig.twigme.services.wifiscan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.logger.Log;

/**
 * Repeating alarm that starts WifiScanSchedulingService under a wake lock. It also toggles
 * BootReceiver so the alarm can be restored after a reboot.
 */
public class WifiScanAlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * One minute in milliseconds.
     */
    private static final long REPEAT_TIME = 1000 * 60;
    /**
     * setAlarm and cancelAlarm must both use this request code, or the cancel will not match the
     * scheduled PendingIntent.
     */
    private static final int WIFI_SCAN_SERVICE_UID= 1194911;
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    public WifiScanAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that WifiScanSchedulingService will handle the intent.
        Intent service = new Intent(context, WifiScanSchedulingService.class);

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, service);
    }

    public void setAlarm(Context context, int minutes) {
        Log.i("AlarmReceiver", "Setting Alarm !!!");
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WifiScanAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so calling again replaces the
        // existing alarm instead of adding a second one.
        alarmIntent = PendingIntent.getBroadcast(context, WIFI_SCAN_SERVICE_UID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Minutes to milliseconds. For example, 15 gives 900000. The first run is one full
        // interval from now, not immediate.
        long fullTime = REPEAT_TIME * minutes;
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() +
                        fullTime, fullTime, alarmIntent);

        // Enable {@link BootReceiver} to automatically restart the alarm when the
        // device is rebooted.
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Cancels the previously setup job. Also, stops the intent from pending to reinitiate
     * the alarm when rebooted
     */
    public void cancelAlarm(Context context) {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WifiScanAlarmReceiver.class);
        // Built with the same component and request code so AlarmManager treats it as equal to the
        // scheduled one.
        alarmIntent = PendingIntent.getBroadcast(context, WIFI_SCAN_SERVICE_UID, intent, 0);
        if (alarmMgr!= null) {
            Log.i("AlarmReceiver", "Cancelling Alarm !!!");
            alarmMgr.cancel(alarmIntent);
        }

        // Disable {@link BootReceiver} from starting the alarm when the device is rebooted.
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
