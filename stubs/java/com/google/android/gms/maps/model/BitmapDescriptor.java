package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor: names the image of a marker (a drawable id here).
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
