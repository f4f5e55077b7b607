/*
 * Keeps retrying the unsent chat message queue on a repeating wake-up alarm. setAlarm schedules an
 * inexact repeating broadcast to this receiver, starting about 3 s after the call. Each broadcast
 * starts ChatUnsentMessageService while holding a wake lock. cancelAlarm rebuilds the same
 * PendingIntent, by request code and target, to remove the schedule.
 */
package me.twig.twigme.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.services.chat.ChatUnsentMessageService;

/**
 * Starts up the unsent message queue service.
 */
public class ChatMessageAlarmReceiver extends WakefulBroadcastReceiver {

    /**
     * Request code shared by setAlarm and cancelAlarm, so cancel finds the PendingIntent that set
     * registered.
     */
    private static final int CHAT_MESSAGE_SERVICE_UID = 1194912;
    private static final long REPEAT_TIME = 1000 * 60; // one minute in milliseconds

    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the service, keeping the device awake while it is launching.
        Intent serviceIntent = new Intent(context, ChatUnsentMessageService.class);
        // startWakefulService takes a wake lock that stays held until the service calls
        // completeWakefulIntent with this intent.
        startWakefulService(context, serviceIntent);
    }

    /**
     * futureDelayInMinutes is used as the repeat interval, not as a one-off delay. For example, 5
     * gives 300000 ms between runs.
     */
    public void setAlarm(Context context, int futureDelayInMinutes) {

        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, ChatMessageAlarmReceiver.class);
        // With the same request code and target, calling setAlarm again replaces any existing
        // schedule instead of stacking another alarm.
        alarmIntent = PendingIntent.getBroadcast(context, CHAT_MESSAGE_SERVICE_UID, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // the first alarm fires three seconds from now
        long startTime = SystemClock.elapsedRealtime() + 3000;

        // start repeating alarms
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime,
                REPEAT_TIME * futureDelayInMinutes, alarmIntent);


    }

    public void cancelAlarm(Context context) {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, ChatMessageAlarmReceiver.class);
        // The flags do not affect matching, so this PendingIntent equals the one registered in
        // setAlarm.
        alarmIntent = PendingIntent.getBroadcast(context, CHAT_MESSAGE_SERVICE_UID, i, 0);

        if(alarmMgr!= null) {
            alarmMgr.cancel(alarmIntent);
        }
    }


}
