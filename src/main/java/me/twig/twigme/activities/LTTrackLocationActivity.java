/*
 * Shows a map and redraws the tracked points each time LTTrackLocationService broadcasts a new
 * answer. The map and the data can arrive in either order, so both onMapReady and the receiver
 * call plotLocations, which draws only once both are present. onCreate registers the receiver
 * before enqueuing the service work; onDestroy unregisters it and stops the service.
 */
package me.twig.twigme.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import me.twig.twigme.R;
import me.twig.twigme.logger.Log;
import me.twig.twigme.services.LTTrackLocationService;

/**
 * Plots a tracked journey (PLOT_LOCATION_LINE). The "data" extra names the track url
 * ({"track_url","track_url_method","track_url_jsondata"}); LTTrackLocationService polls it and
 * broadcasts each answer, whose "locationData" points are drawn as a line, with a marker on the
 * last one unless "isShowOnlyLine".
 */
public class LTTrackLocationActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * This action string must match the one the service broadcasts, or no data arrives.
     */
    static final String LOCATION_RECEIVED = "me.twig.twigme.service.LocationTrackerService.REQUEST_LOCATION_RECEIVED";

    GoogleMap googleMap;
    boolean isShowOnlyLine;
    /**
     * The latest raw answer is kept, so a map that becomes ready later can still draw it.
     */
    String lastLocationData;

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            lastLocationData = intent.getStringExtra("jsondata");
            plotLocations();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lt_track_location);
        isShowOnlyLine = getIntent().getBooleanExtra("isShowOnlyLine", false);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_track_location);
        mapFragment.getMapAsync(this);

        // Registered before the work is enqueued, so the first broadcast is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter(LOCATION_RECEIVED));
        try {
            // A missing or malformed "data" extra is only logged; no polling starts and the map
            // stays empty.
            JSONObject data = new JSONObject(getIntent().getStringExtra("data"));
            Intent trackIntent = new Intent(this, LTTrackLocationService.class);
            trackIntent.putExtra("track_url", data.optString("track_url"));
            // Method defaults to GET and the body to null when the keys are absent.
            trackIntent.putExtra("track_url_method", data.optString("track_url_method", "GET"));
            trackIntent.putExtra("track_url_jsondata", data.optString("track_url_jsondata", null));
            LTTrackLocationService.enqueueWork(this, trackIntent);
        } catch (Exception e) {
            Log.e("TwigMe", "LTTrackLocationActivity: no track url " + e.getMessage());
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        plotLocations();
    }

    private void plotLocations() {
        if (googleMap == null || lastLocationData == null) {
            return;
        }
        try {
            JSONArray points = new JSONObject(lastLocationData).getJSONArray("locationData");
            // The map is cleared on every answer, so the whole track is redrawn from the latest
            // points rather than appended.
            googleMap.clear();
            PolylineOptions line = new PolylineOptions().width(5).color(Color.BLUE).geodesic(true);
            LatLng last = null;
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                // Each point needs "lat" and "lon"; a point without them throws after clear(),
                // leaving the map empty until the next broadcast.
                last = new LatLng(point.getDouble("lat"), point.getDouble("lon"));
                line.add(last);
            }
            googleMap.addPolyline(line);
            // An empty array draws an empty line, with no marker and no camera move.
            if (last != null) {
                if (!isShowOnlyLine) {
                    googleMap.addMarker(new MarkerOptions().position(last));
                }
                // The camera centres on the last point and keeps its current zoom.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(last));
            }
        } catch (Exception e) {
            Log.e("TwigMe", "LTTrackLocationActivity: bad location data " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and the service stopped before the activity's own teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        stopService(new Intent(this, LTTrackLocationService.class));
        super.onDestroy();
    }
}
