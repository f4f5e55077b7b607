/*
 * Polls a tracking URL in the background. Each work intent supplies the URL, method and JSON body
 * as extras. The service replaces its SyncWorkerThread and queues a type-3 request at once, then
 * again every SYNC_INTERVAL ms through mHandler. Successful type-3 results come back through the
 * Callback and are broadcast locally as response text; failure callbacks do nothing. onDestroy
 * removes the repeating task before quitting the thread.
 */
package me.twig.twigme.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.threads.SyncWorkerThread;

public class LTTrackLocationService extends JobIntentService implements SyncWorkerThread.Callback {
	private static final int UNIQUE_JOB_ID = 299101;

	LocalBroadcastManager broadcastManager;

	private SyncWorkerThread receiveLocationWorkerThread;

	private final int SYNC_INTERVAL = 20000;
	/**
	 * Created with the service, so it posts to the looper of the thread that constructs the
	 * service, the main thread.
	 */
	Handler mHandler = new Handler();
	/**
	 * Overwritten by every work intent; the repeating task reads them on each run, so a later
	 * intent changes what is polled.
	 */
	String trackUrl, trackUrlMethod, trackUrlJsonData;

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, LTTrackLocationService.class, UNIQUE_JOB_ID, work);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("TwigMe", "LTTrackLocationService onCreate");
		initializeLocationManager();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onHandleWork(Intent intent) {
		Log.e("TwigMe", "LTTrackLocationService onStartCommand");
		trackUrl = intent.getStringExtra("track_url");
		trackUrlMethod = intent.getStringExtra("track_url_method");
		trackUrlJsonData = intent.getStringExtra("track_url_jsondata");

		// Pending repeats are removed first so the old task does not queue work onto the thread
		// being quit.
		if (receiveLocationWorkerThread != null) {
			mHandler.removeCallbacksAndMessages(null);
			receiveLocationWorkerThread.quit();
		}
		// The new thread gets a main-looper handler and this service as its callback.
		receiveLocationWorkerThread = new SyncWorkerThread(getApplicationContext(), new Handler(Looper.getMainLooper()), this);
		receiveLocationWorkerThread.start();
		receiveLocationWorkerThread.prepareHandler();

		// The first request goes out immediately; the first repeat follows SYNC_INTERVAL (20 s)
		// later.
		receiveLocationData();
		scheduleReceiveLocation();
	}

	public void scheduleReceiveLocation() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				receiveLocationData();
				// The task reposts itself, so it repeats every 20 s until mHandler's callbacks are
				// removed.
				mHandler.postDelayed(this, SYNC_INTERVAL);
			}
		};
		mHandler.postDelayed(task, SYNC_INTERVAL);
	}

	// Task type 3 identifies a location request for the sync worker
	private void receiveLocationData() {
		receiveLocationWorkerThread.queueTask(3, new SyncDataModel(trackUrl, trackUrlMethod, trackUrlJsonData));
	}

	@Override
	public void onDataSyncSuccess(int dataType, TwigmeAPI.CallResult result) {
		// Only type 3 matches the tasks queued by receiveLocationData.
		if (dataType == 3) {
			sendResult(result.getResponseText());
		}
	}

	@Override
	public void onDataSyncFailure(int dataType, TwigmeAPI.CallResult result) {
	}

	@Override
	public void onDestroy() {
		Log.e("TwigMe", "LTTrackLocationService onDestroy");
		mHandler.removeCallbacksAndMessages(null);
		if (receiveLocationWorkerThread != null) {
			// Stops the worker thread; the repeating task on mHandler was removed above.
			receiveLocationWorkerThread.quit();
		}
		super.onDestroy();
	}

	private void initializeLocationManager() {
		Log.e("TwigMe", "LTTrackLocationService initializeLocationManager");
	}

	/*
		Send the intent data to activity
	 */
	public void sendResult(String jsonData) {
		// Receivers must use this action string, and read the response text from the jsondata
		// extra.
		Intent intent = new Intent("me.twig.twigme.service.LocationTrackerService.REQUEST_LOCATION_RECEIVED");
		intent.putExtra("jsondata", jsonData);
		broadcastManager.sendBroadcast(intent);
	}
}
