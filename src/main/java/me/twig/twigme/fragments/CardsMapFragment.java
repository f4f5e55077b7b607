/*
 * Shows the cards passed in the fragment arguments as markers on a Google map centred on the
 * user's location. onResume hands the card JSON and coordinates to initMap, which stores them and
 * asks the child map fragment for its map. onMapReady then registers the listeners, moves the
 * camera and rebuilds one marker per card. Camera moves keep currentCenter and currentZoom up to
 * date. The recalculate button asks MainActivity for nearby tags around currentCenter, and an
 * info-window click posts that marker's tag id to MainActivity.refresh.
 */
package me.twig.twigme.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.util.HashMap;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseCardListSource;

import org.json.JSONException;
import org.json.JSONObject;

public class CardsMapFragment extends Fragment implements GoogleMap.OnCameraChangeListener,
        OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        View.OnClickListener, GoogleMap.OnInfoWindowClickListener {

    private View view;
    private GoogleMap map = null;


    LatLng pivot = null;
    /**
     * Starting zoom level; onCameraChange overwrites it, so a later onMapReady restores the zoom
     * the user last left.
     */
    float currentZoom = 15F;
    LatLng currentCenter;
    Button recalculate;
    /**
     * Maps each placed marker to its card's tag id so an info-window click can post the right id;
     * cleared with the map's markers at each onMapReady before they are placed again.
     */
    private HashMap<Marker, String> mPoints = new HashMap<Marker, String>();
    private String cardsJson;
    private double myLat;
    private double myLong;

    public CardsMapFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // map is only set in onMapReady, so once a map has arrived the view inflated earlier is
        // returned instead of inflating the layout again.
        if (map != null) {
            return view;
        }

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_nearby_map, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Runs on every resume, so the map is requested again and the card markers are
            // replaced each time the fragment comes back to the foreground.
            initMap(bundle.getString("cardsJson"), bundle.getDouble("myLocationLat"), bundle.getDouble("myLocationLong"));
        }

    }


    /**
     * Values are kept in fields because getMapAsync delivers the map later, in onMapReady. The
     * lookup uses the child fragment manager, so the layout inflated in onCreateView must contain
     * a SupportMapFragment with id map.
     */
    public void initMap(String jsonData, double myLat, double myLong) {
        cardsJson = jsonData;
        this.myLat = myLat;
        this.myLong = myLong;
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // With no map there is nothing to draw, so listeners, camera and markers are all skipped.
        if (this.map == null) {
            return;
        }
        this.map.setOnCameraChangeListener(this);


        this.map.setOnMarkerClickListener(this);
        this.map.setOnInfoWindowClickListener(this);
        // The button is looked up in the activity's view hierarchy, not in this fragment's own
        // view.
        recalculate = (Button) getActivity().findViewById(R.id.recalculate_btn);
        recalculate.setOnClickListener(this);
        pivot = new LatLng(myLat, myLong);
        // Jumps to the user's location first, then animates to the same zoom over 1000 ms. Because
        // currentZoom follows the camera, a returning user keeps their zoom while the centre
        // resets to their location.
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(pivot, currentZoom));
        this.map.animateCamera(CameraUpdateFactory.zoomTo(currentZoom), 1000, null);

        // Markers and the marker-to-id map are cleared together so no key refers to a marker
        // removed from the map.
        this.map.clear();
        mPoints.clear();
        Gson gson = new Gson();
        ApiResponseCardListSource response = gson.fromJson(cardsJson, ApiResponseCardListSource.class);
        if (response != null && response.data != null && response.data.elements != null) {
            for (int i = 0; i < response.data.elements.size(); i++) {
                if (response.data.elements.get(i).getLatLong() != null) {
                    String latLongStr = response.data.elements.get(i).getLatLong();
                    // Text before the first comma is the latitude and the rest is the longitude.
                    // For example, "12.97, 77.59" gives lat "12.97" and lng "77.59". A string with
                    // no comma makes substring throw.
                    String lat = latLongStr.substring(0, latLongStr.indexOf(",")).trim();
                    String lng = latLongStr.substring(latLongStr.indexOf(",") + 1).trim();
                    LatLng point = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));


                    Marker marker = this.map.addMarker(new MarkerOptions()
                            .position(point).title(response.data.elements.get(i).getTitle())
                            .snippet("Click to explore"));

                    mPoints.put(marker, response.data.elements.get(i).getTagId());

                }
            }

        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.recalculate_btn) {
            Log.e("TwigMe", "Recalculating...");
            ((MainActivity) getActivity()).fetchNearbyTags(currentCenter, true);

        }

    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        Log.e("TwigMe", "Marker clicked:" + marker.getTitle());
        // Returning false keeps the map's default behaviour, which centres on the marker and opens
        // its info window.
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Called for every camera move, including the moveCamera in onMapReady, so currentCenter
        // holds the latest target used by the recalculate button.
        currentCenter = new LatLng(position.target.latitude, position.target.longitude);
        pivot = new LatLng(position.target.latitude, position.target.longitude);
        currentZoom = position.zoom;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        JSONObject postData = new JSONObject();
        try {
            // Sends the tag id recorded for this marker when it was placed in onMapReady.
            postData.put("zviceid", mPoints.get(marker));
            postData.put("interactionID", 0);
            ((MainActivity) getActivity()).refresh(Constants.MAP_DETAILCARD_URL, "POST", postData.toString(), false, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
