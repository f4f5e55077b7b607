/*
 * Shows a map that follows a tracked position while work is enqueued for LTShareLocationService,
 * and in driver mode lets the user start and stop a journey through server requests. onCreate
 * reads the launch JSON, decides driver mode, restores the journey state from SharedPreferences
 * and enqueues the service. Local broadcasts then update mCurrentLocation, which feeds both the
 * marker animation and the currLat/currLng sent with the start and stop requests. isJourneyStarted
 * is mirrored to preferences by showStartJourney and showStopJourney. The receiver is registered
 * only between onStart and onStop, and the marker is created only after onMapReady has set
 * googleMap.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.services.LTShareLocationService;
import me.twig.twigme.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LTShareLocationActivity extends BaseActivity implements OnMapReadyCallback {
	private static final String TAG = "LocationServiceTag";
	/**
	 * Maps a fraction from 0 to 1 to a position between a and b, where 0 gives a and 1 gives b.
	 */
	private interface LatLngInterpolator {
		LatLng interpolate(float fraction, LatLng a, LatLng b);
		class LinearFixed implements LatLngInterpolator {
			@Override
			public LatLng interpolate(float fraction, LatLng a, LatLng b) {
				double lat = (b.latitude - a.latitude) * fraction + a.latitude;
				double lngDelta = b.longitude - a.longitude;
				// Take the shortest path across the 180th meridian.
				if (Math.abs(lngDelta) > 180) {
					// Example: a at longitude 170 and b at -170 gives a delta of -340, which
					// becomes 20, so at fraction 0.5 the longitude is 180 rather than 0.
					lngDelta -= Math.signum(lngDelta) * 360;
				}
				double lng = lngDelta * fraction + a.longitude;
				return new LatLng(lat, lng);
			}
		}
	}

	/**
	 * Added as a category to both the start and the stop intents, so both intents carry the same
	 * category.
	 */
	private final static String LOCATIONSERVICETAG = "LocationServiceTag";
	/**
	 * Request code handed to the Play services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	Toolbar toolbar;
	GoogleMap googleMap;
	Marker marker;
	Location mCurrentLocation;
	String mLastUpdateTime;
	/**
	 * Keyed by broadcast timestamp, so a repeated timestamp keeps its first point. Updates with no
	 * time all share key 0.
	 */
	HashMap<Long, LocationPoint> locationPoints = new HashMap<>();
	BroadcastReceiver broadcastReceiver;
	/**
	 * Set by the first back press and cleared 2000 ms later, so only a second press inside that
	 * window leaves the screen.
	 */
	boolean doubleBackToExitPressedOnce=false;
	String shareUrl = null;
	private String geoFenceData;
	private TransparentProgressDialog transparentProgressDialog;
	private String LTCardID;
	private LinearLayout layStartShareLocation;
	private Button btnShareLocation;
	/**
	 * Chooses whether a button click sends the start request or the stop request.
	 */
	private boolean isJourneyStarted = false;
	/**
	 * Becomes true only when the nested data object has isDriver set to true. Only then are the
	 * start and stop fields read and the button shown.
	 */
	boolean isDriver = false;
	/**
	 * startUrl, startMethod and startJsonData come from the top-level launch object. The three
	 * stop fields come from inside its nested data object.
	 */
	private String startUrl;
	private String stopUrl;
	private String startJsonData;
	private String stopJsonData;
	private String startMethod;
	private String stopMethod;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_location_tracker);

		if (!checkPlayServices()) {
			finish();
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
			toolbarTitle.setText(R.string.app_name);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		// Gives mCurrentLocation fixed coordinates, so the marker and any request have a position
		// before the first broadcast arrives.
		mCurrentLocation = new Location("");
		mCurrentLocation.setLatitude(21.987223);
		mCurrentLocation.setLongitude(85.2263463);

		// The extra is a JSON object whose "data" value is itself JSON text. That text is kept
		// whole as startJsonData, so the start request body is the data object plus currLat and
		// currLng.
		if (getIntent().hasExtra("shared_action_data")) {
			try {
				JSONObject object = new JSONObject(getIntent().getStringExtra("shared_action_data"));
				if(object.has("data")){
					JSONObject dataObject = new JSONObject(object.getString("data"));
					if(dataObject.has("isDriver") && dataObject.getBoolean("isDriver")) {
						isDriver = dataObject.getBoolean("isDriver");
						startUrl = object.getString("startUrl");
						startMethod = object.getString("startMethod");
						startJsonData = object.getString("data");

						if (dataObject.has("LTCardID")) {
							LTCardID = dataObject.getString("LTCardID");
						}
						if (dataObject.has("stopUrl")) {
							stopUrl = dataObject.getString("stopUrl");
						}
						if (dataObject.has("stopMethod")) {
							stopMethod = dataObject.getString("stopMethod");
						}
						if (dataObject.has("stopJsonData")) {
							stopJsonData = dataObject.getString("stopJsonData");
						}
						layStartShareLocation = (LinearLayout) findViewById(R.id.layStartShareLocation);
						layStartShareLocation.setVisibility(View.VISIBLE);

						btnShareLocation = (Button) findViewById(R.id.btnShareLocation);
						btnShareLocation.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								processShareLocationButtonClick();
							}
						});

						// The journey counts as started only if the stored flag is true and the
						// stored route equals this LTCardID. A different card, or no LTCardID,
						// shows Start, and showStartJourney then overwrites the stored flag with
						// false.
						SharedPreferences prefs = getSharedPreferences("SHARE_PREF_LOCATION_IS_JOURNEY_STARTED", MODE_PRIVATE);
						if (prefs.getBoolean("IS_JOURNEY_STARTED", false)) {
							if (LTCardID != null && prefs.getString("JOURNEY_STARTED_FOR_ROUTE", "").equals(LTCardID)) {
								isJourneyStarted = true;
								showStopJourney();
							} else {
								isJourneyStarted = false;
								showStartJourney();
							}
						} else {
							isJourneyStarted = false;
							showStartJourney();
						}
						// A driver's service starts with trackAndSendData false. Only a successful
						// start request enqueues it again with true, while non-driver launches
						// send data at once.
						startLTShareService(null, null, false);
					}
					else{
						startLTShareService(null, null, true);
                    }
				}
				else{
					startLTShareService(null, null, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			startLTShareService(null, null, true);
		}

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// onMapReady is called back later, so googleMap stays null until then and the receiver
		// must check it.
		mapFragment.getMapAsync(this);

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (intent.getAction()) {
					case "me.twig.twigme.service.LocationTrackerService.REQUEST_LOCATION_UPDATED": {
						// Missing extras read as 0, and a zero timestamp leaves mCurrentLocation
						// unchanged.
						double latitude = intent.getDoubleExtra("latitude", 0);
						double longitude = intent.getDoubleExtra("longitude", 0);
						long timestamp = intent.getLongExtra("time", 0);
						float bearing = intent.getFloatExtra("bearing", 0);
						float accuracy = intent.getFloatExtra("accuracy", 0);

						if(timestamp>0) {
							mCurrentLocation.setLatitude(latitude);
							mCurrentLocation.setLongitude(longitude);
							mCurrentLocation.setTime(timestamp);
							mCurrentLocation.setBearing(bearing);
							mCurrentLocation.setAccuracy(accuracy);
						}

						if (!locationPoints.containsKey(timestamp))
							locationPoints.put(timestamp, new LocationPoint(timestamp, latitude, longitude, bearing));

						// The first update after the map is ready creates the marker. Later ones
						// animate it, but only when the stored accuracy is non-zero.
						if (googleMap == null) {
							// The map is not ready yet; a later update adds the marker.
						} else if (marker == null) {
							addMarker();
						} else {
							if(mCurrentLocation.getAccuracy()!=0.0){
								LatLng pos = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
								animateMarker(mCurrentLocation, marker);
								// Each accepted update also moves the camera to the new point at
								// zoom 17, so the view follows the marker.
								googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 17));
							}
						}
					}
					break;
					// Sent when tracking stops. It resets the button to Start and clears the
					// stored journey flag.
					case "lt_track_service_stop": {
						isJourneyStarted = false;
						showStartJourney();
					}
					break;
				}
			}
		};

		transparentProgressDialog = new TransparentProgressDialog(LTShareLocationActivity.this, R.drawable.progress_dialog);
		transparentProgressDialog.setCancelable(false);
	}

	/**
	 * Shows or hides the modal progress dialog. The dialog is built at the end of onCreate and
	 * cannot be cancelled by the user.
	 */
	public synchronized void showScanProgressDialog(boolean show) {
		if (show) {
			transparentProgressDialog.show();
		} else {
			transparentProgressDialog.dismiss();
		}
	}

	/**
	 * Null geoFenceData or LTCardID simply leave that extra out. In driver mode the stop and start
	 * fields are always attached, even when they are null.
	 */
	private void startLTShareService(String geoFenceData, String LTCardID, boolean trackAndSendData) {
		Intent service = new Intent(LTShareLocationActivity.this, LTShareLocationService.class);
		if (geoFenceData != null) {
			service.putExtra("geoFenceData", geoFenceData);
		}
		if (LTCardID != null) {
			service.putExtra("LTCardID", LTCardID);
		}
        service.putExtra("trackAndSendData", trackAndSendData);
		service.putExtra("isDriver", isDriver);
		if(isDriver){
			service.putExtra("stopUrl", stopUrl);
			service.putExtra("stopMethod", stopMethod);
			service.putExtra("startJsonData", startJsonData);
		}
		service.addCategory(LOCATIONSERVICETAG);
		LTShareLocationService.enqueueWork(LTShareLocationActivity.this, service);
	}

	/**
	 * Builds an intent for the same service class with the same category, so the running service
	 * is the one stopped.
	 */
	private void stopLTShareService() {
		Intent service = new Intent(LTShareLocationActivity.this, LTShareLocationService.class);
		service.addCategory(LOCATIONSERVICETAG);
		stopService(service);
	}

	/**
	 * isJourneyStarted picks the request. The stop branch posts stopJsonData plus currLat and
	 * currLng, while the start branch posts startJsonData plus the same two fields.
	 */
	private void processShareLocationButtonClick() {
		if (isJourneyStarted) {
			showScanProgressDialog(true);
			JSONObject jsonObject = null;
			try {
				// The text "null" is treated like absent stop data. For example, stopJsonData
				// {"id":5} is sent as {"id":5,"currLat":…,"currLng":…}.
				if (stopJsonData != null && !stopJsonData.equalsIgnoreCase("null")) {
					jsonObject = new JSONObject(stopJsonData);
					jsonObject.put("currLat", mCurrentLocation.getLatitude());
					jsonObject.put("currLng", mCurrentLocation.getLongitude());
				} else {
					jsonObject = new JSONObject();
					jsonObject.put("currLat", mCurrentLocation.getLatitude());
					jsonObject.put("currLng", mCurrentLocation.getLongitude());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A stop payload that does not parse is sent like no stop data: the current
				// coordinates alone.
				try {
					jsonObject = new JSONObject();
					jsonObject.put("currLat", mCurrentLocation.getLatitude());
					jsonObject.put("currLng", mCurrentLocation.getLongitude());
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}

			// On success the UI returns to Start and the service is stopped. On failure the
			// journey stays started and only a toast is shown.
			TwigmeAPI.fetch(LTShareLocationActivity.this, stopUrl, stopMethod, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
				@Override
				public void success(TwigmeAPI.CallResult callResult) {
					showScanProgressDialog(false);
					isJourneyStarted = false;
					showStartJourney();
					stopLTShareService();
				}

				@Override
				public void failure(TwigmeAPI.CallResult callResult) {
					showScanProgressDialog(false);
					Utils.showToast(LTShareLocationActivity.this, "" + callResult.getFailureMessage());
				}
			});
		} else {
			showScanProgressDialog(true);
			JSONObject jsonObject = null;
			try {
				if (startJsonData != null) {
					jsonObject = new JSONObject(startJsonData);
					jsonObject.put("currLat", mCurrentLocation.getLatitude());
					jsonObject.put("currLng", mCurrentLocation.getLongitude());
				} else {
					jsonObject = new JSONObject();
					jsonObject.put("currLat", mCurrentLocation.getLatitude());
					jsonObject.put("currLng", mCurrentLocation.getLongitude());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// On success a "geoFences" string in the response is forwarded to the service and
			// tracking starts with sending on. A response that does not parse leaves the journey
			// state unchanged, with the dialog already dismissed.
			TwigmeAPI.fetch(LTShareLocationActivity.this, startUrl, startMethod, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
				@Override
				public void success(TwigmeAPI.CallResult callResult) {
					showScanProgressDialog(false);
					String responseText;
					try {
						responseText = callResult.getResponseText();
						JSONObject jsonObject = new JSONObject(responseText);
						if (jsonObject.has("geoFences")) {
							geoFenceData = jsonObject.getString("geoFences");
							startLTShareService(geoFenceData, LTCardID, true);
						} else {
							startLTShareService(null, LTCardID, true);
						}
						isJourneyStarted = true;
						showStopJourney();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void failure(TwigmeAPI.CallResult callResult) {
					Utils.showToast(LTShareLocationActivity.this, "" + callResult.getFailureMessage());
					showScanProgressDialog(false);
				}
			});
		}
	}

	/**
	 * Persists the started state together with this LTCardID, so reopening the same card restores
	 * Stop.
	 */
	private void showStopJourney() {
		btnShareLocation.setText(getString(R.string.stop_journey));
		btnShareLocation.setBackground(ContextCompat.getDrawable(LTShareLocationActivity.this, R.drawable.button_primary_red));
		setJourneyStatusInMemory(true, LTCardID);
	}

	/**
	 * Persists not-started with an empty route, so no card matches on the next launch.
	 */
	private void showStartJourney() {
		btnShareLocation.setText(getString(R.string.start_journey));
		btnShareLocation.setBackground(ContextCompat.getDrawable(LTShareLocationActivity.this, R.drawable.button_primary));
		setJourneyStatusInMemory(false, "");
	}

	/**
	 * commit writes synchronously, so the stored flag is updated before onCreate of a later launch
	 * reads it.
	 */
	private void setJourneyStatusInMemory(boolean isStarted, String LTCardID) {
		SharedPreferences prefs = getSharedPreferences("SHARE_PREF_LOCATION_IS_JOURNEY_STARTED", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("IS_JOURNEY_STARTED", isStarted);
		editor.putString("JOURNEY_STARTED_FOR_ROUTE", LTCardID);
		editor.commit();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;

		// The myLocation layer requires a granted location permission.
		if (ContextCompat.checkSelfPermission(LTShareLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(LTShareLocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			this.googleMap.setMyLocationEnabled(true);
		}

		UiSettings uiSettings = this.googleMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(true);
	}

	/**
	 * First press shows a toast and arms the flag. A second press within 2000 ms runs the normal
	 * back handling with a slide transition.
	 */
	@Override
	public void onBackPressed(){

		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, this.getResources().getString(R.string.pressBackAgainToExit), Toast.LENGTH_SHORT).show();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce=false;
			}
		}, 2000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_lt_share_location, menu);
		return true;
	}

	/**
	 * The share item works only when the launch intent has share_location true. It GETs a share
	 * URL and opens a plain-text send chooser with it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case (R.id.menu_share_url):
				if (getIntent().getBooleanExtra("share_location", false)) {
					showScanProgressDialog(true);

					TwigmeAPI.fetch(LTShareLocationActivity.this, Constants.LOCATION_GET_SHARE_URL, "GET", null, true, new TwigmeAPI.IAPICallback() {
						@Override
						public void success(TwigmeAPI.CallResult callResult) {
							showScanProgressDialog(false);
							String responseText;
							try {
								responseText = callResult.getResponseText();
								JSONObject jsonObject = new JSONObject(responseText);
								// The response must contain "error" false and "share_url". A
								// missing key throws JSONException, which is caught, and nothing
								// is shown.
								boolean isError = jsonObject.getBoolean("error");
								if (!isError) {
									shareUrl = jsonObject.getString("share_url");
									if (shareUrl != null) {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_SEND);
										intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
										intent.setType("text/plain");
										startActivity(intent);
									}
								} else {
									Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.unableToShareUrl));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void failure(TwigmeAPI.CallResult callResult) {
							showScanProgressDialog(false);
							Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.unableToShareUrl));
						}
					});
				}
				break;
            case (android.R.id.home):
                this.onBackPressed();
                break;
            default:
                break;
		}

		// Every item, handled or not, still falls through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// One receiver is registered for two actions. The single unregister in onStop removes
		// both.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("me.twig.twigme.service.LocationTrackerService.REQUEST_LOCATION_UPDATED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("lt_track_service_stop"));
	}

	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Method to verify google play services on the device
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Copies the points into a TreeMap so the polyline joins them in ascending timestamp order. It
	 * draws a 5-pixel blue geodesic line.
	 */
	private void addLines() {
		Map<Long, LocationPoint> map = new TreeMap<>(locationPoints);
		PolylineOptions rectOptions = new PolylineOptions().width(5).color(Color.BLUE).geodesic(true);
		for (Iterator<Map.Entry<Long, LocationPoint>> it = map.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Long, LocationPoint> entry = it.next();
			LocationPoint point = entry.getValue();
			rectOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
			it.remove();
		}
		googleMap.addPolyline(rectOptions);
	}

	/**
	 * The flat marker is anchored at its centre and rotated to the current bearing, so it turns in
	 * place like a heading arrow.
	 */
	private void addMarker() {
		LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
		MarkerOptions options = new MarkerOptions().position(latLng).snippet(mLastUpdateTime)
				.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_nav)).anchor(0.5f, 0.5f).flat(true).rotation(mCurrentLocation.getBearing());
		marker = googleMap.addMarker(options);
		// getTime() is multiplied by 1000, so the broadcast time is read as seconds since the
		// epoch before formatting.
		mLastUpdateTime = DateFormat.getTimeInstance().format(new Date(mCurrentLocation.getTime() * 1000L));
		marker.setTitle(mLastUpdateTime);

		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Moves the marker from where it is now to destination over 2000 ms at constant speed. It
	 * turns the marker by the shorter way toward destination's bearing.
	 */
	public static void animateMarker(final Location destination, final Marker marker) {
		if (marker != null) {
			final LatLng startPosition = marker.getPosition();
			final LatLng endPosition = new LatLng(destination.getLatitude(), destination.getLongitude());
			final float startRotation = marker.getRotation();
			final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
			// Each frame reads the fraction from 0 to 1 and feeds it to both the position and the
			// rotation, so both finish together.
			ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
			valueAnimator.setDuration(2000);
			valueAnimator.setInterpolator(new LinearInterpolator());

			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					try {
						float v = animation.getAnimatedFraction();
						LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
						marker.setPosition(newPosition);
						marker.setRotation(computeRotation(v, startRotation, destination.getBearing()));
					} catch (Exception ex) {
					}
				}
			});

			valueAnimator.start();
		}
	}

	/**
	 * Returns the angle at fraction between start and end, turning whichever way is shorter, in
	 * the range 0 to 360. With both inputs in 0 to 360, adding 360 before % keeps the value
	 * non-negative.
	 */
	private static float computeRotation(float fraction, float start, float end) {
		float normalizeEnd = end - start; // rotate start to 0
		float normalizedEndAbs = (normalizeEnd + 360) % 360;
		float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
		float rotation;
		// Example: start 350 and end 10 give 20 clockwise, so fraction 0.5 gives 360, which
		// becomes 0. Start 10 and end 350 give -20, so fraction 1 gives -10, which becomes 350.
		if (direction > 0) {
			rotation = normalizedEndAbs;
		} else {
			rotation = normalizedEndAbs - 360;
		}

		float result = fraction * rotation + start;
		return (result + 360) % 360;
	}

	/**
	 * Holds one broadcast fix for polyline drawing. getBearing widens the stored float to double.
	 */
	private class LocationPoint {
		long timestamp;
		double latitude;
		double longitude;
		float bearing;

		public LocationPoint(long timestamp, double latitude, double longitude, float bearing){
			this.timestamp = timestamp;
			this.latitude = latitude;
			this.longitude = longitude;
			this.bearing = bearing;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public double getBearing() {
			return bearing;
		}

		public void setBearing(float bearing) {
			this.bearing = bearing;
		}
	}
}
