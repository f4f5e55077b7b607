/*
 * Drives the main screen's Bluetooth scan cycle from system broadcasts. When a discovered device's
 * name passes the TwigMe check, the activity's tags are replaced with the tag taken from that
 * name, and a card refresh is posted. When discovery finishes, scan 1 stops and Bluetooth is
 * turned off. When the adapter reaches the on state, scan 1 starts again. Every branch calls into
 * the same MainActivity. The static first-device flag is shared by all instances for the life of
 * the process.
 */
package me.twig.twigme.receivers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.util.TwigMeChecker;

/**
 * Broadcast Receiver which listens for Bluetooth change events on behalf of the MainActivity.
 */

public class BluetoothScanBroadcastReceiver extends BroadcastReceiver {

    MainActivity parentActivity;
    /**
     * Static, so across every instance only the first matching device after the process starts
     * gets the refresh with both flags false; each later match passes true, true.
     */
    private static boolean firstDevice = true;

    public BluetoothScanBroadcastReceiver(Activity activity) {
        // The cast throws ClassCastException here, at construction, if the activity passed in is
        // not a MainActivity.
        this.parentActivity = (MainActivity)activity;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if(BluetoothDevice.ACTION_FOUND.equals(action)){

            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Unnamed devices are skipped, because the name is what both the TwigMe check and the
            // tag extraction read.
            if(device.getName() != null){
                if(TwigMeChecker.isTwigMeBluetoothDevice(device.getName())){
                    // Clearing first means each refresh carries only this device's tag, not the
                    // tags of devices found earlier.
                    parentActivity.removeAllTags();
                    // it's a TwigMe device! Call the cards
                    parentActivity.addTag(TwigMeChecker.getTwigMeTagFromBluetoothDevice(device.getName()));
                    if(firstDevice){
                        parentActivity.refresh(Constants.BASECARD_URL, "POST", false, false);
                        firstDevice = false;
                    }else{
                        parentActivity.refresh(Constants.BASECARD_URL, "POST", true, true);
                    }
                }
            }

        }

        // These are separate ifs, but each broadcast has one action, so at most one branch runs
        // per call.
        if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
            // Tell the parent activity to stop scanning
            parentActivity.stopDeviceScan(1);
            parentActivity.turnBluetoothOff();
        }

        if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
            final int mode =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);

            if(mode == BluetoothAdapter.STATE_ON){
                // A missing state extra reads as ERROR, which never equals STATE_ON, so no scan
                // starts in that case.
                parentActivity.startDeviceScan(1);
            }
        }

    }
}
