package me.twig.stubserver;

import static me.twig.stubserver.StubServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.twig.stubserver.Accounts.User;
import me.twig.stubserver.StubServer.ApiError;
import me.twig.stubserver.StubServer.Request;

/**
 * Location sharing (server-api.md E13, E14, C12-C14): the points each user's phone posts, journeys
 * started and stopped on a route, the geofences saved for a route with the enter/exit events
 * reported for them, and places whose location is set on a map. The page at /v17/location/page
 * offers each of these as a card action; answers come from what is held here.
 */
public class Locations {

    private final StubServer server;
    /** Posted points by user tag, in time order. */
    private final Map<String, List<JsonObject>> tracks = new HashMap<>();
    /** Saved fences by route, each {geoFenceId,lat,lng,radius}. */
    private final Map<String, JsonArray> fences = new HashMap<>();
    /** Start or stop body of the route's journey, by route; "started" tells which. */
    private final Map<String, JsonObject> journeys = new HashMap<>();
    /** Geofence events reported by route (LTCardID). */
    private final Map<String, List<JsonObject>> fenceEvents = new HashMap<>();
    /** "lat,lng" by place id. */
    private final Map<String, String> places = new HashMap<>();

    Locations(StubServer server) {
        this.server = server;
        reset();
        server.route("POST", "/v17/entity/track", this::track);
        server.route("GET", "/v17/track/shareurl", r -> json("share_url", trackUrl(server.accounts.session(r, false).tag)));
        server.route("GET|POST", "/v17/track/([A-Z2-9]+)", r -> {
            server.accounts.session(r, false);
            return json("locationData", points(r.param(1)));
        });
        server.route("POST", "/v17/journey/(\\w+)/(start|stop)", this::journey);
        server.route("POST", "/v17/geofence/(\\w+)", this::saveFences);
        server.route("GET|POST", "/v17/location/page", this::page);
        server.route("POST", "/v17/location/(\\w+)", r -> {
            server.accounts.session(r, false);
            if (!places.containsKey(r.param(1)))
                throw new ApiError(StubServer.BAD_REQUEST, "No such place");
            places.put(r.param(1), r.need("lat") + "," + r.need("lng"));
            return json("refresh", true);
        });
    }

    void reset() {
        tracks.clear();
        fences.clear();
        journeys.clear();
        fenceEvents.clear();
        places.clear();
        Pages.Tag store = server.pages.tags.get(server.businessTag);
        places.put("store", store.lat + "," + store.lng);
    }

    public String trackUrl(String tag) {
        return server.urlHost + "/v17/track/" + tag;
    }

    /** The points a user's phone posted, oldest first. */
    public JsonArray points(String tag) {
        synchronized (server) {
            JsonArray points = new JsonArray();
            for (JsonObject point : tracks.getOrDefault(tag, new ArrayList<>()))
                points.add(point);
            return points;
        }
    }

    public JsonArray fences(String route) {
        synchronized (server) {
            return fences.getOrDefault(route, new JsonArray()).deepCopy();
        }
    }

    public JsonObject journey(String route) {
        synchronized (server) {
            return journeys.get(route);
        }
    }

    public List<JsonObject> fenceEvents(String route) {
        synchronized (server) {
            return new ArrayList<>(fenceEvents.getOrDefault(route, new ArrayList<>()));
        }
    }

    public String place(String id) {
        synchronized (server) {
            return places.get(id);
        }
    }

    /** E13: a bare array of points, or {locationData, geoFenceData, LTCardID}. */
    private JsonObject track(Request r) throws ApiError {
        User user = server.accounts.session(r, false);
        JsonElement body = new JsonParser().parse(r.text);
        JsonArray points = body.isJsonArray() ? body.getAsJsonArray() : r.body.getAsJsonArray("locationData");
        List<JsonObject> track = tracks.computeIfAbsent(user.tag, k -> new ArrayList<>());
        for (JsonElement point : points)
            track.add(point.getAsJsonObject());
        track.sort(Comparator.comparingLong(p -> p.get("ts").getAsLong()));
        if (body.isJsonObject() && r.body.has("geoFenceData"))
            for (JsonElement event : r.body.getAsJsonArray("geoFenceData"))
                fenceEvents.computeIfAbsent(r.need("LTCardID"), k -> new ArrayList<>()).add(event.getAsJsonObject());
        return json("received", points.size());
    }

