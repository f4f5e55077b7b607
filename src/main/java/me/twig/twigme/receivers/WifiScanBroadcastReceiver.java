package me.twig.twigme.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.TwigMeChecker;

/**
 * Broadcast Receiver which listens for wifi changes on behalf of the MainActivity.
 */
public class WifiScanBroadcastReceiver extends BroadcastReceiver {

    WifiManager wifiManager;
    MainActivity parentActivity;

    /**
     * The activity must be a MainActivity, or the cast throws.
     */
    public WifiScanBroadcastReceiver(WifiManager wifiManager, Activity activity) {
        this.wifiManager = wifiManager;
        this.parentActivity = (MainActivity)activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();


        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {


            // First tell the parent activity to stop scanning
            parentActivity.stopDeviceScan(2);

            List<ScanResult> wifiScanList = wifiManager.getScanResults();
            for(int idx = 0; idx < wifiScanList.size(); idx++){

                // check to see if the SSID is a TwigMe Wifi SSID
                if(TwigMeChecker.isTwigMeWiFiSsid(wifiScanList.get(idx).SSID)){
                    // it's a TwigMe WiFi SSID!
                    String twigMeTag = TwigMeChecker.getTwigMeTagFromWiFiSsid(wifiScanList.get(idx).SSID);
                    // A tag already seen is added again only during a manual scan, so automatic
                    // scans do not repeat tags.
                    if(!parentActivity.isAlreadyScanned(twigMeTag) || parentActivity.isManualScan()){
                        //check for scans on the same tag
                        //add a new tag
                        parentActivity.addTag(twigMeTag);
                    }
                }
            }

            // check if manual scan was run
            if(parentActivity.isManualScan()){
                // A manual scan posts to the base card URL. An automatic scan loads the dashboard
                // instead, whether or not any tag was found.
                parentActivity.refresh(Constants.BASECARD_URL, "POST",false,false);
            } else {
                parentActivity.refresh(Constants.DASHBOARD_URL,"GET",false,false);
            }

            // The manual flag is cleared after every result, so it covers only one scan.
            parentActivity.setManualScan(false);
        }

        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // Both handled states only break or log; no scan is started from here.
            switch(wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    Log.i("TwigMe", "StartDeviceScan from WifiReceiver");
                    break;
            }
        }
    }

}
