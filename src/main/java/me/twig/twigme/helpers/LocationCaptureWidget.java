/*
 * Captures the device's position once and shows it as a tappable card in a form. If setEnable is
 * used, it must come before createLocationCaptureWidget. That method builds a capture button, a
 * hidden progress box and a hidden card, and the later calls such as setDefaultValue,
 * setSaveLocationButtonText and getCurrentLocation depend on those views existing.
 * getCurrentLocation shows the progress box and registers two listeners with LocationManager. The
 * first fix from either listener fills the shared FormLocationCaptureModel, swaps the button for
 * the card and unregisters both. The model is read out as JSON by getLocationTrackWidgetData, and
 * the hosting InteractionActivity is notified when the value is set or cleared.
 */
package me.twig.twigme.helpers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.twig.twigme.R;
import me.twig.twigme.activities.InteractionActivity;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.FormLocationCaptureModel;
import me.twig.twigme.util.Utils;

@SuppressWarnings("ResourceType")
public class LocationCaptureWidget  extends LinearLayout{

    /**
     * Set by every constructor; createLocationCaptureWidget builds the child views with it.
     */
    private Context context = null;

    /**
     * Read only while createLocationCaptureWidget builds the views, so setEnable must be called
     * before it to disable them; changing it afterwards does not touch views already built.
     */
    private boolean isEnable = true;

    private LinearLayout linearLayoutMain;
    /**
     * Shown while a fetch is pending; onAttachedToWindow reads its VISIBLE state as "fetch still
     * in progress" and requests updates again.
     */
    LinearLayout layPleaseWaitBox;
    private CardView locationCaptureCardView;
    public Button locationCaptureBtn;

    /**
     * Holds the captured value, and null means nothing is captured. It is filled by
     * setDefaultValue or by a location fix, cleared by the close button on the card, and
     * serialised by getLocationTrackWidgetData.
     */
    FormLocationCaptureModel formLocationCaptureModel;

    /**
     * Display density set in createLocationCaptureWidget, used to turn dp sizes into pixels; e.g.
     * 4 dp at density 2.0 gives (int) 8.0 = 8 px.
     */
    double pixelDensity;
    private LocationManager mLocationManager = null;
    private Location mCurrentLocation;
    /**
     * Minimum time between updates in milliseconds; with LOCATION_DISTANCE at 0 metres, updates
     * are not filtered by distance moved.
     */
    private static final int LOCATION_INTERVAL = 2000;
    private static final float LOCATION_DISTANCE = 0;
    private String lat;
    private String lng;

