/*
 * Stops location sharing after a chosen duration. setAlarm registers a single wake-up alarm, and
 * calling it again moves the deadline. When the alarm fires, onReceive enqueues a stop request on
 * LTShareLocationService. cancelAlarm removes a pending deadline by rebuilding the same
 * PendingIntent.
 */
package me.twig.twigme.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.services.LTShareLocationService;

public class LocationTrackingOffAlarmReceiver extends WakefulBroadcastReceiver {

    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;
    /**
     * Request code used by both setAlarm and cancelAlarm, so the two calls refer to the same
     * PendingIntent.
     */
    private static final int LOCATION_TRACKING_SHARE_SERVICE_UID = 1294812;

    @Override
    public void onReceive(Context context, Intent intent) {

        // turn off the location tracking service
        Intent startLocationTrackingServiceIntent = new Intent(context, LTShareLocationService.class);
        // The service reads this extra as a stop request. It is a job service, so the intent goes
        // through its work queue.
        startLocationTrackingServiceIntent.putExtra("stopService", true);
        LTShareLocationService.enqueueWork(context, startLocationTrackingServiceIntent);

    }

    public void setAlarm(Context context, long durationMinutes) {

        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, LocationTrackingOffAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT with the same request code means a new setAlarm replaces the earlier
        // deadline.
        alarmIntent = PendingIntent.getBroadcast(context, LOCATION_TRACKING_SHARE_SERVICE_UID, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the alarm here.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (durationMinutes * 60 * 1000),
                    alarmIntent);

    }

    public void cancelAlarm(Context context) {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, LocationTrackingOffAlarmReceiver.class);
        // The flags do not affect matching, so this cancels the alarm registered by setAlarm.
        alarmIntent = PendingIntent.getBroadcast(context, LOCATION_TRACKING_SHARE_SERVICE_UID, i, 0);

        if(alarmMgr!= null) {
            alarmMgr.cancel(alarmIntent);
        }
    }

}
