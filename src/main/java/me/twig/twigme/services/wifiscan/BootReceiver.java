package me.twig.twigme.services.wifiscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import me.twig.twigme.R;
import me.twig.twigme.receivers.ChatMessageAlarmReceiver;
import me.twig.twigme.receivers.SyncDataAlarmReceiver;
import me.twig.twigme.util.Utils;

/**
 * Re-arms the app's alarms after a reboot, which clears them. WifiScanAlarmReceiver enables this
 * receiver while the background WiFi scan is on and disables it when the scan is cancelled.
 * The WiFi scan alarm follows the user's settings; the sync alarms (unsent chat messages, queued
 * requests, offline card interactions, offline project pages) are set again and cancel
 * themselves when their service finds nothing left to do.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("wifiBackgroundScanService", false)) {
            new WifiScanAlarmReceiver().setAlarm(context, Integer.parseInt(prefs.getString("wifiBackgroundScanServiceFrequency", "5")));
        }

        new ChatMessageAlarmReceiver().setAlarm(context, context.getResources().getInteger(R.integer.CHAT_UNSENT_MESSAGE_SERVICE_REPEAT_INTERVAL));
        new SyncDataAlarmReceiver().setAlarm(context, context.getResources().getInteger(R.integer.SYNC_DATA_SERVICE_REPEAT_INTERVAL));
        Utils.startCardInteractionDataSynService(context);
        Utils.startProjectTaskFormService(context);
    }
}