    /**
     * Index 0 listens to GPS and index 1 to the network provider; startLocationFetch relies on
     * this order, and stopLocationFetch removes every entry.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    public LocationCaptureWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public LocationCaptureWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Unlike the inflation constructors, this one also sets match-parent width layout params and
     * centre gravity.
     */
    public LocationCaptureWidget(Context context) {
        super(context);
        this.context = context;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);
    }

    public FormLocationCaptureModel getFormLocationCaptureModel() {
        return formLocationCaptureModel;
    }

    public void setFormLocationCaptureModel(FormLocationCaptureModel formLocationCaptureModel) {
        this.formLocationCaptureModel = formLocationCaptureModel;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    /**
     * Builds the children in order: button, progress box, card. It must run before any method that
     * touches locationCaptureBtn, layPleaseWaitBox, locationCaptureCardView or mLocationManager,
     * as they are null until then.
     */
    public void createLocationCaptureWidget() {

        mLocationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
        mCurrentLocation = new Location("");

        pixelDensity = context.getResources().getDisplayMetrics().density;

        linearLayoutMain = new LinearLayout(context);
        linearLayoutMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutMain.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        linearLayoutMain.setOrientation(VERTICAL);
        linearLayoutMain.setGravity(Gravity.CENTER);

        locationCaptureBtn = new Button(context);


        if(!isEnable()) {
            locationCaptureBtn.setEnabled(false);
        }

        locationCaptureBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.button_primary));
        locationCaptureBtn.setTextColor(ContextCompat.getColor(context, R.color.md_white_1000));
        locationCaptureBtn.setTypeface(Typeface.DEFAULT_BOLD);

        int topPadding = (int) (4 * pixelDensity);
        int bottomPadding = (int) (4 * pixelDensity);
        int rightPadding = (int) (4 * pixelDensity);
        int leftPadding = (int) (4 * pixelDensity);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(leftPadding, topPadding, rightPadding, bottomPadding);

        locationCaptureBtn.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        locationCaptureBtn.setLayoutParams(btnParams);

        linearLayoutMain.addView(locationCaptureBtn);

        // Added after the button so the progress box and card sit beneath it; both start as GONE.
        linearLayoutMain.addView(getPleaseWaitView());
        linearLayoutMain.addView(getLocationDetailsCardView());

        locationCaptureBtn.setAllCaps(false);

        addView(linearLayoutMain);
    }

    /**
     * Returns a hidden box with a spinner and a "fetching" label; getCurrentLocation shows it and
     * onLocationChanged hides it again.
     */
    private View getPleaseWaitView() {
        layPleaseWaitBox = new LinearLayout(context);
        LinearLayout.LayoutParams layPleaseWaitBoxParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layPleaseWaitBox.setLayoutParams(layPleaseWaitBoxParams);
        layPleaseWaitBox.setOrientation(LinearLayout.VERTICAL);
        layPleaseWaitBox.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(getContext());
        layPleaseWaitBox.addView(progressBar);

        TextView txtFetchingCurrentLocation = new TextView(getContext());
        txtFetchingCurrentLocation.setText(getContext().getString(R.string.fetching_current_location));
        txtFetchingCurrentLocation.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams txtFetchingCurrentLocationParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        txtFetchingCurrentLocationParams.setMargins(0, 0, 0, (int) (4 * pixelDensity));
        txtFetchingCurrentLocation.setLayoutParams(txtFetchingCurrentLocationParams);
        layPleaseWaitBox.addView(txtFetchingCurrentLocation);

        layPleaseWaitBox.setVisibility(GONE);

        return layPleaseWaitBox;
    }

    /**
     * Builds the hidden result card: a pin icon and label that open the map when tapped, and a
     * close button that discards the captured value.
     */
    private View getLocationDetailsCardView() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        locationCaptureCardView = new CardView(context);
        locationCaptureCardView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams cardViewLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int cardViewTopPadding = (int) (4 * pixelDensity);
        int cardViewBottomPadding = (int) (4 * pixelDensity);

        int cardViewRightPadding = (int) (4 * pixelDensity);
        int cardViewLeftPadding = (int) (4 * pixelDensity);

        cardViewLP.setMargins(cardViewLeftPadding, cardViewTopPadding, cardViewRightPadding, cardViewBottomPadding);
        locationCaptureCardView.setLayoutParams(cardViewLP);

        LinearLayout mainLayContent = new LinearLayout(context);

        if(!isEnable()) {
            mainLayContent.setEnabled(false);
        }

        layoutParams.setMargins(0, 0, 0, 0);
        mainLayContent.setLayoutParams(layoutParams);
        mainLayContent.setOrientation(LinearLayout.VERTICAL);

        mainLayContent.setGravity(Gravity.CENTER);
        LinearLayout laySalutation = new LinearLayout(context);
        laySalutation.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        laySalutation.setGravity(Gravity.CENTER);
        laySalutation.setOrientation(LinearLayout.VERTICAL);

        mainLayContent.addView(laySalutation);

        // mapCardClickListener is set by a field initializer, which runs during construction, so
        // it is already non-null when this runs.
        laySalutation.setOnClickListener(mapCardClickListener);

        // setup salutation image
        ImageView imgSaluation = new ImageView(context);

        if(!isEnable()) {
            imgSaluation.setEnabled(false);
        }

        LinearLayout.LayoutParams imgSalutationLP = new LinearLayout.LayoutParams((int) (40 * pixelDensity), (int) (40 * pixelDensity));
        imgSalutationLP.setMargins(0, 0, 0, 0);
        imgSaluation.setLayoutParams(imgSalutationLP);
        imgSaluation.setOnClickListener(mapCardClickListener);
        laySalutation.addView(imgSaluation);
        Picasso.with(context).load(R.mipmap.ic_action_pin_drop).into(imgSaluation);

        // setup salutation text
        TextView txtSalutation = new TextView(context);

        if(!isEnable()) {
            txtSalutation.setEnabled(false);
        }


        txtSalutation.setGravity(Gravity.CENTER);
        txtSalutation.setTypeface(Typeface.DEFAULT_BOLD);
        laySalutation.addView(txtSalutation);

        Button btnCancelCurrentCurrentLocationCard = new Button(context);

        if(!isEnable()) {
            btnCancelCurrentCurrentLocationCard.setEnabled(false);
        }



        // Zeroing both the TextView minimums and the View minimums lets the button shrink to the
        // size of its close-icon background.
        btnCancelCurrentCurrentLocationCard.setMinHeight(0);
        btnCancelCurrentCurrentLocationCard.setMinWidth(0);
        btnCancelCurrentCurrentLocationCard.setMinimumHeight(0);
        btnCancelCurrentCurrentLocationCard.setMinimumWidth(0);

        btnCancelCurrentCurrentLocationCard.setBackground(ContextCompat.getDrawable(context.getApplicationContext(), R.mipmap.ic_action_close));


        LinearLayout.LayoutParams cancelBtnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int cancelBtnPadding = (int) (2 * pixelDensity);
        cancelBtnParams.setMargins(cancelBtnPadding, cancelBtnPadding, cancelBtnPadding, cancelBtnPadding);

        // Only the left side is padded; e.g. 5 dp at density 1.5 is 7.5, truncated to 7 px.
        int btnPaddingLeftRight = (int) (5 * pixelDensity);
        btnCancelCurrentCurrentLocationCard.setPadding(btnPaddingLeftRight, 0, 0, 0);

        btnCancelCurrentCurrentLocationCard.setLayoutParams(cancelBtnParams);
        mainLayContent.addView(btnCancelCurrentCurrentLocationCard);


        btnCancelCurrentCurrentLocationCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the empty state: card hidden, capture button shown, then the model is
                // cleared and the activity notified.
                locationCaptureCardView.setVisibility(GONE);
                locationCaptureBtn.setVisibility(VISIBLE);

                removeLocationCaptureData();
            }
        });


        locationCaptureCardView.addView(mainLayContent);

        // Marquee ellipsizing only scrolls while the TextView is both selected and single-line, so
        // these calls go together.
        txtSalutation.setSelected(true);
        txtSalutation.setSingleLine(true);
        txtSalutation.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        locationCaptureCardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
        txtSalutation.setText(getContext().getString(R.string.your_location));
        locationCaptureCardView.setVisibility(GONE);

        return locationCaptureCardView;
    }

    /**
     * Needs createLocationCaptureWidget first, because locationCaptureBtn is null until then.
     */
    public void setSaveLocationButtonText(String text) {
        locationCaptureBtn.setText(text);
    }

    /**
     * A null value or the text "null" resets to the empty state, with the button shown and the
     * card hidden. Otherwise the JSON is parsed into the model, and any exception is printed and
     * leaves the visibility as it was.
     */
    public void setDefaultValue(String defaultValue) {
        if(defaultValue != null && !defaultValue.equals("null")) {
            try {
                Gson gson = new Gson();
                formLocationCaptureModel = gson.fromJson(defaultValue, FormLocationCaptureModel.class);
                // The capture button is hidden only when both coordinates are present.
                if(formLocationCaptureModel.getLat() != null && formLocationCaptureModel.getLng() != null) {
                    locationCaptureBtn.setVisibility(GONE);
                }
                locationCaptureCardView.setVisibility(VISIBLE);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else {
            locationCaptureBtn.setVisibility(VISIBLE);
            locationCaptureCardView.setVisibility(GONE);
        }
    }

    // Opens the captured location in Google Maps
    private View.OnClickListener mapCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String geoQueryStr = "geo:";
            // The map opens only when both getLat and getLng are present, since they are
            // concatenated directly.
            if(formLocationCaptureModel != null && formLocationCaptureModel.getLat() != null && formLocationCaptureModel.getLng() != null) {
                String z = "15"; // zoom level to start

                // With lat "12.5" and lng "77.6" this builds geo:12.5,77.6?q=12.5,77.6&z=15; the q
                // part drops a pin on the same point the map centres on.
                geoQueryStr = geoQueryStr.concat(formLocationCaptureModel.getLat().concat(",").concat(formLocationCaptureModel.getLng())).concat("?q=").concat(formLocationCaptureModel.getLat().concat(",").concat(formLocationCaptureModel.getLng())).concat("&z=").concat(z);

                Uri gmmIntentUri = Uri.parse(geoQueryStr);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricts the intent to that single app instead of letting the system offer a
                // chooser.
                mapIntent.setPackage("com.google.android.apps.maps");
                getContext().startActivity(mapIntent);
            }
        }

    };

    /**
     * Public entry point for a fetch. It shows a toast and the progress box, then registers the
     * listeners; the box stays visible until a fix arrives.
     */
    public void getCurrentLocation() {
        Utils.showToast(getContext(), getContext().getString(R.string.fetching_current_location));
        layPleaseWaitBox.setVisibility(VISIBLE);
        startLocationFetch();
    }

    /**
     * Each provider is registered in its own try, so a missing permission or an absent provider on
     * one is logged and does not stop the other. If both fail, no fix arrives and the progress box
     * stays shown.
     */
    private void startLocationFetch() {
        try {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (SecurityException ex) {
            Log.i("TwigMe", "LTShareLocationService fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("TwigMe", "LTShareLocationService network provider does not exist, " + ex.getMessage());
        }
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (SecurityException ex) {
            Log.i("TwigMe", "LTShareLocationService fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("TwigMe", "LTShareLocationService gps provider does not exist " + ex.getMessage());
        }
    }

    /**
     * Unregisters every listener, but only when the manager exists (createLocationCaptureWidget
     * has run) and either fine or coarse location permission is granted; otherwise it does
     * nothing.
     */
    private void stopLocationFetch() {
        if (mLocationManager != null) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {


                for (android.location.LocationListener mLocationListener : mLocationListeners) {
                    mLocationManager.removeUpdates(mLocationListener);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A visible box means a fetch started and no fix came before the view was detached, so
        // updates are requested again. The null check covers attachment before
        // createLocationCaptureWidget has run.
        if (layPleaseWaitBox != null && layPleaseWaitBox.getVisibility() == VISIBLE) {
            startLocationFetch();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops location updates when the view leaves the window, so its listeners stop receiving
        // fixes.
        stopLocationFetch();
        super.onDetachedFromWindow();
    }

    /**
     * Creates the model on first use, then overwrites lat, lng and time; any other state a parsed
     * default value carried is kept.
     */
    private void setLocationDetailsData(String lat, String lng, String locationDateTime) {
        if(formLocationCaptureModel == null) {
            formLocationCaptureModel = new FormLocationCaptureModel();
        }
        formLocationCaptureModel.setLat(lat);
        formLocationCaptureModel.setLng(lng);
        formLocationCaptureModel.setLocationDateTime(locationDateTime);
    }

    /**
     * After this, getLocationTrackWidgetData returns null until a new fix or default value
     * arrives; the activity is then notified of the change.
     */
    private void removeLocationCaptureData() {
        try {
            if(formLocationCaptureModel != null) {
                formLocationCaptureModel = null;
            }
            checkForTableCardView();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the model as JSON, or null when nothing is captured or serialisation throws; on an
     * exception a toast is also shown.
     */
    public String getLocationTrackWidgetData() {
        String jsonString = null;
        try {
            if(formLocationCaptureModel != null) {
                Gson gson = new Gson();
                jsonString = gson.toJson(formLocationCaptureModel);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            Utils.showToast(context, null);

        }

        return jsonString;
    }

    /**
     * Casts the context, so the widget must be hosted by an InteractionActivity. The activity is
     * notified only when it has at least one table card view.
     */
    private void checkForTableCardView() {
        if(((InteractionActivity) context).getTableCardsViews().size() > 0) {
            ((InteractionActivity) context).tableCardUpfrontWidgetChanged(this);
        }
    }

    /**
     * One class serves both providers. The constructor only logs the provider name, and whichever
     * instance first receives a fix completes the capture.
     */
    private class LocationListener implements android.location.LocationListener {

        public LocationListener(String provider) {
            Log.e("TwigMe", "Location capture widget LocationListener " + provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.e("TwigMe", "Lng" + String.valueOf(location.getLatitude()) + String.valueOf("-, Lng=") + String.valueOf(location.getLongitude()));
            mCurrentLocation.setLatitude(location.getLatitude());
            mCurrentLocation.setLongitude(location.getLongitude());

            Utils.showToast(getContext(), context.getString(R.string.found_your_location));

            layPleaseWaitBox.setVisibility(GONE);
            locationCaptureCardView.setVisibility(VISIBLE);
            locationCaptureBtn.setVisibility(GONE);

            // The fix time is formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String locationDateTime = format.format(new Date(location.getTime()));

            // Coordinates are stored as decimal strings through String.valueOf; e.g. 12.5 becomes
            // "12.5".
            setLocationDetailsData(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), locationDateTime);

            // Stopping here makes the capture one-shot. The other provider's listener is removed
            // too, so a later fix does not overwrite the value.
            stopLocationFetch();

            // Tells the host activity that the value has changed, once the model and views are
            // already updated.
            checkForTableCardView();
        }

        /**
         * The provider enable, disable and status callbacks only log; none of them changes the
         * widget's state.
         */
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
