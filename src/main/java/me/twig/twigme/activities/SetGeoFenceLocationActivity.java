/*
 * Lets the user place, resize and remove circular geofences on a Google map, then posts them to a
 * server endpoint taken from the launching intent. Radius bounds, the fence limit and any fences
 * already saved arrive as JSON in the fenceData extra. Existing fences are drawn once the map is
 * ready and fine-location permission is held. Each fence is a marker, whose tag holds its radius
 * as a Double, paired with a circle at the same index in markerArr and circleArr; every add, edit
 * and remove must keep the two lists aligned. Permission prompts and the location settings screen
 * come back through onActivityResult under request codes 203, 207 and 922, and a location fix only
 * recenters the camera.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own map-ready, map click, marker click and info-window click callback. getMapAsync
 * drives onMapReady, and the other three are registered on the map in processMapIfHasPermission.
 */
public class SetGeoFenceLocationActivity extends BaseActivity implements GoogleMap.OnMapClickListener, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Request code passed to the Play services error dialog built in onResume.
     */
    final int RQS_GooglePlayServices = 1;
    Toolbar toolbar;
    private GoogleMap myMap;
    /**
     * url and method name the endpoint that save() calls. data is an optional JSON object string
     * that becomes the request body once fenceData is added to it. fenceData carries the radius
     * bounds, the fence limit and the existing fences.
     */
    String url, method, data, fenceData;
    /**
     * radius is both the upper bound accepted in the radius dialogs and the value prefilled for a
     * new fence, and minRadius is the lower bound. numberOfAllowedFence caps the size of
     * markerArr. All three can be overridden in onCreate from the fenceData extra.
     */
    private int radius = 1000, minRadius = 100, numberOfAllowedFence = 2;
    private TransparentProgressDialog transparentProgressDialog;
    /**
     * Parallel lists: the circle at index i draws the fence whose marker is at index i, so both
     * must be appended and removed together.
     */
    private ArrayList<Marker> markerArr = new ArrayList<>();
    private ArrayList<Circle> circleArr = new ArrayList<>();
    /**
     * Set whenever a fence is added, resized or removed. Together with a non-empty markerArr, it
     * decides whether back asks about unsaved changes and whether save() sends anything.
     */
    private boolean isChangedSomething = false;

    private Button btnSetCurrentLocation;
    /**
     * Created lazily in initLocationTrack and used to register and unregister the listeners;
     * mlocManager is only used to check whether providers are enabled.
     */
    private LocationManager mLocationManager = null;
    /**
     * Minimum time between updates in milliseconds; with a minimum distance of 0, any movement
     * qualifies.
     */
    private static final int LOCATION_INTERVAL = 2000;
    private static final float LOCATION_DISTANCE = 0f;
    /**
     * Index 0 is registered for GPS and index 1 for the network provider in initLocationTrack;
     * whichever reports first removes both.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new SetGeoFenceLocationActivity.LocationListener("gps"),
            new SetGeoFenceLocationActivity.LocationListener("network")
    };
    Location mCurrentLocation;
    /**
     * JSON array text of saved fences, each with lat, lng and radius, read by
     * generateExistingFences.
     */
    String existingFences;
    LocationManager mlocManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_geo_fence_location);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_set_geo_fence);
        // The map arrives later through onMapReady, so nothing that touches myMap may run in
        // onCreate.
        mapFragment.getMapAsync(this);

        if (!checkPlayServices()) {
            finish();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView tvAppName = (TextView) toolbar.findViewById(R.id.toolbar_title);
            TextView tvActivityName = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);

            tvAppName.setText(R.string.app_name);
            tvActivityName.setText(R.string.set_geo_fence);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        method = intent.getStringExtra("method");
        data = intent.getStringExtra("data");
        fenceData = intent.getStringExtra("fenceData");
        // Keys are read in order inside one try, so a malformed value stops the remaining keys
        // from being read and they keep their defaults. For example, a non-numeric geoFenceRadius
        // leaves minRadius at 100 and the limit at 2, even if those keys are present.
        if (fenceData != null) {
            try {
                JSONObject fencObj = new JSONObject(fenceData);
                if (fencObj.has("geoFenceRadius"))
                    radius = fencObj.getInt("geoFenceRadius");
                if (fencObj.has("geoFenceMinRadius"))
                    minRadius = fencObj.getInt("geoFenceMinRadius");
                if (fencObj.has("numberOfAllowedFence"))
                    numberOfAllowedFence = fencObj.getInt("numberOfAllowedFence");
                if (fencObj.has("existingFences"))
                    existingFences = fencObj.getString("existingFences");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        // Not cancelable, so the user can't dismiss it while the save request is in flight.
        transparentProgressDialog.setCancelable(false);

        mCurrentLocation = new Location("");

        // Default coordinates
        mCurrentLocation.setLatitude(23.396329);
        mCurrentLocation.setLongitude(79.231797);

        mlocManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        btnSetCurrentLocation = (Button) findViewById(R.id.btnSetCurrentLocation);
        // The button first routes through PermissionManagerActivity under request 207; tracking
        // starts only from onActivityResult once permission is reported granted.
        btnSetCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canTrackLocation();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns true only when Play services reports SUCCESS. For errors the user can resolve, an
     * error dialog is shown first; the caller finishes the activity on false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, Constants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Listeners are only registered after initLocationTrack has set mLocationManager, so a
        // null manager means there is nothing to remove.
        if (mLocationManager != null) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                for (int i = 0; i < mLocationListeners.length; i++) {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                }
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

        // Showing status
        if (errorCode != ConnectionResult.SUCCESS) {

            // Get the error dialog from Google Play services
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                    this, RQS_GooglePlayServices);
            if (errorDialog != null)
                errorDialog.show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map for every later call. Without fine-location permission,
        // PermissionManagerActivity is started instead, and map setup resumes from
        // onActivityResult with request code 203.
        myMap = googleMap;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            processMapIfHasPermission();
        } else {
            Intent intent = new Intent(getApplicationContext(), PermissionManagerActivity.class);
            intent.putExtra("permissionNames", new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            intent.putExtra("message", getApplicationContext().getResources().getString(R.string.locationAccessForBusinessesServicesEvents));
            startActivityForResult(intent, Constants.PERMISSION_REQUEST_LOCATION);
        }
    }

    /**
     * setMyLocationEnabled throws SecurityException when location permission is missing, which is
     * why this runs only after the check or a reported grant. The click listeners and the preset
     * fences are set up here too, so none of them exist before permission is held.
     */
    private void processMapIfHasPermission() {
        try {
            myMap.setMyLocationEnabled(true);
            myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            myMap.setOnMapClickListener(this);
            myMap.setOnInfoWindowClickListener(this);
            myMap.setOnMarkerClickListener(this);
            myMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                    int i = markerArr.indexOf(marker);
                    if (i >= 0 && i < circleArr.size())
                        circleArr.get(i).setCenter(marker.getPosition());
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    int i = markerArr.indexOf(marker);
                    if (i >= 0 && i < circleArr.size()) {
                        circleArr.get(i).setCenter(marker.getPosition());
                        isChangedSomething = true;
                    }
                }
            });
            // Bad JSON in existingFences lands in the generic catch below and leaves the map
            // without preset fences, with the listeners already set.
            if (existingFences != null)
                generateExistingFences(new JSONArray(existingFences));
        } catch (SecurityException securityexception) {
            securityexception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Each entry is parsed in its own try, so one malformed entry, such as one without radius, is
     * skipped while the rest are still drawn. Preset fences count toward numberOfAllowedFence and
     * make markerArr non-empty, but isChangedSomething stays false for them.
     */
    private void generateExistingFences(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    double latitude = jsonArray.getJSONObject(i).getDouble("lat");
                    double longitude = jsonArray.getJSONObject(i).getDouble("lng");
                    double radius = jsonArray.getJSONObject(i).getDouble("radius");
                    addMarker(new LatLng(latitude, longitude), false, radius);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        handleInfoWindowClick(marker);
    }

    /**
     * Opens the edit/remove dialog for a tapped fence, reusing the radius layout with its remove
     * section made visible. The current radius comes from the marker tag, and the list index is
     * found by comparing exact positions.
     */
    private void handleInfoWindowClick(final Marker marker) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.custom_dialog_geo_fence_radius, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.editRemoveGeoFenceTitle));
        alertDialogBuilder.setView(promptView);

        TextView txtFenceRadiusMessage = (TextView) promptView.findViewById(R.id.txtFenceRadiusMessage);
        txtFenceRadiusMessage.setText(getResources().getString(R.string.setGeoFenceRadiusMessage, minRadius, radius));

        final EditText edtEnterRadius = (EditText) promptView.findViewById(R.id.edtEnterRadius);
        DecimalFormat df = new DecimalFormat("###.#");
        // The tag holds a Double, unboxed by the cast. The pattern drops a zero fraction and keeps
        // at most one decimal, so 250.0 shows as 250 and 150.75 as 150.8.
        edtEnterRadius.setText(df.format((double)marker.getTag()));

        LinearLayout layRemoveFence=(LinearLayout) promptView.findViewById(R.id.layRemoveFence);
        layRemoveFence.setVisibility(View.VISIBLE);

        edtEnterRadius.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                edtEnterRadius.setError(null);
            }
        });

        // Button handlers are replaced after show() so the dialog stays open on invalid input
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.changeGeoFence), new DialogInterface.OnClickListener() {
                    // Passing a listener makes the builder create the button; the real handler is
                    // attached to bPos below.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNeutralButton(getResources().getString(R.string.removeGeoFence), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create an alert dialog
        final AlertDialog alertD = alertDialogBuilder.create();

        // getButton returns the buttons only once the dialog is shown, so the overrides below must
        // follow show().
        alertD.show();
        Button bPos = alertD.getButton(DialogInterface.BUTTON_POSITIVE);
        bPos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty input is rejected before parsing; any other value must lie in
                // minRadius..radius inclusive. With the defaults 100 and 1000, an entry of 99 is
                // refused and 1000 is accepted.
                if (edtEnterRadius.getText().toString().trim().length() == 0)
                    edtEnterRadius.setError(getResources().getString(R.string.setGeoFenceRadiusErrorMessage, minRadius, radius));
                else {
                    double enteredRadius = Double.valueOf(edtEnterRadius.getText().toString());
                    if (enteredRadius < minRadius || enteredRadius > radius)
                        edtEnterRadius.setError(getResources().getString(R.string.setGeoFenceRadiusErrorMessage, minRadius, radius));
                    else {
                        LatLng position = marker.getPosition();
                        // Finds the fence by exact coordinate match; the first marker at that
                        // position wins, and its circle is the one at the same index.
                        for (int i = 0; i < markerArr.size(); i++) {
                            if (position.latitude == markerArr.get(i).getPosition().latitude && position.longitude == markerArr.get(i).getPosition().longitude) {
                                Marker markerInArr = markerArr.get(i);
                                // Both the tag and the circle radius are updated, so the radius
                                // that is saved and the radius that is drawn stay in step.
                                markerInArr.setTag(Double.valueOf(edtEnterRadius.getText().toString()));
                                markerArr.set(i, markerInArr);

                                Circle circleInArr = circleArr.get(i);
                                circleInArr.setRadius(Double.valueOf(edtEnterRadius.getText().toString()));
                                circleArr.set(i, circleInArr);
                                isChangedSomething = true;
                                break;
                            }
                        }
                        // Dismissed on every in-range entry, even if no marker matched.
                        alertD.dismiss();
                    }
                }
            }
        });

        Button bNeut = alertD.getButton(DialogInterface.BUTTON_NEUTRAL);
        bNeut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removal takes the marker out of markerArr by object and the circle out of
                // circleArr by the matched index i, keeping the lists aligned. marker.remove() and
                // the circle's remove() take the shapes off the map.
                LatLng position = marker.getPosition();
                for (int i = 0; i < markerArr.size(); i++) {
                    if (position.latitude == markerArr.get(i).getPosition().latitude && position.longitude == markerArr.get(i).getPosition().longitude) {
                        markerArr.remove(marker);
                        marker.remove();
                        circleArr.get(i).remove();
                        circleArr.remove(i);
                        isChangedSomething = true;
                        break;
                    }
                }
                alertD.dismiss();
            }
        });
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        CameraUpdate center =
                CameraUpdateFactory.newLatLng(new LatLng(marker.getPosition().latitude,
                        marker.getPosition().longitude));
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(14);

        // moveCamera recenters at once, then the zoom is animated from the new center.
        myMap.moveCamera(center);
        myMap.animateCamera(zoom);

        marker.showInfoWindow();
        return true;
    }

    @Override
    public void onMapClick(final LatLng point) {
        // Preset and newly placed fences all count. With the default limit of 2, a third tap only
        // shows the two toasts and opens no dialog.
        if (markerArr.size() >= numberOfAllowedFence) {
            Utils.showToast(SetGeoFenceLocationActivity.this, getApplicationContext().getResources().getString(R.string.maxAllowedFence));
            Utils.showToast(SetGeoFenceLocationActivity.this, getApplicationContext().getResources().getString(R.string.deleteExistingFence));
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.custom_dialog_geo_fence_radius, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.setGeoFenceRadiusTitle));
        alertDialogBuilder.setView(promptView);

        TextView txtFenceRadiusMessage = (TextView) promptView.findViewById(R.id.txtFenceRadiusMessage);
        txtFenceRadiusMessage.setText(getResources().getString(R.string.setGeoFenceRadiusMessage, minRadius, radius));

        final EditText edtEnterRadius = (EditText) promptView.findViewById(R.id.edtEnterRadius);
        // A new fence is prefilled with the maximum radius, 1000 with the defaults.
        edtEnterRadius.setText(String.valueOf(radius));

        edtEnterRadius.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                edtEnterRadius.setError(null);
            }
        });

        // Button handler is replaced after show() so the dialog stays open on invalid input
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create an alert dialog
        final AlertDialog alertD = alertDialogBuilder.create();

        alertD.show();
        Button b = alertD.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same bounds check as the edit dialog: an empty value, or one below minRadius or
                // above radius, keeps the dialog open with an error.
                if (edtEnterRadius.getText().toString().trim().length() == 0)
                    edtEnterRadius.setError(getResources().getString(R.string.setGeoFenceRadiusErrorMessage, minRadius, radius));
                else {
                    double enteredRadius = Double.valueOf(edtEnterRadius.getText().toString());
                    if (enteredRadius < minRadius || enteredRadius > radius)
                        edtEnterRadius.setError(getResources().getString(R.string.setGeoFenceRadiusErrorMessage, minRadius, radius));
                    else {
                        getRadiusAndSetMarker(point, Double.valueOf(edtEnterRadius.getText().toString()));
                        alertD.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Receives a radius already validated by onMapClick. It centers the camera on the tapped
     * point, adds the fence with its info window open, and marks the state as changed.
     */
    private void getRadiusAndSetMarker(LatLng position, double fenceRadius) {
        CameraUpdate center =
                CameraUpdateFactory.newLatLng(position);
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(14);

        myMap.moveCamera(center);
        myMap.animateCamera(zoom);

        addMarker(position, true, fenceRadius);
        isChangedSomething = true;
    }

    /**
     * Every fence, preset or user-placed, goes through here, so the marker append and the circle
     * append happen in one place and the lists stay index-aligned. The radius is stored on the
     * marker tag because createFenceData and the edit dialog read it from there.
     */
    private void addMarker(LatLng position, boolean showInfo, double fenceRadius) {
        Marker marker = myMap.addMarker(new MarkerOptions()
                .position(position)
                .draggable(true)
                .title(getApplicationContext().getResources().getString(R.string.fenceLocation))
                .snippet(getApplicationContext().getResources().getString(R.string.clickToEditRemoveSelectedFence)));
        if (showInfo)
            marker.showInfoWindow();
        marker.setTag(fenceRadius);
        markerArr.add(marker);
        drawCircle(position, fenceRadius);
    }

    /**
     * Appends the circle to circleArr right after addMarker appended the marker, so both land at
     * the same index. The stroke is opaque black and the fill a translucent red, both given as
     * ARGB ints.
     */
    private void drawCircle(LatLng latLngPostion, double fenceRadius) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLngPostion);
        circleOptions.radius(fenceRadius);
        circleOptions.strokeColor(0xff000000);
        circleOptions.fillColor(0x30ff0000);
        circleOptions.strokeWidth(2);

        Circle circle = myMap.addCircle(circleOptions);
        circleArr.add(circle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == Constants.REQUEST_LOCATION_TRACK_SETTINGS) {
                boolean isGPSEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isGPSEnabled || isNetworkEnabled) {
                    initLocationTrack();
                }
            }
        }
        else if (resultCode == RESULT_OK) {
            if (requestCode == Constants.PERMISSION_REQUEST_LOCATION) {
                boolean trackLocationPermissionGranted = data.getBooleanExtra("result", false);
                if (trackLocationPermissionGranted)
                    processMapIfHasPermission();
            } else if (requestCode == Constants.PERMISSION_REQUEST_LOCATION_TRACK) {
                boolean isTrackLocationPermissionGranted = data.getBooleanExtra("result", false);
                if (isTrackLocationPermissionGranted)
                    initLocationTrack();
            }
        }
    }

    /**
     * Both progress methods are synchronized on the activity instance; this one only forwards.
     */
    public synchronized void showScanProgress(boolean visible) {
        showScanProgressDialog(visible);
    }

    public synchronized void showScanProgressDialog(boolean visible) {
        if (visible)
            transparentProgressDialog.show();
        else
            transparentProgressDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Any fence on the map triggers the prompt, even one loaded from existingFences and left
        // untouched; only an empty, unchanged map exits directly.
        if (markerArr.size() > 0 || isChangedSomething) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getApplicationContext().getResources().getString(R.string.alert));
            builder.setMessage(getApplicationContext().getResources().getString(R.string.unsavedChangesOnMap));

            // Neutral cancels the prompt, negative saves, and positive discards by finishing
            // without setting a result.
            builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(getApplicationContext().getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // save() finishes the activity only after the request succeeds; on failure the
                    // user stays here.
                    save();
                }
            });

            builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.setCancelable(false);
            builder.show();
        } else
            super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_set_geo_fence_location, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_save_geo_fence:
                // The toolbar up arrow goes through onBackPressed, so it gets the same
                // unsaved-changes prompt; both cases still fall through to super.
                save();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends when there is at least one fence or any change, so removing every fence still sends.
     * The body is the data extra's JSON object, or an empty object, with fenceData set to
     * createFenceData(). When that returns null, org.json's put removes the fenceData key rather
     * than storing null, so a fully cleared map sends the body without it.
     */
    private void save() {
        if (markerArr.size() <= 0 && !isChangedSomething)
            Utils.showToast(this, getApplicationContext().getResources().getString(R.string.noDataForSave));
        else {
            try {
                JSONObject jsonObject = null;
                if (data != null)
                    jsonObject = new JSONObject(data);
                else
                    jsonObject = new JSONObject();
                jsonObject.put("fenceData", createFenceData());
                // The progress dialog is shown before the call and hidden in both callbacks.
                showScanProgress(true);

                TwigmeAPI.fetch(SetGeoFenceLocationActivity.this, url, method, jsonObject.toString(), false, new TwigmeAPI.IAPICallback() {
                    @Override
                    public void success(TwigmeAPI.CallResult result) {
                        showScanProgress(false);

                        Intent intent = new Intent();
                        intent.putExtra("result", result.getResponseText());
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult result) {
                        Utils.showToast(SetGeoFenceLocationActivity.this, "" + result.getFailureMessage());
                        showScanProgress(false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one object per marker, in markerArr order, with lat, lng and the radius from its tag.
     * Returns null instead of an empty array when there are no markers or the build fails.
     */
    private JSONArray createFenceData() {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            for (Marker markerObj : markerArr) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("lat", markerObj.getPosition().latitude);
                jsonObject.put("lng", markerObj.getPosition().longitude);
                jsonObject.put("radius", (double) markerObj.getTag());
                jsonArray.put(jsonObject);
            }
            if (jsonArray.length() > 0)
                return jsonArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always goes through PermissionManagerActivity, even when permission is already held, and
     * relies on request 207 coming back to start tracking.
     */
    public void canTrackLocation() {
        Intent intent = new Intent(this, PermissionManagerActivity.class);
        intent.putExtra("permissionNames", new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        intent.putExtra("message", getApplicationContext().getResources().getString(R.string.locationAccessForTrackLocation));
        startActivityForResult(intent, Constants.PERMISSION_REQUEST_LOCATION_TRACK);
    }

    /**
     * Needs GPS or network to be enabled. Otherwise it offers the system location settings under
     * request 922, and onActivityResult rechecks the providers on return.
     */
    public void initLocationTrack() {

        boolean isGPSEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPSEnabled && !isNetworkEnabled) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.app_name))
                    .setMessage(getApplicationContext().getResources().getString(R.string.canNotAccessLocationServices))
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            paramDialogInterface.cancel();
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.REQUEST_LOCATION_TRACK_SETTINGS);
                        }
                    })
                    .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            paramDialogInterface.cancel();
                        }
                    });
            AlertDialog alert = dialog.show();
            alert.setTitle(getString(R.string.app_name));


        } else {
            Utils.showToast(this, getApplicationContext().getResources().getString(R.string.fetchingCurrentLocation));
            // Created once and reused, so onDestroy and the listeners unregister from the same
            // manager they registered with.
            if (mLocationManager == null) {
                mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            }
            try {
                // Network and GPS are requested in separate try blocks, so a missing provider or a
                // permission error on one does not stop the other from being registered.
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[1]);
            } catch (SecurityException ex) {

                Log.i("TwigMe", "LTShareLocationService fail to request location update, ignore", ex);
            } catch (IllegalArgumentException ex) {
                Log.d("TwigMe", "LTShareLocationService network provider does not exist, " + ex.getMessage());
            }

            try {

                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            } catch (SecurityException ex) {

                Log.i("TwigMe", "LTShareLocationService fail to request location update, ignore", ex);
            } catch (IllegalArgumentException ex) {
                Log.d("TwigMe", "LTShareLocationService gps provider does not exist " + ex.getMessage());
            }
        }
    }

    /**
     * One listener class serves both providers; the provider string is only logged.
     */
    private class LocationListener implements android.location.LocationListener {
        public LocationListener(String provider) {
            Log.e("TwigMe", "LTShareLocationService LocationListener " + provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            Utils.showToast(SetGeoFenceLocationActivity.this, getApplicationContext().getResources().getString(R.string.gotYourLocation));
            CameraUpdate center =
                    CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(14);

            myMap.moveCamera(center);
            myMap.animateCamera(zoom);

            // One fix is enough; stop listening
            if (mLocationManager != null) {
                if (ContextCompat.checkSelfPermission(SetGeoFenceLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(SetGeoFenceLocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    for (int i = 0; i < mLocationListeners.length; i++) {
                        mLocationManager.removeUpdates(mLocationListeners[i]);
                    }
                }
            }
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

}
