package me.twig.twigme.receivers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import me.twig.twigme.activities.MainActivity;

/**
 * Location listener of the MainActivity: hands each fix to it, which keeps the fix, stops the
 * updates and, when asked for, fetches the nearby tags.
 */
public class LocationReceiver implements LocationListener {

    MainActivity parentActivity;

    public LocationReceiver(MainActivity activity) {
        this.parentActivity = activity;
    }

    @Override
    public void onLocationChanged(Location location) {
        parentActivity.setCurrentLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
