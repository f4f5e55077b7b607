/*
 * Starts SyncDataService on a repeating wake-up alarm. setAlarm registers inexact repeating
 * broadcasts to this receiver, with the first about 3 s after the call. cancelAlarm removes the
 * schedule by rebuilding the same PendingIntent.
 */
package me.twig.twigme.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.services.SyncDataService;

public class SyncDataAlarmReceiver extends WakefulBroadcastReceiver {

    private static final long REPEAT_TIME = 1000 * 60; // one minute in milliseconds
    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;
    /**
     * Request code that setAlarm and cancelAlarm must share for cancel to match the registered
     * alarm.
     */
    private static final int SYNC_DATA_SERVICE_UID = 1194913;

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent startSyncServiceIntent = new Intent(context, SyncDataService.class);
        // Unlike the other sync receivers, there is no running-service check here, so every tick
        // enqueues another work item, even while a sync is still running.
        SyncDataService.enqueueWork(context, startSyncServiceIntent);

    }

    public void setAlarm(Context context, int repeatIntervalMinutes) {
        alarmMgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, SyncDataAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT with a fixed request code means calling setAlarm again replaces the
        // earlier schedule.
        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // the first alarm fires three seconds from now
        long startTime = SystemClock.elapsedRealtime() + 3000;

        // Set the alarm here.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime,
                REPEAT_TIME * repeatIntervalMinutes, alarmIntent);

    }

    public void cancelAlarm(Context context)
    {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, SyncDataAlarmReceiver.class);
        // Matching ignores the flags, so this finds the alarm set above.
        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, i, 0);

        if(alarmMgr!= null)
        {
            alarmMgr.cancel(alarmIntent);
        }
    }


}
