package me.twig.stubserver;

import static me.twig.stubserver.StubServer.json;
import static me.twig.stubserver.StubServer.jsonArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.twig.stubserver.Accounts.User;
import me.twig.stubserver.StubServer.ApiError;
import me.twig.stubserver.StubServer.Request;

/**
 * Scans (server-api.md C10, C11; E3 basecard is Pages'): scan actions at
 * /v17/scan/{id}, and attendance lists at /v17/attendance/{id} whose roster is every known
 * user's tag, with the marks posted to them. The visitor desk at /v17/visitors has a form that picks a
 * visitor's tag and scans a book's ISBN, posted to the Sink's visit/desk. The page at /v17/scans offers the scans at the
 * gate, the business's attendance list and the user's payment (Sink).
 */
public class Scans {

    private final StubServer server;
    /** Attendance marks by list id, then tag. */
    private final Map<String, Map<String, Boolean>> marks = new LinkedHashMap<>();

    Scans(StubServer server) {
        this.server = server;
        server.route("POST", "/v17/scan/(\\w+)", r -> page(server.accounts.session(r, false), r.param(1), tags(r.body.get("tagIds"))));
        server.route("GET|POST", "/v17/attendance/(\\w+)", this::attendance);
        server.route("GET|POST", "/v17/scans", r -> scansPage(server.accounts.session(r, false)));
        server.route("GET", "/v17/visitors", this::visitors);
    }

    void reset() {
        marks.clear();
    }

    /** The mark a tag holds on a list, null when never marked. */
    public Boolean mark(String list, String tag) {
        synchronized (server) {
            Map<String, Boolean> listMarks = marks.get(list);
            return listMarks == null ? null : listMarks.get(tag);
        }
    }

    /** The tags of a "TAG" or ["TAG",..] field. */
    private static List<String> tags(JsonElement field) {
        List<String> tags = new ArrayList<>();
        if (field != null && field.isJsonArray())
            for (JsonElement tag : field.getAsJsonArray())
                tags.add(tag.getAsString());
        else if (field != null && field.isJsonPrimitive())
            tags.add(field.getAsString());
        return tags;
    }

    /**
     * A page with the tag store's card (Pages) for each known tag; unknown tags get none. Its action
     * opens the tag's details, at once (autorun) when a fast scan reads it.
     */
    private JsonObject page(User user, String title, List<String> tags) {
        JsonArray cards = server.pages.tagCards(user, tags);
        for (JsonElement card : cards) {
            String tag = card.getAsJsonObject().get("tagId").getAsString();
            JsonArray actions = new JsonArray();
            actions.add(json("actionType", "FETCH", "title", "Open", "method", "GET", "data", "{}", "autorun", true,
                    "actionUrl", server.urlHost + "/v17/zvice/detailscard/" + tag));
            card.getAsJsonObject().addProperty("validity", 1);
            card.getAsJsonObject().add("actions", actions);
        }
        return StubServer.cardsPage(title, 1, cards);
    }

    /** Scan and fast scan at the gate, the attendance of the business's list with its marks, then the user's order card (Sink). */
    private JsonObject scansPage(User user) {
        String gate = server.urlHost + "/v17/scan/gate", list = server.urlHost + "/v17/attendance/" + server.businessTag;
        JsonArray scans = jsonArray(
                json("actionType", "SCAN", "title", "Scan", "method", "POST", "data", "{}", "scantitle", "Gate", "callOnCardClick", "0", "actionUrl", gate),
                json("actionType", "FAST_SCAN", "title", "Fast scan", "method", "POST", "data", "{}", "scantitle", "Gate", "callOnCardClick", "0", "actionUrl", gate));
        Map<String, Boolean> listMarks = marks.getOrDefault(server.businessTag, Map.of());
        JsonArray attendance = jsonArray(json("actionType", "FAST_SCAN_ATTENDANCE", "title", "Mark attendance", "method", "GET",
                "data", "{}", "scantitle", "Attendance", "callOnCardClick", "0", "actionUrl", list, "targetActionUrl", list,
                "targetMethod", "POST", "targetJsondata", json("list", server.businessTag).toString()));
        JsonArray cards = jsonArray(
                json("cardtype", "textcard", "cardID", 1, "title", "Gate", "content", server.pages.tags.size() + server.accounts.tags().size() + " tags known", "actions", scans),
                json("cardtype", "textcard", "cardID", 2, "title", "Attendance", "content", listMarks.values().stream().filter(m -> m).count()
                        + " of " + server.accounts.tags().size() + " present", "actions", attendance));
        cards.add(server.sink.payCard(user));
        return StubServer.cardsPage("Scan & pay", 1, cards);
    }

    /** The desk's card, with the visits received so far; a tap opens its check-in form. */
    private JsonObject visitors(Request r) throws ApiError {
        server.accounts.session(r, false);
        JsonArray inputs = jsonArray(Entry.widget("IdentityInput", "ID", "visitor", "TEXT", "Pick visitor", "IDTYPE", "true"),
                Entry.widget("ISBNIdentityInput", "ID", "book", "TEXT", "Scan book", "ISBNTYPE", "true"));
        JsonArray actions = jsonArray(json("actionType", "INPUT", "title", "Check in", "actionUrl", server.sink.url("visit", "desk"),
                "method", "POST", "data", "{}", "callOnCardClick", "1", "inputs", inputs));
        return StubServer.cardsPage("Visitor desk", 1, jsonArray(json("cardtype", "basecard", "cardID", 1, "title", "Visitor desk",
                "subtitle", server.sink.received("visit", "desk").size() + " visits", "actions", actions)));
    }

    /** A body with "attendance" {TAG:{timestamp,value}} records the marks; else the list. */
    private JsonObject attendance(Request r) throws ApiError {
        server.accounts.session(r, false);
        Map<String, Boolean> listMarks = marks.computeIfAbsent(r.param(1), k -> new LinkedHashMap<>());
        if (r.body.has("attendance")) {
            JsonObject posted = r.body.getAsJsonObject("attendance");
            for (String tag : posted.keySet()) {
                if (server.accounts.userByTag(tag) == null)
                    throw new ApiError(StubServer.BAD_REQUEST, "No such tag " + tag);
                listMarks.put(tag, posted.getAsJsonObject(tag).get("value").getAsBoolean());
            }
            return json("received", posted.size());
        }
        JsonObject list = new JsonObject();
        for (String tag : server.accounts.tags()) {
            Boolean mark = listMarks.get(tag);
            list.addProperty(tag, mark != null && mark);
        }
        return json("attendance", list, "toggle", false);
    }
}
