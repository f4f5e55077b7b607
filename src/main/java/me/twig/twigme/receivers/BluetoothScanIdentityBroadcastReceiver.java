package me.twig.twigme.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.twig.twigme.activities.ScanBluetoothIdentityActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.util.TwigMeChecker;

/**
 * Broadcast Receiver which listens for Bluetooth events on behalf of the
 * ScanBluetoothIdentityActivity: a scan starts once Bluetooth is on, every TwigMe device found
 * adds its tag, and when discovery ends the cards of the tags found are fetched (or "no results"
 * is shown) and Bluetooth goes back off.
 */
public class BluetoothScanIdentityBroadcastReceiver extends BroadcastReceiver {

    ScanBluetoothIdentityActivity parentActivity;
    private boolean found = false;

    public BluetoothScanIdentityBroadcastReceiver(ScanBluetoothIdentityActivity activity) {
        this.parentActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            found = false;
        }

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && device.getName() != null && TwigMeChecker.isTwigMeBluetoothDevice(device.getName())) {
                found = true;
                parentActivity.addTag(TwigMeChecker.getTwigMeTagFromBluetoothDevice(device.getName()));
            }
        }

        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            parentActivity.showScanProgress(false);
            parentActivity.turnBluetoothOff();
            if (found) {
                parentActivity.refresh(Constants.BASECARD_URL, "POST");
            } else {
                parentActivity.showNoResultsFound();
            }
        }

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                parentActivity.startDeviceScan(1);
            }
        }
    }
}
