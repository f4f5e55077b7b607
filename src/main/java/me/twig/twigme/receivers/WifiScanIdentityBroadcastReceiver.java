/*
 * Handles wifi scan results for the identity scan screen. Each SSID that passes the TwigMe check
 * becomes a tag, which is added if it is new or if the scan was started manually. If any tag was
 * added, one card refresh is posted. If a manual scan added none, the no-results message is shown.
 * The manual-scan flag is read in the loop and after it, then cleared at the end.
 */
package me.twig.twigme.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import me.twig.twigme.activities.ScanWifiIdentityActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.util.TwigMeChecker;

/**
 * Broadcast Receiver which listens for wifi scan results on behalf of the ScanWifiIdentityActivity.
 */

public class WifiScanIdentityBroadcastReceiver extends BroadcastReceiver {

    WifiManager wifiManager;
    ScanWifiIdentityActivity parentActivity;

    public WifiScanIdentityBroadcastReceiver(WifiManager wifiManager, Activity activity) {
        this.wifiManager = wifiManager;
        // The cast throws at construction if the activity is not a ScanWifiIdentityActivity.
        this.parentActivity = (ScanWifiIdentityActivity) activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

            // Progress is hidden before results are processed, so it is hidden whether or not
            // anything is found.
            parentActivity.showScanProgress(false);

            boolean found = false;
            List<ScanResult> wifiScanList = wifiManager.getScanResults();
            for (int idx = 0; idx < wifiScanList.size(); idx++) {

                // check to see if the SSID is a TwigMe Wifi SSID
                if (TwigMeChecker.isTwigMeWiFiSsid(wifiScanList.get(idx).SSID)) {
                    // it's a TwigMe WiFi SSID!
                    String twigMeTag = TwigMeChecker.getTwigMeTagFromWiFiSsid(wifiScanList.get(idx).SSID);
                    // On an automatic scan, tags already scanned are skipped. On a manual scan,
                    // every matching tag is added again.
                    if (!parentActivity.isAlreadyScanned(twigMeTag) || parentActivity.isManualScan()) {
                        //add a new tag
                        found = true;
                        parentActivity.addTag(twigMeTag);
                    }
                }
            }

            // A single refresh covers all tags added in the loop. found stays false when every
            // match was already scanned.
            if (found) {
                parentActivity.refresh(Constants.BASECARD_URL, "POST");
            } else {
                if (parentActivity.isManualScan()) {
                    parentActivity.showNoResultsFound();
                }
            }
            // Cleared after the checks above, so the next automatic scan skips known tags and does
            // not show the no-results message.
            parentActivity.setManualScan(false);
        }
    }
}