    /** C12: a route's journey starts (answering its fences) or stops; each only once. */
    private JsonObject journey(Request r) throws ApiError {
        server.accounts.session(r, false);
        String route = r.param(1);
        boolean start = r.param(2).equals("start");
        JsonObject current = journeys.get(route);
        boolean started = current != null && current.get("started").getAsBoolean();
        if (start == started)
            throw new ApiError(StubServer.BAD_REQUEST, start ? "Journey already started" : "Journey not started");
        JsonObject held = r.body.deepCopy();
        held.addProperty("started", start);
        journeys.put(route, held);
        return start ? json("geoFences", fences.getOrDefault(route, new JsonArray()).toString()) : json("stopped", true);
    }

    /** C13: the fences of a route are replaced by those posted; none posted clears them. */
    private JsonObject saveFences(Request r) throws ApiError {
        server.accounts.session(r, false);
        String route = r.param(1);
        JsonArray saved = new JsonArray();
        if (r.body.has("fenceData"))
            for (JsonElement fence : r.body.getAsJsonArray("fenceData")) {
                JsonObject kept = fence.getAsJsonObject().deepCopy();
                kept.addProperty("geoFenceId", route + "-" + (saved.size() + 1));
                saved.add(kept);
            }
        fences.put(route, saved);
        return json("refresh", true);
    }

    /** Route 7's journey, fences and the user's track, and the store's location. */
    private JsonObject page(Request r) throws ApiError {
        User user = server.accounts.session(r, false);
        JsonArray routeActions = new JsonArray();
        routeActions.add(json("actionType", "SHARE_LOCATION", "title", "Journey", "method", "POST", "callOnCardClick", "0",
                "actionUrl", server.urlHost + "/v17/journey/7/start",
                "data", json("isDriver", true, "LTCardID", "7", "stopUrl", server.urlHost + "/v17/journey/7/stop",
                        "stopMethod", "POST", "stopJsonData", "{\"route\":\"7\"}").toString()));
        JsonArray existing = new JsonArray();
        for (JsonElement fence : fences.getOrDefault("7", new JsonArray())) {
            JsonObject f = fence.getAsJsonObject();
            existing.add(json("lat", f.get("lat"), "lng", f.get("lng"), "radius", f.get("radius")));
        }
        routeActions.add(json("actionType", "SET_GEOFENCE", "title", "Geofences", "method", "POST", "callOnCardClick", "0",
                "actionUrl", server.urlHost + "/v17/geofence/7", "data", "{\"route\":\"7\"}",
                "geoFenceData", json("geoFenceRadius", 1000, "geoFenceMinRadius", 100, "numberOfAllowedFence", 2,
                        "existingFences", existing.toString()).toString()));
        routeActions.add(json("actionType", "PLOT_LOCATION_LINE", "title", "My track", "callOnCardClick", "0",
                "data", json("track_url", trackUrl(user.tag), "track_url_method", "GET").toString()));
        JsonArray storeActions = new JsonArray();
        storeActions.add(json("actionType", "SET_LOCATION", "title", "Move", "method", "POST", "callOnCardClick", "0",
                "actionUrl", server.urlHost + "/v17/location/store",
                "data", json("locationData", places.get("store")).toString()));
        JsonArray cards = new JsonArray();
        cards.add(json("cardtype", "basecard", "cardID", 1, "title", "Route 7", "subtitle", "Morning pickup", "actions", routeActions));
        cards.add(json("cardtype", "basecard", "cardID", 2, "title", server.pages.tags.get(server.businessTag).title,
                "subtitle", places.get("store"), "latlong", places.get("store"), "actions", storeActions));
        return StubServer.cardsPage("Locations", 1, cards);
    }
}
