/*
 * Fetches offline project task forms on a repeating wake-up alarm. setAlarm schedules inexact
 * repeating broadcasts to this receiver, with the first about 3 s after the call. Each broadcast
 * enqueues work on OfflineProjectTaskFetchService unless it is already running. cancelAlarm
 * removes the schedule through a matching PendingIntent. Each of the three entry points writes a
 * log line, so set, fire and cancel events can be traced in order.
 */
package me.twig.twigme.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.logger.Log;
import me.twig.twigme.services.OfflineProjectTaskFetchService;
import me.twig.twigme.util.Utils;

public class OfflineProjectTasksFormFetchAlarmReceiver extends WakefulBroadcastReceiver {

    private static final long REPEAT_TIME = 1000 * 60; // one minute in milliseconds
    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;
    /**
     * The name matches the one in SyncDataAlarmReceiver, but the value differs. Because the target
     * component also differs, the PendingIntents stay distinct either way.
     */
    private static final int SYNC_DATA_SERVICE_UID = 1194613;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("TwigMe", "Project Tasks Form alarm received");
        // While a fetch is running, further ticks are dropped instead of queued.
        if(!Utils.isServiceRunning(context, OfflineProjectTaskFetchService.class)) {
            Intent startSyncServiceIntent = new Intent(context, OfflineProjectTaskFetchService.class);
            OfflineProjectTaskFetchService.enqueueWork(context, startSyncServiceIntent);
        } else {
            Log.e("TwigMe", "Project Task From Service is already running so not starting service");
        }
    }

    public void setAlarm(Context context, int repeatIntervalMinutes) {
        Log.e("TwigMe", "Project Tasks Form alarm set");
        alarmMgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, OfflineProjectTasksFormFetchAlarmReceiver.class);
        // The same request code and target mean a repeat call replaces the existing schedule.
        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // the first alarm fires three seconds from now
        long startTime = SystemClock.elapsedRealtime() + 3000;

        // Set the alarm here.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime,
                REPEAT_TIME * repeatIntervalMinutes, alarmIntent);

    }

    public void cancelAlarm(Context context)
    {
        Log.e("TwigMe", "Project Tasks Form alarm cancelled");
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, OfflineProjectTasksFormFetchAlarmReceiver.class);
        // The flags do not take part in matching, so this PendingIntent equals the registered one.
        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, i, 0);

        if(alarmMgr!= null)
        {
            alarmMgr.cancel(alarmIntent);
        }
    }


}
