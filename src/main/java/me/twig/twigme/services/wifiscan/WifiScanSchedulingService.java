/*
 * Scans nearby WiFi networks for TwigMe tags and notifies the user about matching content,
 * handling each intent from WifiScanAlarmReceiver on the IntentService worker thread.
 * onHandleIntent registers mWifiScanReceiver, starts a scan when WiFi is enabled, then polls the
 * waiting flag every 200 ms for at most maxWaitingTime. When scan results arrive, the receiver
 * collects tag IDs from matching SSIDs and posts them to BASECARD_URL; on success it shows a
 * notification listing the returned element titles. Either callback clears waiting, ending the
 * poll, and the tag list, flag and parsed response are instance fields shared by the worker thread
 * and those callbacks.
 */
package me.twig.twigme.services.wifiscan;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.util.TwigMeChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiScanSchedulingService extends IntentService {
    private WifiManager wifiManager;
    NotificationCompat.Builder builder;
    /**
     * Every notification uses this id, so a new one replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    /**
     * Filled by the receiver and never cleared in this class, so tags from earlier scans by the
     * same service instance are posted again and passed to MainActivity.
     */
    final ArrayList<String> scannedTagIDs = new ArrayList<String>();
    /**
     * Set to false by either API callback; the loop in onHandleIntent reads it.
     */
    boolean waiting = true;
    /**
     * Milliseconds. At 200 ms per step, the loop sleeps at most 25 times before giving up.
     */
    int maxWaitingTime = 5000;
    ApiResponseSource apiResponseSource = new ApiResponseSource();

    final ArrayList<String> notificationMessage = new ArrayList<String>();

    public WifiScanSchedulingService() {
        super("WifiScanSchedulingService");
    }

    private boolean isWifiOn() {
        return (wifiManager != null) && wifiManager.isWifiEnabled();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onHandleIntent.
        unregisterReceiver(mWifiScanReceiver);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before startScan so the results broadcast cannot arrive before the receiver
        // exists.
        registerReceiver(mWifiScanReceiver, filter);

        // With WiFi off, no scan is started and the wake lock is released at once, with no
        // waiting.
        if (isWifiOn()) {
            wifiManager.startScan();
            int totalWaitingTime = 0;
            // With no callback, the total reaches 5000 after the 25th sleep and the loop breaks.
            // An interrupted sleep adds nothing to the total, so it lengthens the wait.
            while (waiting) {
                try {
                    Thread.sleep(200);
                    totalWaitingTime = totalWaitingTime + 200;
                    if (totalWaitingTime >= maxWaitingTime) {
                        //Already waiting 5 second, it's time giveup
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("WiFiService", "Wifi WAITING");
            }
        }
        // Release the wake lock provided by the BroadcastReceiver.
        WifiScanAlarmReceiver.completeWakefulIntent(intent);
    }


    /**
     * Posts the notification built from the notification_bar layout with the message as its text.
     * Tapping it opens MainActivity with all scanned tag IDs and dismisses it.
     */
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("tagIds", scannedTagIDs.toArray(new String[0]));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the existing pending intent and replaces
        // its extras, so the latest tag list wins.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_notification)
                        .setContentTitle("TwigMe").setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSound(alarmSound);

        /** Custom Notification **/
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_bar);
        contentView.setImageViewResource(R.id.imagenotileft, R.mipmap.ic_notification);
        contentView.setTextViewText(R.id.title, "TwigMe");
        contentView.setTextViewText(R.id.text, msg);
        NotificationCompat.Builder mBuilder1 =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setTicker("You have been twigged")
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setSound(alarmSound)
                        .setContent(contentView);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder1.build());

        Log.i("WifiScanService", "Sending notification");
    }

    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // WIFI_STATE_CHANGED_ACTION is also registered, but it falls through here with no
            // effect.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                for (ScanResult scanResult : scanResults) {
                    // Check whether the hotspot follows the TwigMe naming convention
                    if (TwigMeChecker.isTwigMeWiFiSsid(scanResult.SSID)) {
                        //We found a TwigMe network
                        String TagID = TwigMeChecker.getTwigMeTagFromWiFiSsid(scanResult.SSID);
                        // Each tag is kept once, so two access points advertising the same tag add
                        // a single entry.
                        if (!scannedTagIDs.contains(TagID)) {
                            scannedTagIDs.add(TagID);
                        }
                    }
                }
                //We didn't find any TAG card, nothing to do
                if (scannedTagIDs.isEmpty()) {
                    // Returning without clearing waiting leaves the worker to wait out the full
                    // maxWaitingTime.
                    return;
                }

                JSONArray tagIdsArray = null;
                JSONObject postBody = null;
                try {
                    tagIdsArray = new JSONArray(scannedTagIDs);
                    postBody = new JSONObject();
                    // For tags A and B the body is {"tagIds":["A","B"]}.
                    postBody.put("tagIds", tagIdsArray);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TwigmeAPI.fetch(c, Constants.BASECARD_URL, "POST", postBody.toString(), true, new TwigmeAPI.IAPICallback() {
                    @Override
                    public void success(TwigmeAPI.CallResult callResult) {
                        apiResponseSource.sourceJson = callResult.getResponseText();
                        Gson gson = new Gson();
                        // Gson replaces the whole object with one parsed from the response text,
                        // so the null checks below cover a body without data or elements.
                        apiResponseSource = gson.fromJson(apiResponseSource.sourceJson, ApiResponseSource.class);
                        if ((apiResponseSource != null) && (apiResponseSource.data != null) && (apiResponseSource.data.elements != null)) {
                            notificationMessage.clear();
                            for (int i = 0; i < apiResponseSource.data.elements.size(); i++) {
                                // Titles from this response replace earlier ones in the instance list.
                                notificationMessage.add(apiResponseSource.data.elements.get(i).getTitle());
                            }
                            // ArrayList.toString gives bracketed, comma-separated titles, so the
                            // titles Cafe and Museum produce Explore [Cafe, Museum].
                            sendNotification("Explore " + notificationMessage.toString());
                        }
                        // Cleared whether or not a notification was shown, which lets
                        // onHandleIntent finish before its time limit.
                        waiting = false;
                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult callResult) {
                        Log.i("Interaction", callResult.getFailureMessage());
                        // A failed call also ends the wait, without any notification.
                        waiting = false;
                    }
                });
            }
        }
    };
}
