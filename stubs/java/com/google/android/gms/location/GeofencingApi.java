package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' GeofencingApi. There is no location engine here to watch
 * the circles: the registered geofences are kept, with the PendingIntent that a transition would
 * start, and can be read back.
 */
public class GeofencingApi {

    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> pendingIntents = new LinkedHashMap<>();

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
            pendingIntents.put(geofence.getRequestId(), pendingIntent);
        }
        return new PendingResult<>(new Status(Status.SUCCESS, "SUCCESS"));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String requestId : requestIds) {
            geofences.remove(requestId);
            pendingIntents.remove(requestId);
        }
        return new PendingResult<>(new Status(Status.SUCCESS, "SUCCESS"));
    }

    /** The geofences registered now, by request id. */
    public synchronized Map<String, Geofence> getRegisteredGeofences() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(geofences));
    }

    /** The intent a transition of the named geofence starts, or null. */
    public synchronized PendingIntent getPendingIntent(String requestId) {
        return pendingIntents.get(requestId);
    }
}
