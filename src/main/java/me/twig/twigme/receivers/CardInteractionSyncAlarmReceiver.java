/*
 * Runs the card-interaction sync job on a repeating wake-up alarm. setAlarm registers an inexact
 * repeating elapsed-realtime alarm whose PendingIntent targets this receiver. Each firing arrives
 * in onReceive, which enqueues work on the sync service unless that service is already running.
 * cancelAlarm rebuilds a PendingIntent with the same request code and target, so the alarm manager
 * matches and removes the registered alarm. The alarmMgr and alarmIntent fields are overwritten on
 * each call and carry nothing between calls.
 */
package me.twig.twigme.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.logger.Log;
import me.twig.twigme.services.SyncCardInteractionService;
import me.twig.twigme.util.Utils;

public class CardInteractionSyncAlarmReceiver extends WakefulBroadcastReceiver {

    private static final long REPEAT_TIME = 1000 * 60; // one minute in milliseconds
    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;
    /**
     * Request code that, together with the target intent, identifies this alarm's PendingIntent;
     * setAlarm and cancelAlarm must use the same value for cancel to match.
     */
    private static final int SYNC_DATA_SERVICE_UID = 1194813;

    @Override
    public void onReceive(Context context, Intent intent) {

        // This check stops ticks from queuing more sync work while a sync is still running.
        if(!Utils.isServiceRunning(context, SyncCardInteractionService.class)) {
            Intent startSyncServiceIntent = new Intent(context, SyncCardInteractionService.class);
            SyncCardInteractionService.enqueueWork(context, startSyncServiceIntent);
        } else {
            Log.e("TwigMe", "Service is already running so not starting service");
        }
    }

    public void setAlarm(Context context, int repeatIntervalMinutes) {
        alarmMgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, CardInteractionSyncAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent, and the alarm manager drops an
        // earlier alarm for the same PendingIntent. So a repeat call replaces the schedule instead
        // of adding a second one.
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

        Intent i = new Intent(context, CardInteractionSyncAlarmReceiver.class);
        // Flags 0 still matches, because PendingIntent matching uses the request code and intent,
        // not the flags.
        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, i, 0);

        if(alarmMgr!= null)
        {
            alarmMgr.cancel(alarmIntent);
        }
    }


}
