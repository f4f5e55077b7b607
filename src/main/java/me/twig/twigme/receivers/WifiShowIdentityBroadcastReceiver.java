/*
 * Stores a wifi manager and a ShowIdentityActivity, but onReceive has an empty body. Every
 * broadcast delivered to this receiver is dropped, and neither stored field is read in this class.
 */
package me.twig.twigme.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import me.twig.twigme.activities.ShowIdentityActivity;

/**
 * Wifi broadcast receiver for the ShowIdentityActivity; it currently ignores all broadcasts.
 */
public class WifiShowIdentityBroadcastReceiver extends BroadcastReceiver {

    WifiManager wifiManager;
    ShowIdentityActivity parentActivity;

    public WifiShowIdentityBroadcastReceiver(WifiManager wifiManager, Activity activity) {
        this.wifiManager = wifiManager;
        // The cast throws at construction if the activity passed in is not a ShowIdentityActivity.
        this.parentActivity = (ShowIdentityActivity)activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
