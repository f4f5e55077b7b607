/*
 * On each connectivity broadcast, checks the status string from NetworkUtil. If the device is
 * online, it restarts the chat unsent-message alarm so the queued messages are retried within a
 * few seconds.
 */
package me.twig.twigme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.twig.twigme.R;
import me.twig.twigme.util.NetworkUtil;

public class InternetConnectReceiver extends BroadcastReceiver {

    private static final String TAG = "InternetConnectReceiver";
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {

        mContext = context;

        String status = NetworkUtil.getConnectivityStatusString(mContext);

        // Only this exact string counts as offline; any other status returned is treated as
        // connected.
        if(!status.equals("Not connected to Internet"))
        {
            //connected to the internet

            //Enque our offline messages
            ChatMessageAlarmReceiver chatReceiver = new ChatMessageAlarmReceiver();
            // Cancelling first, then setting, restarts the schedule, so the next run comes about 3
            // s from now instead of at the old phase. The interval comes from an integer resource.
            chatReceiver.cancelAlarm(context);
            chatReceiver.setAlarm(context, context.getResources().getInteger(
                    R.integer.CHAT_UNSENT_MESSAGE_SERVICE_REPEAT_INTERVAL));

        }


    }

}
