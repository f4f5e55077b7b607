/*
 * Part of the stand-in for the TwigMe server: the INPUT action sink (server-api.md C4). An INPUT
 * action's actionUrl points at /v17/act/input/{id}; each body the app posts there (the action's
 * data with every input's value under its ID) is kept per id, and the answer asks the app to
 * reload the pages it shows.
 */
package me.twig.stubserver;

import static me.twig.stubserver.StubServer.json;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Interactions {

    private final Map<String, List<JsonObject>> received = new HashMap<>();

    Interactions(StubServer server) {
        server.route("POST|PUT", "/v17/act/input/([^/]+)", r -> store(r.param(1), r.body));
    }

    private synchronized JsonObject store(String id, JsonObject body) {
        received.computeIfAbsent(id, key -> new ArrayList<>()).add(body);
        return json("refresh", true);
    }

    /** The bodies posted for this action id, oldest first. */
    public synchronized List<JsonObject> received(String id) {
        return received.containsKey(id) ? new ArrayList<>(received.get(id)) : new ArrayList<JsonObject>();
    }

    synchronized void reset() {
        received.clear();
    }
}
