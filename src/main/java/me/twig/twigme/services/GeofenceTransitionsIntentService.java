/*
 * Handles geofencing events. For an enter or exit transition, it turns each triggering geofence
 * into a JSON record holding its request id, an entry or exit tag and the time of handling. It
 * then sends the array as a local broadcast. onHandleIntent assigns broadcastManager before
 * sendBroadCastResult reads it, so a broadcast can only be sent once an intent has started being
 * handled. showNotification is a separate helper that posts a high-priority notification opening
 * MainActivity.
 */
package me.twig.twigme.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.logger.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeofenceTransitionsIntentService extends IntentService {
	private static final String TAG = "TwigMe";

	LocalBroadcastManager broadcastManager;

	public GeofenceTransitionsIntentService() {
		super("GeofenceTransitionsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Set again for every intent; sendBroadCastResult depends on this field being assigned
		// first.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		// On an error, the method only logs the error code and sends no broadcast.
		if (geofencingEvent.hasError()) {
			Log.e(TAG, "Goefencing Error " + geofencingEvent.getErrorCode());
		} else {
			int transitionType = geofencingEvent.getGeofenceTransition();
			List<Geofence> triggeredGeofenceList = geofencingEvent.getTriggeringGeofences();

			// The details string is used only for the log line below.
			String geofenceTransitionDetails = getGeofenceTransitionDetails(transitionType, triggeredGeofenceList);
			Log.e(TAG, "geofenceTransitionDetails = " + geofenceTransitionDetails);

			JSONArray jsonArray = new JSONArray();
			// Any other transition type leaves jsonArray empty, so no broadcast is sent.
			if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {

				Log.e(TAG, "Inside ENTER");
				// If a put fails partway, the records already added stay in the array and are
				// still broadcast.
				try {
					for(Geofence geofence: triggeredGeofenceList) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("geoFenceId", geofence.getRequestId());
						jsonObject.put("geoFenceType", "geoFenceEntry"); //Entry type
						// This is the time the intent is handled, and every record in one event
						// gets its own reading.
						jsonObject.put("timestamp", System.currentTimeMillis());
						jsonArray.put(jsonObject);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
				Log.e(TAG, "Inside EXIT");

				try {
					for(Geofence geofence: triggeredGeofenceList) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("geoFenceId", geofence.getRequestId());
						jsonObject.put("geoFenceType", "geoFenceExit"); // EXIT type
						jsonObject.put("timestamp", System.currentTimeMillis());
						jsonArray.put(jsonObject);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.e(TAG, "Geo fence Error : Not able to get type of geo fence transition");
			}

			// An empty array, for example from an unknown transition, is not broadcast.
			if(jsonArray.length() > 0) {
				sendBroadCastResult(jsonArray.toString());
			}
		}
	}

	/*
		broadcast data result
	 */
	public void sendBroadCastResult(String geoFenceData){

		// Receivers must register for this exact action string to get the geofence data.
		Intent intent = new Intent("me.twig.twigme.service.LocationTrackerService.GEO_FENCE_ENTER_EXIT_RESULT");
		intent.putExtra("geoFenceData", geoFenceData);
		broadcastManager.sendBroadcast(intent);
	}


	public void showNotification(String contentText, String bigText) {
		Log.e(TAG, "Sending notification=" + contentText);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(this, MainActivity.class);

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP
		);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// each time.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification noti = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_notification)
				.setContentTitle("Title")
				.setContentText(contentText)
				.setContentIntent(pendingIntent)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setAutoCancel(true)
				.build();

		// The id is whole seconds since the epoch, modulo Integer.MAX_VALUE. For example,
		// 1,000,000,500 ms gives id 1,000,000. Two notifications posted within the same second
		// share an id, so the later one replaces the earlier.
		int notificationId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
		mNotificationManager.notify(notificationId, noti);
		Log.e(TAG, "Notification sent=" + contentText);
	}

	/**
	 * Returns the log prefix for a transition. The default text has no trailing "ID".
	 */
	private String getTransitionString(int transitionType) {
		switch (transitionType) {
			case Geofence.GEOFENCE_TRANSITION_ENTER:
				return "Entered Geo Fence ID ";
			case Geofence.GEOFENCE_TRANSITION_EXIT:
				return "Exited Geo Fence ID ";
			default:
				return "Unknown Geo Fence";
		}
	}

	private String getGeofenceTransitionDetails(int transitionType,
	                                            List<Geofence> triggeredGeofenceList) {
		String status = getTransitionString(transitionType);

		// Get the Ids of each geofence that was triggered.
		ArrayList triggeringGeofencesIdsList = new ArrayList();
		for (Geofence geofence : triggeredGeofenceList) {
			triggeringGeofencesIdsList.add(geofence.getRequestId());
		}
		String triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList);

		// For example, ENTER with ids a and b gives "Entered Geo Fence ID : a, b".
		return status + ": " + triggeringGeofencesIdsString;
	}
}
