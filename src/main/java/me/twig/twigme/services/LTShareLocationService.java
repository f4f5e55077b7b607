/*
 * Runs background location sharing: each queued intent either stops tracking or starts GPS and
 * network location updates, a repeating sync, an auto-stop alarm, a foreground notification and
 * optional geofences. Fixes are appended to locationRecord and broadcast locally. Every
 * SYNC_INTERVAL the runnable drains that list, keeps two entries from the accuracy-filtered set
 * and queues a POST on the SyncWorkerThread, bundling any geofence transitions collected by the
 * local broadcast receiver. Geofences arrive as JSON in the start intent and are registered once
 * the API client connects, and each matched transition removes its fence. A "stopLTService" action
 * stops the service, after calling a saved stop URL when the user is a driver.
 */
package me.twig.twigme.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.activities.LTShareLocationActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.receivers.LocationTrackingOffAlarmReceiver;
import me.twig.twigme.threads.SyncWorkerThread;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the JobIntentService that handles start and stop intents and the fused-location
 * listener, which only logs. It also receives SyncWorkerThread results, which it ignores.
 */
public class LTShareLocationService extends JobIntentService implements SyncWorkerThread.Callback,
        com.google.android.gms.location.LocationListener {

    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 100;

    /**
     * Partial wake lock acquired in onCreate and released in onDestroy if still held, so the CPU
     * keeps running while tracking is active.
     */
    private static PowerManager.WakeLock cpuWakeLock;
    /**
     * Smallest accuracy radius accepted so far by sendLocationData. It starts at Float.MAX_VALUE
     * so the first fix with an accuracy always passes, and it is only ever lowered. Because it is
     * static it survives from one service instance to the next within the same process.
     */
    private static float highestAccuracy = Float.MAX_VALUE;

    final int NOTIFICATION_ID = 98765;


    /**
     * Job id handed to enqueueWork; every enqueue for this service class goes through it.
     */
    private static final int UNIQUE_JOB_ID = 299102;
    /**
     * Minimum time in milliseconds between updates from each LocationManager provider;
     * LOCATION_DISTANCE of 0 means updates are paced by time alone, not by distance moved.
     */
    private static final int LOCATION_INTERVAL = 2000;

    private static final float LOCATION_DISTANCE = 0;

    /**
     * Recreated on every start intent; sendLocationData queues each upload on it.
     */
    private SyncWorkerThread sendLocationWorkerThread;
    /**
     * Created while the service object is built, which happens on the main thread, so mRunnable
     * and sendLocationData run there too. The location listeners also deliver on the main looper,
     * so locationRecord is filled and drained on the same thread.
     */
    Handler mHandler = new Handler();
    private LocationRequest mLocationRequest;

    // used for data sync
    private final int SYNC_INTERVAL = 20000;

    /**
     * Used only to cancel and set the auto-stop alarm; a fresh instance is made at the start of
     * each onHandleWork.
     */
    LocationTrackingOffAlarmReceiver locationTrackingOffAlarmReceiver;

    private LocationManager mLocationManager = null;
    /**
     * Index 0 listens to GPS and index 1 to the network provider; onHandleWork registers them by
     * these indexes.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER),
    };

    /**
     * Minutes until the alarm auto-stops tracking. The messages show offServiceAfter / 60 with
     * integer division, so 240 prints 4, and a value such as 90 would print 1.
     */
    private int offServiceAfter = 240; //by default 4 hours * 60 minutes = 240 minutes

    //Data
    private ArrayList<JSONObject> locationRecord = new ArrayList<>();
    /**
     * Geofence transition objects waiting to be uploaded. They go out only alongside a location
     * batch, so while locationRecord is empty they stay queued.
     */
    private ArrayList<JSONObject> pendingGeoFenceSendData = new ArrayList<>();

    /**
     * Holds only the latest latitude and longitude, which stay 0 until the first fix.
     * ifDriverThenSendStop reads it, and it is updated even when trackAndSendData is false.
     */
    private Location mCurrentLocation;

    /**
     * Assigned in onCreate; each run sends a batch and then posts itself again.
     */
    Runnable mRunnable;

    //START::::::::::::::::::::::::::::::: GEO fence
    private JSONArray arrUserFences;
    /**
     * Null until an intent carries geofences; removeGeoFence and onDestroy use whichever client
     * was built last.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Filled by createGeofences and read by getGeofencingRequest when the client connects.
     */
    private List<Geofence> mGeofenceList;
    BroadcastReceiver broadcastReceiver;
    PendingIntent mGeofencePendingIntent;
    LocalBroadcastManager broadcastManager;
    //END::::::::::::::::::::::::::::::: GEO fence

    private String LTCardID = null;

    /**
     * Defaults to true and is only changed by an intent carrying the extra. When false, fixes are
     * broadcast but not recorded, and no sync, alarm, notification or geofences are set up.
     */
    boolean trackAndSendData = true;

    // Stop service URL calling
    boolean isDriver = false;
    /**
     * stopUrl, stopMethod and stopJsonData come from a start intent and are used only by
     * ifDriverThenSendStop.
     */
    private String stopUrl;
    private String stopMethod;
    private String stopJsonData;

    public LTShareLocationService() {
    }

    /**
     * Every caller must go through this so all work shares UNIQUE_JOB_ID.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LTShareLocationService.class, UNIQUE_JOB_ID, work);
    }

    /**
     * Order matters: broadcastManager must be set before any fix arrives, because sendResult
     * broadcasts through it. The receiver registered here stays registered until onDestroy.
     */
    @Override
    public void onCreate() {
        Log.e("TwigMe", "LTShareLocationService onCreate");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gps_service");
        cpuWakeLock.acquire();

        initializeLocationManager();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        //Listen for geofence enter/exit broadcasts
        registerBroadCastReceiver();

        mCurrentLocation = new Location("");

        // The runnable re-posts itself after sending, so uploads repeat every SYNC_INTERVAL (20 s)
        // until the callbacks are removed.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                LTShareLocationService.this.sendLocationData();
                mHandler.postDelayed(this, SYNC_INTERVAL);
            }
        };
    }


    /**
     * Takes one of three paths: an auto-stop from the alarm, a manual stop action, or a start that
     * registers providers and sets up syncing. The stop paths return early, so they never change
     * isDriver or the stop request fields; they use values saved by an earlier start intent.
     */
    @Override
    public void onHandleWork(Intent intent) {
        locationTrackingOffAlarmReceiver = new LocationTrackingOffAlarmReceiver();
        // A true "stopService" extra marks the alarm-driven auto-stop; false or absent falls
        // through to the normal checks.
        if (intent.hasExtra("stopService")) {
            // check if its auto stopped
            if (intent.getBooleanExtra("stopService", false)) {

                // Auto stopped stop service
                stopSelf();

                // Vibrate for 3 seconds
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Devices without a vibrator skip the 3000 ms vibration.
                if (v.hasVibrator()) {
                    v.vibrate(3000);
                }

                // Show Notification
                sendNotification();

                // Show toast
                Utils.showToast(this, getApplicationContext().getResources().getString(R.string.locationAutoStop) + offServiceAfter / 60 + getApplicationContext().getResources().getString(R.string.locationStopHours));
                Log.e("TwigMe", "Location tracking is auto stopped after " + offServiceAfter / 60 + " hours!");

                //If user is has not stopped the service manually than clear the alarm
                locationTrackingOffAlarmReceiver.cancelAlarm(this);
                return;
            }
        }

        // check if its manually stopped
        if ("stopLTService".equals(intent.getAction())) {
            Log.e("TwigMe", "called to cancel service");

            // if its stopped by driver and then
            if (isDriver) {
                // For a driver, stopSelf happens only inside the success callback of the stop
                // request, so tracking keeps running if the server call fails.
                ifDriverThenSendStop();
            } else {
                // Add shared preferences
                SharedPreferences locationPref = getSharedPreferences("SHARE_PREF_LOCATION_IS_JOURNEY_STARTED", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorPref = locationPref.edit();
                editorPref.putBoolean("IS_JOURNEY_STARTED", false);
                // commit writes synchronously, so the flag is stored before stopSelf.
                editorPref.commit();

                stopSelf();
            }
            return;
        }

        Log.e("TwigMe", "LTShareLocationService onStartCommand");

        try {
            // Network updates go to mLocationListeners[1] on the main looper. Each provider is
            // requested separately, so a failure on one still lets the other register.
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1], Looper.getMainLooper());
        } catch (java.lang.SecurityException ex) {
            // Thrown when location permission is missing; it is logged and the service carries on
            // without this provider.
            Log.i("TwigMe", "LTShareLocationService fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            // Thrown when the device lacks this provider.
            Log.d("TwigMe", "LTShareLocationService network provider does not exist, " + ex.getMessage());
        }
        try {
            // GPS updates go to mLocationListeners[0] under the same rules as the network request
            // above.
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0], Looper.getMainLooper());
        } catch (java.lang.SecurityException ex) {
            Log.i("TwigMe", "LTShareLocationService fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("TwigMe", "LTShareLocationService gps provider does not exist " + ex.getMessage());
        }

        // Thread for processing data sync
        if (sendLocationWorkerThread != null) {
            // Quits the thread left from an earlier start so only one worker takes upload tasks.
            sendLocationWorkerThread.quit();
        }
        sendLocationWorkerThread = new SyncWorkerThread(getApplicationContext(), new Handler(Looper.getMainLooper()), this);
        sendLocationWorkerThread.start();
        // prepareHandler is called after start.
        sendLocationWorkerThread.prepareHandler();

        //Check how to get sync process for maintaining data
        if (intent.hasExtra("trackAndSendData")) {
            // Without the extra, the value from an earlier intent (or the default true) stays in
            // force.
            trackAndSendData = intent.getBooleanExtra("trackAndSendData", true);
        }

        if (this.trackAndSendData) {
            scheduleSyncing();
            // Cancels before setting so only one alarm is pending, and each start restarts the
            // full offServiceAfter countdown.
            locationTrackingOffAlarmReceiver.cancelAlarm(this);
            locationTrackingOffAlarmReceiver.setAlarm(this, offServiceAfter);
            //Show toast when its manually started
            Utils.showToast(this, getApplicationContext().getResources().getString(R.string.locationWillAutoStop) + offServiceAfter / 60 + getApplicationContext().getResources().getString(R.string.locationManuallyStopHours));

            // Build notification
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getApplicationContext().getResources().getString(R.string.sharingYourLocation));
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setSmallIcon(R.mipmap.ic_notification);
            builder.setOngoing(true);

            // Open intent
            Intent openIntent = new Intent(this, LTShareLocationActivity.class);
            // These flags bring an existing activity instance to the front instead of stacking a
            // new one.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.mipmap.ic_action_open_in_new, getApplicationContext().getResources().getString(R.string.open), openPendingIntent);

            // Stop intent
            Intent stopIntent = new Intent(this, LTShareLocationService.class);
            stopIntent.setAction("stopLTService");
            // The Stop button sends the "stopLTService" action handled near the top of
            // onHandleWork.
            PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);
            builder.addAction(R.mipmap.ic_action_clear, getApplicationContext().getResources().getString(R.string.stop), stopPendingIntent);


            // Set up geofences and start foreground
            checkAndProcessGeoFence(intent);
            startForeground(1337, builder.build());
        }

        //Check if its a journey service by driver
        if (intent.hasExtra("isDriver")) {
            // These extras are read after the stop checks, so a later stop intent uses the values
            // stored here.
            isDriver = intent.getBooleanExtra("isDriver", false);
        }
        if (intent.hasExtra("stopUrl")) {
            stopUrl = intent.getStringExtra("stopUrl");
        }

        if (intent.hasExtra("stopMethod")) {
            stopMethod = intent.getStringExtra("stopMethod");
        }
        if (intent.hasExtra("stopJsonData")) {
            stopJsonData = intent.getStringExtra("stopJsonData");
        }
    }

    /**
     * Removes the fences of the previous fence list first, then copies the new JSON entries into
     * arrUserFences. The API client, fence list and fused LocationRequest are built only when that
     * list is non-empty. LTCardID is read whether or not geofence data is present.
     */
    private void checkAndProcessGeoFence(Intent intent) {
        if (intent.hasExtra("geoFenceData")) {

            // clear previous set geofence for this user
            clearAllPreviousGeoFence();


            // create new json array for user geofences added in the tracking from server
            try {
                // Malformed JSON is caught and printed. arrUserFences is replaced only if parsing
                // gets past this line; a bad entry later in the loop leaves the entries copied
                // before it.
                JSONArray geoFenceArray = new JSONArray(intent.getStringExtra("geoFenceData"));
                arrUserFences = new JSONArray();
                for (int i = 0; i < geoFenceArray.length(); i++) {

                    JSONObject userGeoFence = geoFenceArray.getJSONObject(i);
                    arrUserFences.put(userGeoFence);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Create the geofences only if there are any in list, check before passing to save removal of geofences by some
            if (arrUserFences != null && arrUserFences.length() > 0) {
                // initGoogleAPIClient starts an asynchronous connect, and the fences are actually
                // registered later in onConnected using mGeofenceList and mLocationRequest.
                initGoogleAPIClient();
                createGeofences();
                mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(5000)        // 5 seconds, in milliseconds
                    .setFastestInterval(3000);
            }

        }
        if (intent.hasExtra("LTCardID")) {
            LTCardID = intent.getStringExtra("LTCardID");
        }
    }

    /**
     * Posts the auto-stop notice; its content intent is an empty Intent, so tapping only dismisses
     * it.
     */
    public void sendNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        //Set Title of notification
        builder.setContentTitle("Location tracking");
        builder.setContentText(getApplicationContext().getResources().getString(R.string.locationAutoStop) + offServiceAfter / 60 + getApplicationContext().getResources().getString(R.string.locationStopHours));

        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setAutoCancel(true);

        //Create new intent to add to notification
        Intent intent = new Intent();
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(pi);


        //Finally intent to notification manager for get the work done.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification note = builder.build();
        note.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(12134569, note);
    }

    /**
     * Gathers the ids of the current fence list and asks the API to remove them. A JSON error
     * keeps the ids gathered before it, and an empty or null list makes no call.
     */
    private void clearAllPreviousGeoFence() {
        if (arrUserFences != null && arrUserFences.length() > 0) {
            ArrayList<String> preSetFenceIDs = new ArrayList<>();
            //get all existing geoFence ID
            try {
                for (int j = 0; j < arrUserFences.length(); j++) {
                    preSetFenceIDs.add(arrUserFences.getJSONObject(j).getString("geoFenceId"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (preSetFenceIDs.size() > 0) {
                Log.e("TwigMe", "Removing previous geo fences");
                removeGeoFence(preSetFenceIDs);
            }
        }
    }

    /**
     * Removing first keeps repeated start intents from stacking several runnables; the first
     * upload comes one SYNC_INTERVAL after the start.
     */
    public void scheduleSyncing() {
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, SYNC_INTERVAL);
    }

    /**
     * Uploads the recorded fixes. It keeps entries whose accuracy is at or below the running
     * highestAccuracy, falls back to all entries when none pass, and sends the last two kept
     * entries. Example with highestAccuracy at MAX and accuracies 12, 8, 15, 5: 12 is kept (limit
     * 12), 8 is kept (8), 15 is skipped, 5 is kept (5), and the batch sent is the 5 entry then the
     * 8 entry.
     */
    private void sendLocationData() {


        // Check if locations are recorded
        if (locationRecord.size() > 0) {
            // Copying and clearing starts a fresh batch, so fixes arriving after this point wait
            // for the next run.
            ArrayList<JSONObject> _tempLocationRecord = (ArrayList<JSONObject>) locationRecord.clone();
            locationRecord.clear();

            // Pick the most accurate recent locations
            JSONArray highAccArray = new JSONArray();
            try {
                JSONArray accuracyArray = new JSONArray();
                for (int i = 0; i < _tempLocationRecord.size(); i++) {
                    JSONObject locationObject = _tempLocationRecord.get(i);
                    if (locationObject.has("accuracy")) {
                        float currAcc = Float.valueOf(locationObject.getString("accuracy"));
                        if (currAcc <= highestAccuracy) {
                            highestAccuracy = currAcc;
                            accuracyArray.put(locationObject);
                        }
                    }
                }
                // isNull(0) is true when nothing passed the filter. Because highestAccuracy only
                // drops, any later batch whose fixes are all less accurate takes this branch.
                if (accuracyArray.isNull(0)) {
                    for (int i = 0; i < _tempLocationRecord.size(); i++) {
                        JSONObject locationObject = _tempLocationRecord.get(i);
                        accuracyArray.put(locationObject);
                    }
                }

                // Puts the last entry first, then the one before it. With a single entry, get(-1)
                // throws JSONException, which is caught, leaving highAccArray with that one entry.
                highAccArray.put(accuracyArray.get(accuracyArray.length() - 1));
                highAccArray.put(accuracyArray.get(accuracyArray.length() - 2));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With pending geofence data the body is an object holding locationData, geoFenceData
            // and LTCardID; otherwise it is the bare location array. Both are queued under task id
            // 2.
            String LTJourneyAPI = Constants.LOCATION_TRACKING_URL;
            //Add Geofence data to sync data

            if(pendingGeoFenceSendData.size()>0){
                try {
                    JSONObject jObjectData = new JSONObject();
                    jObjectData.put("locationData",highAccArray);
                    // Cloned and cleared so transitions that arrive later go with the next batch.
                    ArrayList<JSONObject> tempGeoFenceData = (ArrayList<JSONObject>) pendingGeoFenceSendData.clone();
                    pendingGeoFenceSendData.clear();
                    JSONArray geoFenceJSONArray = new JSONArray();
                    for (JSONObject geoFenceObj : tempGeoFenceData){
                        geoFenceJSONArray.put(geoFenceObj);
                    }
                    jObjectData.put("geoFenceData",geoFenceJSONArray);
                    jObjectData.put("LTCardID",LTCardID);
                    sendLocationWorkerThread.queueTask(2, new SyncDataModel(LTJourneyAPI, "POST", jObjectData.toString()));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else{
                sendLocationWorkerThread.queueTask(2, new SyncDataModel(LTJourneyAPI, "POST", highAccArray.toString()));
            }
        }
    }

    /**
     * Sync results are not acted on in this class; a failed batch is already gone from
     * locationRecord.
     */
    @Override
    public void onDataSyncSuccess(int i, TwigmeAPI.CallResult callResult) {

    }

    @Override
    public void onDataSyncFailure(int i, TwigmeAPI.CallResult callResult) {

    }

    /**
     * Tears down in reverse of setup: stop broadcast, provider updates, sync runnable, worker
     * thread, foreground state, wake lock, receiver and notification. Geofences are removed before
     * the client disconnects, because removeGeoFence sends its request through that client.
     */
    @Override
    public void onDestroy() {
        Log.e("TwigMe", "LTShareLocationService onDestroy");
        sendServiceStopBroadCast();
        if (mLocationManager != null) {
            // removeUpdates runs only when either location permission is granted.
            if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                for (int i = 0; i < mLocationListeners.length; i++) {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                }
            }
        }
        mHandler.removeCallbacks(mRunnable);
        if (sendLocationWorkerThread != null) {
            sendLocationWorkerThread.quit();
        }
        stopForeground(true);
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);

        //clear all previously set geofence.
        clearAllPreviousGeoFence();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }


    /**
     * Looks the system service up only once; later calls keep the existing manager.
     */
    private void initializeLocationManager() {
        Log.e("TwigMe", "LTShareLocationService initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * The provider name is only logged; GPS and network share this behaviour, and their fixes go
     * into the same list.
     */
    private class LocationListener implements android.location.LocationListener {
        public LocationListener(String provider) {
            Log.e("TwigMe", "LTShareLocationService LocationListener " + provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // The current position is updated even when not tracking, so a driver stop request
            // still carries recent coordinates.
            mCurrentLocation.setLatitude(location.getLatitude());
            mCurrentLocation.setLongitude(location.getLongitude());
            if (trackAndSendData) {
                try {
                    JSONObject locationObject = new JSONObject();

                    locationObject.put("lat", location.getLatitude());
                    locationObject.put("lon", location.getLongitude());
                    // Location time is in milliseconds; dividing by 1000 sends whole seconds, for
                    // example 1500 ms becomes 1.
                    locationObject.put("ts", location.getTime() / 1000);
                    locationObject.put("bearing", location.getBearing());
                    // Fixes without accuracy get no "accuracy" key and are skipped by the accuracy
                    // filter in sendLocationData.
                    if (location.hasAccuracy()) {
                        locationObject.put("accuracy", location.getAccuracy());
                    }

                    //Add location data to json array
                    locationRecord.add(locationObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Every fix is broadcast whatever trackAndSendData is; getAccuracy returns 0 when the
            // fix has no accuracy.
            sendResult(location.getLatitude(), location.getLongitude(), location.getTime() / 1000, location.getBearing(), location.getAccuracy());
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e("TwigMe", "LTShareLocationService onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e("TwigMe", "LTShareLocationService onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e("TwigMe", "LTShareLocationService onStatusChanged: " + provider);
        }
    }

    /**
     * Local broadcast, so only receivers in this app process get the update.
     */
    public void sendResult(double currLat, double currLon, long timeStamp, float bearing, float accuracy) {
        Intent intent = new Intent("me.twig.twigme.service.LocationTrackerService.REQUEST_LOCATION_UPDATED");
        intent.putExtra("latitude", currLat);
        intent.putExtra("longitude", currLon);
        intent.putExtra("time", timeStamp);
        intent.putExtra("bearing", bearing);
        intent.putExtra("accuracy", accuracy);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Fused-location fixes only log here; they never reach locationRecord or sendResult.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.e("TwigMe", "onLocationChanged");
    }

    ////////////// START::::::::::::::::::::::::::::::: Code for GEO FENCE
    private GoogleApiClient.ConnectionCallbacks connectionAddListener =
        new GoogleApiClient.ConnectionCallbacks() {
            // Fused updates are requested only when no last location is known. The geofences built
            // earlier are then registered, with the outcome only logged. A missing permission
            // surfaces as SecurityException and is printed.
            @Override
            public void onConnected(Bundle bundle) {
                Log.i("TwigMe", "onConnected GoogleApiClient.ConnectionCallbacks");
                try {
                    //Check last location state or initial state of user
                    if (LocationServices.FusedLocationApi.getLastLocation(
                        mGoogleApiClient) == null) {
                        //Request location update, if last location is null
                        LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient, mLocationRequest, LTShareLocationService.this);
                    }
                    //Register Geofence with system
                    LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        getGeofencingRequest(),
                        getGeofencePendingIntent()
                    ).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                        @Override
                        public void onResult(com.google.android.gms.common.api.Status status) {
                            if (status.isSuccess()) {
                                Log.e("TwigMe", "Geofence Registered successfully");
                            } else {
                                Log.e("TwigMe", "Registering geofence failed: " +
                                    status.getStatusMessage() + " : " +
                                    status.getStatusCode());
                            }
                        }
                    });
                } catch (SecurityException securityException) {
                    securityException.printStackTrace();
                    Log.e("TwigMe", "SecurityException=" + securityException.getMessage());
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
                Log.e("TwigMe", "onConnectionSuspended");
            }
        };
    /**
     * A failed connection is only logged; the geofences are then never registered.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener =
        new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Log.e("TwigMe", "onConnectionFailed");
            }
        };

    /**
     * Builds and connects a GoogleApiClient.
     */
    public void initGoogleAPIClient() {
        // Disconnects any earlier client before replacing it, so only the newest client stays
        // connected.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
            .addConnectionCallbacks(connectionAddListener)
            .addOnConnectionFailedListener(connectionFailedListener).build();
        mGoogleApiClient.connect();
    }

    /**
     * Creates geofences from the user fence list.
     */
    public void createGeofences() {
        // Builds one never-expiring circular fence per entry from the string fields lat, lng and
        // radius. A "geoFenceEntry" type gives ENTER, "geoFenceExit" gives EXIT, any other type
        // gives ENTER, and a missing type gives both. A parse error stops the loop, keeping the
        // fences built so far.
        try {
            mGeofenceList = new ArrayList<>();

            for (int i = 0; i < arrUserFences.length(); i++) {
                Geofence geofence;
                JSONObject userGeoFence = arrUserFences.getJSONObject(i);
                String id = userGeoFence.getString("geoFenceId");
                if (userGeoFence.has("geoFenceType")){
                    int transitionType = Geofence.GEOFENCE_TRANSITION_ENTER; // default when the type is neither entry nor exit.
                    if (userGeoFence.getString("geoFenceType").equalsIgnoreCase("geoFenceEntry")) {
                        transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;

                    } else if (userGeoFence.getString("geoFenceType").equalsIgnoreCase("geoFenceExit")) {
                        transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                    }
                    geofence = new Geofence.Builder()
                        // Set the request ID of the geofence. This is a string to identify this
                        // geofence.
                        .setRequestId(id)

                        // Set the circular region of this geofence.
                        .setCircularRegion(
                            Double.parseDouble(userGeoFence.getString("lat")),
                            Double.parseDouble(userGeoFence.getString("lng")),
                            Float.parseFloat(userGeoFence.getString("radius"))
                        )

                        // Set the expiration duration of the geofence.
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)

                        // Set the transition types of interest. Alerts are only generated for these
                        // transition.
                        .setTransitionTypes(transitionType)

                        // Create the geofence.
                        .build();
                }else{
                    geofence = new Geofence.Builder()
                        // Set the request ID of the geofence. This is a string to identify this
                        // geofence.
                        .setRequestId(id)

                        // Set the circular region of this geofence.
                        .setCircularRegion(
                            Double.parseDouble(userGeoFence.getString("lat")),
                            Double.parseDouble(userGeoFence.getString("lng")),
                            Float.parseFloat(userGeoFence.getString("radius"))
                        )

                        // Set the expiration duration of the geofence.
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)

                        // Set the transition types of interest. Alerts are only generated for these
                        // transition. We track entry and exit transitions.
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT)

                        // Create the geofence.
                        .build();
                }

                //Add geofence in array
                mGeofenceList.add(geofence);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        /*
        * For this app we need to identify at least if user is inside the geofence so has to set is as true
        * else in some case app might not consider it as in the area
        * */
        // Set if user has already in area and send alert.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }
    // Create a PendingIntent that triggers an IntentService in your app when a geofence transition.
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            // mGeofencePendingIntent is returned if set; the PendingIntent built below targets
            // GeofenceTransitionsIntentService, and FLAG_UPDATE_CURRENT makes repeat calls update
            // one matching PendingIntent.
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(this, Constants.REQUEST_LOCATIONS_GEOFENCE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Matches each incoming transition against arrUserFences by id, ignoring case, and by type,
     * where a missing type counts as entry. The first match queues the transition for upload and
     * marks its fence for removal. Example: user fence {geoFenceId "A", geoFenceType
     * "geoFenceExit"} and broadcast [{geoFenceId "a"}]: the type defaults to entry, no match
     * occurs and nothing is queued.
     */
    private void registerBroadCastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "me.twig.twigme.service.LocationTrackerService.GEO_FENCE_ENTER_EXIT_RESULT":
                        if (intent.hasExtra("geoFenceData")) {
                            String fcmData = intent.getStringExtra("geoFenceData");
                            Log.e("TwigMe", "Got broadcast geoFenceData=" + fcmData);
                            try {
                                JSONArray geoFenceDataSegment = new JSONArray(fcmData);
                                int x = 0;
                                String geoFenceId;
                                String geoFenceType;
                                JSONObject geoFenceJsonObject;
                                JSONObject userGeoFenceJsonObject;
                                ArrayList<String> listToRemoveGeoFenceId = new ArrayList<>();
                                while (x < geoFenceDataSegment.length()) {
                                    geoFenceJsonObject = geoFenceDataSegment.getJSONObject(x);
                                    if (geoFenceJsonObject.has("geoFenceId")){
                                        geoFenceId = geoFenceJsonObject.getString("geoFenceId");
                                    }else{
                                        // A transition without an id never matches any fence.
                                        geoFenceId = null;
                                    }
                                    if (geoFenceJsonObject.has("geoFenceType")){
                                        geoFenceType = geoFenceJsonObject.getString("geoFenceType");
                                    }else{
                                        geoFenceType = "geoFenceEntry"; //By default if its not defined take as entry type fence
                                    }

                                    // Check if the geofenceId and geoFenceType of user record matches to record from
                                    // See if the data of sending data matches with the geofence data we have
                                    // Get the record type from user array and match with the current user geoFenceJsonObject, as some might be entry type while others are exit type
                                    int y = 0;
                                    // When no fences were ever set, arrUserFences is null and the
                                    // resulting exception is caught, so the broadcast is dropped.
                                    while (y < arrUserFences.length()){
                                        userGeoFenceJsonObject = arrUserFences.getJSONObject(y);
                                        String userGeoFenceType;
                                        if (userGeoFenceJsonObject.has("geoFenceType")) {
                                            userGeoFenceType = userGeoFenceJsonObject.getString("geoFenceType");
                                        } else {
                                            userGeoFenceType = "geoFenceEntry"; //By default if its not defined take as entry type fence
                                        }
                                        Log.e("TwigMe", "Checking geofenceID=" + geoFenceId + " with user userGeoFence geofenceID=" +userGeoFenceJsonObject.getString("geoFenceId") + " and geoFenceType="+geoFenceType+ " with userGeoFence geoFenceType=" + userGeoFenceType);

                                        if (geoFenceId != null && (geoFenceId.equalsIgnoreCase(userGeoFenceJsonObject.getString("geoFenceId")) && geoFenceType.equalsIgnoreCase(userGeoFenceType))){
                                            //Queue data to send and add geoFenceId to list to remove
                                            pendingGeoFenceSendData.add(geoFenceJsonObject);
                                            Log.e("TwigMe", "Found and added=" + pendingGeoFenceSendData.toString());
                                            listToRemoveGeoFenceId.add(geoFenceId);
                                            // Stops at the first matching fence, so each
                                            // transition is queued at most once.
                                            break;
                                        }
                                        y++;
                                    }
                                    x++;
                                }
                                //Remove geoFence based on the geofenceIDs
                                if (listToRemoveGeoFenceId.size() > 0){
                                    // Removing matched fences means each fence reports a
                                    // transition only once.
                                    removeGeoFence(listToRemoveGeoFenceId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiver, new IntentFilter("me.twig.twigme.service.LocationTrackerService.GEO_FENCE_ENTER_EXIT_RESULT"));
    }

    /**
     * Removal is asynchronous and its outcome is only logged; it uses whichever client
     * mGoogleApiClient holds at call time.
     */
    private void removeGeoFence(final List<String> geofencesToRemove) {
        LocationServices.GeofencingApi.removeGeofences(
            mGoogleApiClient,
            geofencesToRemove
        ).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
            @Override
            public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                if (status.isSuccess()) {
                    Log.e("TwigMe", "Geofence removed successfully=" + geofencesToRemove.toString());
                } else {
                    Log.e("TwigMe", "Removing geofence failed: " + geofencesToRemove.toString() + "-->" +
                        status.getStatusMessage() + " : " +
                        status.getStatusCode());
                }
            }
        });
    }
    ////////////// END: :::::::::::::::::::::::::::::::::::::::: Code for GEO FENCE

    public void sendServiceStopBroadCast() {
        // Tells in-app listeners that tracking has stopped; onDestroy sends it first.
        Intent intent = new Intent("lt_track_service_stop");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends stopJsonData, or an empty object, with currLat and currLng added from
     * mCurrentLocation. On success it clears the journey flag and stops the service; on failure it
     * shows a toast and does not call stopSelf, so the user can press stop again.
     */
    private void ifDriverThenSendStop(){
        JSONObject jsonObject = null;
        try {
            if (stopJsonData != null) {
                jsonObject = new JSONObject(stopJsonData);
                jsonObject.put("currLat", mCurrentLocation.getLatitude());
                jsonObject.put("currLng", mCurrentLocation.getLongitude());
            } else {
                jsonObject = new JSONObject();
                jsonObject.put("currLat", mCurrentLocation.getLatitude());
                jsonObject.put("currLng", mCurrentLocation.getLongitude());
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        TwigmeAPI.fetch(this, stopUrl, stopMethod, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                // Add shared preferences
                SharedPreferences locationPref = getSharedPreferences("SHARE_PREF_LOCATION_IS_JOURNEY_STARTED", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorPref = locationPref.edit();
                editorPref.putBoolean("IS_JOURNEY_STARTED", false);
                editorPref.commit();

                stopSelf();

            }
            @Override
            public void failure(TwigmeAPI.CallResult result) {
                Utils.showToast(LTShareLocationService.this, "" + result.getFailureMessage());
            }
        });
    }
}
