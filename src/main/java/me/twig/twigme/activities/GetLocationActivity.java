package me.twig.twigme.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;

/**
 * Map screen for choosing a location: tapping the map drops a marker, and tapping that marker's
 * info window returns its coordinates together with the "url" and "method" passed in.
 */
public class GetLocationActivity extends FragmentActivity implements GoogleMap.OnMapClickListener,
        OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener{
    private GoogleMap myMap;
    final int RQS_GooglePlayServices = 1;
    String url, method;
    Double lat, lng;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_location);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_get_location);
        mapFragment.getMapAsync(this);

        Intent i = getIntent();
        url = i.getStringExtra("url");
        method = i.getStringExtra("method");
        // If no coordinates are passed, the map centres on 10, 10.
        lat = getIntent().getDoubleExtra("lat", 10);
        lng = getIntent().getDoubleExtra("lng", 10);


    }

    @Override
    protected void onResume() {

        super.onResume();
        // A missing or outdated Play Services install is checked on every resume, so the error
        // dialog shows again after returning from settings.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil
                    .getErrorDialog(resultCode, this, RQS_GooglePlayServices);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map reference is stored before the permission check because
        // processMapIfHasPermission may run later from onActivityResult and uses it.
        this.myMap = googleMap;

        //if user has permission to get location of device then proceed,
        // else ask them to allow permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            processMapIfHasPermission();


        } else {
            Intent intent = new Intent(getApplicationContext(), PermissionManagerActivity.class);
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            intent.putExtra("permissionNames", permissions);
            String message = getResources().
                    getString(R.string.locationAccessForBusinessesServicesEvents);
            intent.putExtra("message", message);
            // 203 must match the request code checked in onActivityResult; without a grant the map
            // stays unconfigured and no click listeners are set.
            startActivityForResult(intent, Constants.PERMISSION_REQUEST_LOCATION);
        }


    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        LatLng newLatLng = marker.getPosition();

        // "url" and "method" are passed through untouched so the caller gets them back with the
        // new coordinates.
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.putExtra("method", method);
        intent.putExtra("lat", newLatLng.latitude);
        intent.putExtra("lng", newLatLng.longitude);
        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    public void onMapClick(LatLng latLng){
        // Each tap adds a new marker; earlier markers stay on the map, and any one of them can be
        // picked.
        myMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));


        // Creating a marker
        MarkerOptions markerOptions = new MarkerOptions();

        // Setting the position for the marker
        markerOptions.position(latLng).draggable(true);

        // Setting the title for the marker.
        // This will be displayed on taping the marker
        markerOptions.title(getResources().getString(R.string.setAsNewLocation)).snippet("???");

        // Placing a marker on the touched position
        Marker marker = myMap.addMarker(markerOptions);
        marker.showInfoWindow();
    }


    /**
     * When location permission check result comes back
     *
     * @param requestCode original request code
     * @param resultCode  result of request
     * @param data        data attached
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply whose "result" extra is true configures the map.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.PERMISSION_REQUEST_LOCATION) {
                //if permission is granted
                Boolean cameraPermissionOk = data.getBooleanExtra("result", false);
                if (cameraPermissionOk) {
                    processMapIfHasPermission();

                }
            }
        }

    }

    /**
     * If the view has permission to access device's location then do the following:
     * 1. Center map and zoom it accordingly on the given location.
     * 2. Set click listeners on map and info windows
     */

    private void processMapIfHasPermission() {

        // setMyLocationEnabled throws SecurityException without the location permission; it is
        // caught here, so the rest of the map setup is skipped quietly.
        try {
            //set the current user location on map and allows user to point to their current location
            myMap.setMyLocationEnabled(true);

            // Location passed in via latitude and longitude
            LatLng latLng = new LatLng(lat, lng);

            // Camera updates to center on the location and zoom in
            CameraUpdate center=
                    CameraUpdateFactory.newLatLng(latLng);
            // The camera jumps to the location at once, and only the zoom to level 12 is animated.
            CameraUpdate zoom= CameraUpdateFactory.zoomTo(12);

            myMap.moveCamera(center);
            myMap.animateCamera(zoom);

            myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // Listeners are set only here, so map taps do nothing until permission is granted.
            myMap.setOnMapClickListener(this);
            myMap.setOnInfoWindowClickListener(this);

            //show current location with a marker
            myMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng))
                    .draggable(true)
                    .title(getResources().getString(R.string.myLocation)))
                    .showInfoWindow();

        }catch (SecurityException se){
            se.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
