package me.twig.twigme.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.twig.twigme.activities.ShowIdentityActivity;

/**
 * Bluetooth broadcast receiver for the ShowIdentityActivity: once the Bluetooth that broadcasting
 * switched on is ready, the device takes the identity name and is made discoverable.
 */
public class BluetoothShowIdentityBroadcastReceiver extends BroadcastReceiver {

    ShowIdentityActivity parentActivity;

    public BluetoothShowIdentityBroadcastReceiver(ShowIdentityActivity activity) {
        this.parentActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // setBluetoothDeviceName does nothing unless broadcasting has begun.
            if (state == BluetoothAdapter.STATE_ON) {
                parentActivity.setBluetoothDeviceName();
            }
        }
    }
}
