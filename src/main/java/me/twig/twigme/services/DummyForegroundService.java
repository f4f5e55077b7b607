/*
 * Keeps the app in the foreground by posting a notification with startForeground when the service
 * is created, and removes it when the service is destroyed. The start, bind and unbind callbacks
 * just return the mStartMode, mBinder and mAllowRebind fields as they stand.
 */
package me.twig.twigme.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import me.twig.twigme.R;

public class DummyForegroundService extends Service {

    /**
     * Notification id passed to startForeground; Android requires it to be non-zero.
     */
    private static final int ONGOING_NOTIFICATION = 1;
    int mStartMode;       // indicates how to behave if the service is killed
    IBinder mBinder;      // interface for clients that bind
    boolean mAllowRebind; // indicates whether onRebind should be used

    @Override
    public void onCreate() {

        Notification notification = new Notification(R.mipmap.ic_notification, "TwigMe", System.currentTimeMillis());
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        startForeground(ONGOING_NOTIFICATION, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return mStartMode;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true removes the foreground notification as well as leaving the foreground
        // state.
        stopForeground(true);
    }
}
