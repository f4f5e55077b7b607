package me.twig.twigme.models;

/**
 * The value of a location capture widget, stored as JSON with the keys lat, lng and
 * locationDateTime.
 */
public class FormLocationCaptureModel {

    private String lat;
    private String lng;
    private String locationDateTime;

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setLocationDateTime(String locationDateTime) {
        this.locationDateTime = locationDateTime;
    }
}
