/*
 * Serves JSON card pages for routes that the constructor registers on the StubServer, built from
 * five tags seeded in memory plus user tags looked up through accounts. Per-user Prefs are created
 * on first lookup and reused, and reset() clears all of them and restores the two team tasks.
 * Opening a stored tag's details moves it to the front of that user's recent list, which is capped
 * at ten. A posted customization body replaces the earlier one for that page, and later dashboard,
 * details and customize pages reorder, hide and retitle cards from it. tagCards skips any id that
 * is neither a seeded tag nor a user's tag.
 */
package me.twig.stubserver;

import static me.twig.stubserver.StubServer.cardsPage;
import static me.twig.stubserver.StubServer.json;
import static me.twig.stubserver.StubServer.jsonArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.twig.stubserver.Accounts.User;
import me.twig.stubserver.StubServer.ApiError;
import me.twig.stubserver.StubServer.Request;

/**
 * Pages of cards (server-api.md §2a) built from a small store of tags seeded here, and the routes
 * of the main screen: E1-E4, E6-E11, E16, E17 and the server-chosen C1 (pages), C5 (toggles), C8
 * (suggestions), C9 (card customization). Each user's favourites, followed tags, recently opened
 * tags and customizations are kept and show on the pages served after.
 */
public class Pages {

    /** A tag with its card; the business's own tag is one of them. */
    public static class Tag {
        public final String id, title, subtitle, info, phone;
        public final double lat, lng;
        /** Workflow labels, searched by E16. */
        public final List<String> labels;

        Tag(String id, String title, String subtitle, String info, String phone, double lat, double lng, String... labels) {
            this.id = id;
            this.phone = phone;
            this.title = title;
            this.subtitle = subtitle;
            this.info = info;
            this.lat = lat;
            this.lng = lng;
            this.labels = Arrays.asList(labels);
        }
    }

    /** What the server keeps per user. */
    public static class Prefs {
        public final Set<String> favourites = new LinkedHashSet<>();
        public final Set<String> following = new LinkedHashSet<>();
        public final LinkedList<String> recent = new LinkedList<>();
        /** Page id ("dashboard" or a tag) → the last customization body posted for it. */
        public final Map<String, JsonObject> customizations = new HashMap<>();
        /** Task title → status. */
        public final Map<String, String> tasks = new LinkedHashMap<>();
    }

    private static final int RECENT_SIZE = 10;

    private final StubServer server;
    public final Map<String, Tag> tags = new LinkedHashMap<>();
    private final Map<User, Prefs> prefs = new HashMap<>();
    /** The business team's tasks, title → status. */
    private final Map<String, String> teamTasks = new LinkedHashMap<>();

    Pages(StubServer server) {
        this.server = server;
        seed();
        reset();
        server.route("GET|POST", "/v17/org/([A-Z2-9]+)/dashboard",
                r -> dashboard(server.accounts.session(r, false)));
        server.route("POST", "/v17/zvice/dashboard", this::allTags);
        server.route("POST", "/v17/zvice/basecard", this::basecard);
        server.route("GET", "/v17/zvice/detailscard/([A-Z2-9]+)", r -> details(r, r.param(1)));
        server.route("POST", "/v17/zvice/interaction", r -> details(r, r.need("zviceid")));
        server.route("POST", "/v17/zvice/interaction/([A-Z2-9]+)", r -> customize(r, r.param(1)));
        server.route("POST", "/v17/act/customize/([a-zA-Z0-9]+)", r -> customize(r, r.param(1)));
        server.route("GET|POST", "/v17/page/customize/([a-zA-Z0-9]+)", r -> customizePage(r, r.param(1)));
        server.route("POST", "/v17/user/proximitytags", this::nearby);
        server.route("POST", "/v17/tag/search", this::search);
        server.route("POST", "/v17/suggest/tags", this::suggest);
        server.route("GET", "/v17/user/tasks/get/([A-Z2-9]+)", this::tasks);
        server.route("PUT", "/v17/ztag/favourite/([A-Z2-9]+)", this::favourite);
        server.route("POST", "/v17/act/toggle/follow/([A-Z2-9]+)", this::follow);
        server.route("POST", "/v17/search/([A-Z2-9]+)/tags/([A-Z2-9]+)/cards", this::labelled);
        server.route("POST", "/v17/zvice/favorites", r -> tagList(r, "Favourites", new ArrayList<>(prefs(r).favourites)));
        server.route("POST", "/v17/zvice/following", r -> tagList(r, "Following", new ArrayList<>(prefs(r).following)));
        server.route("POST", "/v17/zvice/owned", r -> tagList(r, "Owned", List.of(server.accounts.session(r, false).tag)));
        server.route("POST", "/v17/zvice/(shared|registered)", r -> tagList(r, r.param(1), new ArrayList<>()));
        server.route("POST", "/v17/user/(favorite|following)", r -> tagList(r, r.param(1), new ArrayList<>()));
        server.route("POST", "/v17/user/recent", r -> tagList(r, "Recent", new ArrayList<>(prefs(r).recent)));
        server.route("GET|POST", "/v17/page/(grid|tabs|home|collapsing)", r -> layoutPage(r, r.param(1)));
        server.route("GET|POST", "/v17/page/ondemand/([A-Z2-9]+)", r -> onDemand(r, r.param(1)));
    }

    private void seed() {
        add(new Tag(server.businessTag, "Acme Store", "Open 9 to 9", "<b>Acme Store</b><br>Everything under one roof.", "+918040001000",
                12.9716, 77.5946, "task", "store"));
        add(new Tag("CAFEHUB234567", "Cafe Hub", "Coffee and snacks", "Fresh coffee all day.", "+918040001001", 12.9721, 77.5950, "food"));
        add(new Tag("BKSHELF234567", "Book Shelf", "Books to borrow", "Borrow up to three books.", "+918040001002", 12.9800, 77.6000, "task", "estimate"));
        add(new Tag("MUSEUM2345678", "City Museum", "History of the city", "Open on weekdays.", "+918040001003", 13.0500, 77.6500));
        add(new Tag("PARKGATE23456", "Park Gate", "North entrance", "Gates close at sunset.", "+911140001004", 28.6139, 77.2090));
    }

    private void add(Tag tag) {
        tags.put(tag.id, tag);
    }

    void reset() {
        prefs.clear();
        teamTasks.clear();
        teamTasks.put("Weekly stock count", "Active");
        teamTasks.put("Fix the shutter", "On hold");
    }

    public Prefs prefs(User user) {
        return prefs.computeIfAbsent(user, u -> new Prefs());
    }

    private Prefs prefs(Request r) throws ApiError {
        return prefs(server.accounts.session(r, false));
    }

    private Tag tag(String id) throws ApiError {
        Tag tag = tags.get(id);
        if (tag == null)
            throw new ApiError(StubServer.BAD_REQUEST, "No tag " + id);
        return tag;
    }

    /**
     * The dashboard of a user: a welcome card, the user's own tag and the business's tags, in the
     * order and theme the user customized, with the page actions of the main screen.
     */
    public JsonObject dashboard(User user) {
        JsonArray cards = new JsonArray();
        cards.add(json("cardtype", "textcard", "cardID", 1, "title", "Welcome, " + user.name,
                "content", user.lastLoginAt == 0 ? "This is your first visit" : "Logged in as " + user.username,
                "actions", jsonArray(json("actionType", "HELP_INFORMATION", "title", "Help", "callOnCardClick", "0",
                        "helpInformation", "Tap a card to open it; <b>Follow</b> keeps you posted."))));
        cards.add(userCard(user));
        List<String> ids = new ArrayList<>(tags.keySet());
        for (JsonElement card : customized(user, "dashboard", tagCards(user, ids), false))
            cards.add(card);
        JsonArray actions = new JsonArray();
        actions.add(json("actionType", "CUSTOMIZE_CARDS", "title", "Customize", "method", "GET", "callOnCardClick", "0",
                "actionUrl", server.urlHost + "/v17/page/customize/dashboard"));
        actions.add(json("actionType", "FETCH", "title", "All tags", "method", "POST", "callOnCardClick", "0",
                "actionUrl", server.urlHost + "/v17/zvice/dashboard"));
        actions.add(json("actionType", "SEARCH", "title", "Find a tag", "callOnCardClick", "0", "searchData", json(
                "search_url", server.urlHost + "/v17/tag/search", "search_method", "POST", "search_json_data", "{}",
                "auto_complete_url", server.urlHost + "/v17/suggest/tags", "auto_complete_method", "POST",
                "auto_complete_json_data", "{}", "search_hint", "Tag name", "title", "Find a tag", "subtitle", "By name")));
        JsonArray floating = jsonArray(json("actionType", "FETCH", "title", "My tasks", "method", "GET", "callOnCardClick", "0",
                "actionUrl", server.urlHost + "/v17/user/tasks/get/" + user.tag));
        // the pages of the other parts (Locations, Entry, Views, Scans, Accounts, Projects)
        for (String[] link : new String[][]{{"Locations", "/v17/location/page"}, {"Products", "/v17/entry/products"}, {"Photo album", "/v17/entry/album"},
                {"Calendar", "/v17/views/calendar"}, {"Gantt", "/v17/views/gantt"}, {"Reports", "/v17/views/reports"}, {"Charts", "/v17/views/charts"},
                {"Scan & pay", "/v17/scans"}, {"Verify phone", "/v17/user/phone"}, {"Visitor desk", "/v17/visitors"},
                {"Forms", "/v17/form/templates"}, {"My projects", "/v17/projects"}})
            floating.add(json("actionType", "FETCH", "title", link[0], "method", "GET", "callOnCardClick", "0", "actionUrl", server.urlHost + link[1]));
        JsonObject data = json("elements", cards, "actions", actions, "floating_menu",
                json("menu_button", json("title", "More", "icon", "ic_action_explore"), "floating_buttons", floating));
        JsonArray bottomBar = jsonArray(
                json("title", "All tags", "icon", "ic_action_explore", "url", server.urlHost + "/v17/zvice/dashboard", "method", "POST", "json_data", "{}"),
                json("title", "Favourites", "icon", "ic_action_favorite_true", "url", server.urlHost + "/v17/zvice/favorites", "method", "POST", "json_data", "{}"));
        return themed(user, "dashboard", json("pagetype", 1, "title", "Dashboard", "isDashboard", true, "businesstagid", server.businessTag,
                "bottom_bar", bottomBar, "cards_customization", json("url", server.urlHost + "/v17/act/customize/dashboard", "method", "POST",
                        "jsondata", "{}"), "data", data));
    }

    /** The page in the theme customized for it: a grid of the chosen columns (pagetype 6) or a list. */
    private JsonObject themed(User user, String pageId, JsonObject page) {
        JsonObject custom = prefs(user).customizations.get(pageId);
        if (custom == null || !custom.has("custom_theme"))
            return page;
        JsonObject theme = custom.getAsJsonObject("custom_theme");
        page.getAsJsonObject("data").add("custom_theme", theme);
        boolean grid = "GRID".equalsIgnoreCase(theme.get("view_type").getAsString());
        page.addProperty("pagetype", grid ? 6 : 1);
        if (grid)
            page.add("numcolumns", theme.get("number_of_columns"));
        return page;
    }

    /** The logged-in user's own tag: opens the details card E4. */
    private JsonObject userCard(User user) {
        JsonArray actions = new JsonArray();
        actions.add(openAction(user.tag));
        return json("cardtype", "basecard", "cardID", 2, "title", "My tag", "subtitle", server.urlHost + "/" + user.tag,
                "tagId", user.tag, "actions", actions);
    }

    private JsonObject openAction(String tag) {
        return json("actionType", "FETCH", "title", "Open", "method", "GET", "data", "{}", "callOnCardClick", "1",
                "actionUrl", server.urlHost + "/v17/zvice/detailscard/" + tag);
    }

    /** A tag's card: tap opens its details; a Follow toggle shows what the server holds. */
    private JsonObject tagCard(User user, Tag tag, int id) {
        boolean following = prefs(user).following.contains(tag.id);
        JsonArray actions = new JsonArray();
        actions.add(openAction(tag.id));
        actions.add(json("actionType", "TOGGLE", "title", following ? "Following" : "Follow",
                "toggleTitle", following ? "Follow" : "Following", "method", "POST", "callOnCardClick", "0",
                "data", json("currentvalue", following).toString(),
                "actionUrl", server.urlHost + "/v17/act/toggle/follow/" + tag.id));
        return json("cardtype", "basecard", "cardID", id, "title", tag.title, "subtitle", tag.subtitle, "tagId", tag.id, "profileId", tag.id, "showHeader", "true",
                "latlong", tag.lat + "," + tag.lng, "actions", actions);
    }

    JsonArray tagCards(User user, List<String> ids) {
        JsonArray cards = new JsonArray();
        for (String id : ids) {
            User owner = server.accounts.userByTag(id);
            if (tags.containsKey(id))
                cards.add(tagCard(user, tags.get(id), 10 + cards.size()));
            else if (owner != null)
                cards.add(json("cardtype", "basecard", "cardID", 10 + cards.size(), "title", owner.name,
                        "subtitle", server.urlHost + "/" + id, "tagId", id));
        }
        return cards;
    }

    /**
     * The cards in the customized order, titles and colours as set; hidden ones left out, or with
     * keepHidden (the customize screen) kept in their place marked "hidden".
     */
    private JsonArray customized(User user, String pageId, JsonArray cards, boolean keepHidden) {
        JsonObject custom = prefs(user).customizations.get(pageId);
        if (custom == null || !custom.has("customcards"))
            return cards;
        Map<String, JsonObject> byTag = new LinkedHashMap<>();
        for (JsonElement card : cards)
            byTag.put(card.getAsJsonObject().get("tagId").getAsString(), card.getAsJsonObject());
        JsonArray result = new JsonArray();
        for (JsonElement e : custom.getAsJsonArray("customcards")) {
            JsonObject set = e.getAsJsonObject();
            JsonObject card = byTag.remove(set.get("tagId").getAsString());
            boolean hidden = set.has("hidden") && set.get("hidden").getAsBoolean();
            if (card == null || (hidden && !keepHidden))
                continue;
            if (hidden)
                card.addProperty("hidden", true);
            for (String key : new String[]{"title", "cardColor", "cardIcon", "fullwidth"})
                if (set.has(key) && !set.get(key).isJsonNull())
                    card.add(key, set.get(key));
            result.add(card);
        }
        for (JsonObject rest : byTag.values())
            result.add(rest);
        return result;
    }


    private JsonObject tagList(Request r, String title, List<String> ids) throws ApiError {
        User user = server.accounts.session(r, false);
        return cardsPage(title, 1, tagCards(user, ids));
    }

    /**
     * E2: every tag, with a search box, a filter by kind and a sort. The app sends the search
     * text as searchQuery, the checked kinds as fns_filter {label: value} and the sort as
     * fns_sort (title, or distance from the business).
     */
    private JsonObject allTags(Request r) throws ApiError {
        User user = server.accounts.session(r, false);
        String query = r.query.getOrDefault("searchQuery", "").trim().toLowerCase(Locale.ROOT);
        Set<String> kinds = new LinkedHashSet<>();
        if (r.query.get("fns_filter") != null)
            for (Map.Entry<String, JsonElement> e : new JsonParser().parse(r.query.get("fns_filter")).getAsJsonObject().entrySet())
                kinds.add(e.getValue().getAsString());
        List<Tag> found = new ArrayList<>();
        for (Tag tag : tags.values())
            if (tag.title.toLowerCase(Locale.ROOT).contains(query) && (kinds.isEmpty() || !java.util.Collections.disjoint(kinds, tag.labels)))
                found.add(tag);
        Tag home = tags.get(server.businessTag);
        if ("title".equals(r.query.get("fns_sort")))
            found.sort((a, b) -> a.title.compareTo(b.title));
        else if ("distance".equals(r.query.get("fns_sort")))
            found.sort((a, b) -> Double.compare(distanceKm(home.lat, home.lng, a.lat, a.lng), distanceKm(home.lat, home.lng, b.lat, b.lng)));
        List<String> ids = new ArrayList<>();
        for (Tag tag : found)
            ids.add(tag.id);
        JsonObject page = cardsPage("All tags", 1, tagCards(user, ids));
        JsonArray kindElements = jsonArray(json("label", "Food", "value", "food", "type", "CheckBox"),
                json("label", "Tasks", "value", "task", "type", "CheckBox"), json("label", "Store", "value", "store", "type", "CheckBox"));
        page.getAsJsonObject("data").add("searchAndFilter", json("showSearch", true,
                "search", json("url", server.urlHost + "/v17/zvice/dashboard", "method", "POST", "jsondata", "{}",
                        "hint", "Search tags", "isInAppSearch", false),
                "filter", jsonArray(json("label", "Kind", "elements", kindElements)),
                "sort", jsonArray(json("label", "Name", "value", "title"), json("label", "Nearest", "value", "distance"))));
        return page;
    }

    /** E3: the cards of the scanned tags; tagIds is an array or one tag. The guest may see them (Links). */
    private JsonObject basecard(Request r) throws ApiError {
        List<String> ids = new ArrayList<>();
        JsonElement tagIds = r.body.get("tagIds");
        if (tagIds != null && tagIds.isJsonArray())
            for (JsonElement e : tagIds.getAsJsonArray())
                ids.add(e.getAsString());
        else if (tagIds != null && !tagIds.isJsonNull())
            ids.add(tagIds.getAsString());
        JsonObject page = cardsPage("Scanned tags", 1, tagCards(server.accounts.session(r, true), ids));
        if (r.body.has("hideActions") && r.body.get("hideActions").getAsBoolean())
            for (JsonElement card : page.getAsJsonObject("data").getAsJsonArray("elements"))
                card.getAsJsonObject().remove("actions");
        return page;
    }

    /**
     * E4/E6: the details page of a stored tag, which the user has now opened recently, or of a
     * user's tag. Its place is offered as directions, its phone to call; Back offers to favourite
     * it while it isn't. (Links, E5, are served by Links.)
     */
    private JsonObject details(Request r, String id) throws ApiError {
        User user = server.accounts.session(r, false);
        Tag tag = tags.get(id);
        User owner = tag == null ? server.accounts.userByTag(id) : null;
        if (owner != null)
            return cardsPage(owner.name, 1, jsonArray(json("cardtype", "basecard", "cardID", 1, "title", owner.name,
                    "subtitle", server.urlHost + "/" + owner.tag, "tagId", owner.tag, "actions", new JsonArray())));
        if (tag == null)
            throw new ApiError(StubServer.BAD_REQUEST, "No tag " + id);
        Prefs prefs = prefs(user);
        prefs.recent.remove(id);
        prefs.recent.addFirst(id);
        while (prefs.recent.size() > RECENT_SIZE)
            prefs.recent.removeLast();
        JsonObject card = tagCard(user, tag, 1);
        card.addProperty("content", tag.info);
        JsonArray actions = card.getAsJsonArray("actions");
        actions.remove(0);
        actions.add(json("actionType", "NATIVE", "actionNative", "android.intent.action.DIAL", "title", "Call", "callOnCardClick", "0",
                "data", json("telephone", tag.phone).toString()));
        actions.add(json("actionType", "NATIVE", "actionNative", "android.intent.action.SEND", "title", "Share", "callOnCardClick", "0",
                "data", json("shareText", server.urlHost + "/" + tag.id, "name", tag.title).toString()));
        actions.add(json("actionType", "ON_DEMAND", "title", "More", "method", "GET", "callOnCardClick", "0",
                "actionUrl", server.urlHost + "/v17/page/ondemand/" + tag.id));
        JsonObject page = cardsPage(tag.title, 1, customized(user, tag.id, jsonArray(card), false));
        page.addProperty("subtitle", tag.subtitle);
        page.addProperty("businesstagid", tag.id);
        page.getAsJsonObject("data").addProperty("ShowFavPrompt", !prefs.favourites.contains(id));
        return page;
    }


    /** C1 CUSTOMIZE_CARDS target: the page's cards as the customize screen (pagetype 4) edits them. */
    private JsonObject customizePage(Request r, String pageId) throws ApiError {
        User user = server.accounts.session(r, false);
        JsonArray cards = pageId.equals("dashboard") ? customized(user, pageId, tagCards(user, new ArrayList<>(tags.keySet())), true)
                : customized(user, pageId, tagCards(user, List.of(tag(pageId).id)), true);
        for (JsonElement card : cards) // each card may be hidden by its row's button
            card.getAsJsonObject().addProperty("configureHide", true);
        JsonObject page = cardsPage("Customize cards", 4, cards);
        page.add("cards_customization", json("url", server.urlHost + "/v17/act/customize/" + pageId, "method", "POST",
                "jsondata", json("page", pageId).toString()));
        JsonObject custom = prefs(user).customizations.get(pageId);
        if (custom != null && custom.has("custom_theme"))
            page.getAsJsonObject("data").add("custom_theme", custom.get("custom_theme"));
        return page;
    }

    /** C9 / E7: keeps the order, hidden cards, colours and theme of a page. */
    private JsonObject customize(Request r, String pageId) throws ApiError {
        User user = server.accounts.session(r, false);
        if (!"INTERACTION_TYPE_SET_CONFIG_CARDS".equals(r.str("interactionID")) || !r.body.has("customcards"))
            throw new ApiError(StubServer.BAD_REQUEST, "Nothing to customize");
        if (!pageId.equals("dashboard"))
            tag(pageId);
        prefs(user).customizations.put(pageId, r.body);
        return new JsonObject();
    }

    /** E8: the tags within the radius (km) of the point, nearest first, as a map page. */
    private JsonObject nearby(Request r) throws ApiError {
        User user = server.accounts.session(r, false);
        double lat = Double.parseDouble(r.need("lat")), lng = Double.parseDouble(r.need("lng"));
        double radius = r.str("radius") == null ? 10 : Double.parseDouble(r.str("radius"));
        List<Tag> near = new ArrayList<>();
        for (Tag tag : tags.values())
            if (distanceKm(lat, lng, tag.lat, tag.lng) <= radius)
                near.add(tag);
        near.sort((a, b) -> Double.compare(distanceKm(lat, lng, a.lat, a.lng), distanceKm(lat, lng, b.lat, b.lng)));
        List<String> ids = new ArrayList<>();
        for (Tag tag : near)
            ids.add(tag.id);
        return cardsPage("Nearby", 3, tagCards(user, ids));
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private List<Tag> matching(String query) throws ApiError {
        if (query == null || query.trim().isEmpty())
            throw new ApiError(StubServer.BAD_REQUEST, "Search query can not be empty");
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Tag> found = new ArrayList<>();
        for (Tag tag : tags.values())
            if (tag.id.toLowerCase(Locale.ROOT).equals(q) || tag.title.toLowerCase(Locale.ROOT).contains(q)
                    || tag.subtitle.toLowerCase(Locale.ROOT).contains(q))
                found.add(tag);
        return found;
    }

    /** E9: tags whose id, title or subtitle match; none gives the no-results page. */
    private JsonObject search(Request r) throws ApiError {
        User user = server.accounts.session(r, false);
        List<String> ids = new ArrayList<>();
        for (Tag tag : matching(r.str("searchQuery")))
            ids.add(tag.id);
        JsonObject page = cardsPage("Search: " + r.str("searchQuery"), 1, tagCards(user, ids));
        if (ids.isEmpty())
            page.addProperty("no_results_pri_text", "Nothing matches \"" + r.str("searchQuery") + "\"");
        return page;
    }

    /** C8: suggestions for a search box, each opening the tag's details. */
    private JsonObject suggest(Request r) throws ApiError {
        server.accounts.session(r, false);
        JsonArray elements = new JsonArray();
        for (Tag tag : matching(r.str("searchQuery")))
            elements.add(json("title", tag.title, "subtitle", tag.subtitle, "imgurl", "", "select", tag.id,
                    "url", server.urlHost + "/v17/zvice/detailscard/" + tag.id, "method", "GET", "jsondata", "{}", "type", "tag"));
        return json("data", json("elements", elements));
    }

    /** E11: marks (or with currentvalue false, unmarks) a favourite. */
    private JsonObject favourite(Request r) throws ApiError {
        Prefs prefs = prefs(r);
        String id = tag(r.param(1)).id;
        if (!r.body.has("currentvalue") || r.body.get("currentvalue").getAsBoolean())
            prefs.favourites.add(id);
        else
            prefs.favourites.remove(id);
        return new JsonObject();
    }

    /** C5: the Follow toggle sends the value it switches to. */
    private JsonObject follow(Request r) throws ApiError {
        Prefs prefs = prefs(r);
        String id = tag(r.param(1)).id;
        if (!r.body.has("currentvalue"))
            throw new ApiError(StubServer.BAD_REQUEST, "Missing currentvalue");
        if (r.body.get("currentvalue").getAsBoolean())
            prefs.following.add(id);
        else
            prefs.following.remove(id);
        return new JsonObject();
    }

    /**
     * E10: the tasks of the user, or of the business team when the context bar (`users`) selects
     * it (only the selected entry carries "selected"); `page` {"status":[..]} or `filter` (statuses, comma separated) narrow them. A user starts
     * with three tasks, the team with two.
     */
    private JsonObject tasks(Request r) throws ApiError {
        User user = server.accounts.session(r, false);
        String owner = r.param(1);
        String users = r.query.get("users");
        if (users != null && users.startsWith("{"))
            owner = new JsonParser().parse(users).getAsJsonObject().get("selected").getAsString();
        Map<String, String> tasks;
        if (owner.equals(server.businessTag)) {
            tasks = teamTasks;
        } else if (owner.equals(user.tag)) {
            tasks = prefs(user).tasks;
            if (tasks.isEmpty()) {
                tasks.put("Restock shelves", "Active");
                tasks.put("Count cash", "Delayed");
                tasks.put("Open store", "Completed");
            }
        } else {
            throw new ApiError(StubServer.BAD_REQUEST, "No tasks for " + owner);
        }
        Set<String> wanted = new LinkedHashSet<>();
        String pageParam = r.query.get("page"), filter = r.query.get("filter");
        if (pageParam != null && pageParam.startsWith("{"))
            for (JsonElement s : new JsonParser().parse(pageParam).getAsJsonObject().getAsJsonArray("status"))
                wanted.add(s.getAsString());
        else if (filter != null && !filter.startsWith("{"))
            wanted.addAll(Arrays.asList(filter.split(",")));
        JsonArray cards = new JsonArray();
        for (Map.Entry<String, String> task : tasks.entrySet())
            if (wanted.isEmpty() || wanted.contains(task.getValue()))
                cards.add(json("cardtype", "textcard", "cardID", 100 + cards.size(), "title", task.getKey(),
                        "content", task.getValue(), "cardMeta", json("status", task.getValue())));
        JsonObject page = cardsPage("My tasks", 1, cards);
        page.addProperty("pageContext", "myTasks");
        page.add("users", contextUsers(user, owner));
        return page;
    }

    /** The context bar of a page (`users`): the user and the business team, the owner selected. */
    JsonArray contextUsers(User user, String owner) {
        return jsonArray(json("usertagid", user.tag, "usertagtitle", user.name, "selected", owner.equals(user.tag) ? "true" : null),
                json("usertagid", server.businessTag, "usertagtitle", tags.get(server.businessTag).title + " team",
                        "selected", owner.equals(server.businessTag) ? "true" : null));
    }

    /** E16: cards whose workflow labels include any of the comma-separated values sent. */
    private JsonObject labelled(Request r) throws ApiError {
        User user = server.accounts.session(r, false);
        Set<String> wanted = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> e : r.body.entrySet())
            if (e.getValue().isJsonPrimitive())
                for (String label : e.getValue().getAsString().split(","))
                    wanted.add(label.trim());
        List<String> ids = new ArrayList<>();
        for (Tag tag : tags.values())
            for (String label : tag.labels)
                if (wanted.contains(label) && !ids.contains(tag.id))
                    ids.add(tag.id);
        return cardsPage("Tasks", 1, tagCards(user, ids));
    }

    /**
     * C1 pages in the other layouts, made of all tags: a grid (6), tabs (2, one tab per tag
     * label group), the home pager (9) and the list with a collapsing bar (5).
     */
    private JsonObject layoutPage(Request r, String kind) throws ApiError {
        User user = server.accounts.session(r, false);
        JsonArray all = tagCards(user, new ArrayList<>(tags.keySet()));
        switch (kind) {
            case "grid": {
                JsonObject page = cardsPage("Grid", 6, all);
                page.addProperty("numcolumns", 2);
                return page;
            }
            case "collapsing":
                return cardsPage("Collapsing", 5, all);
            default: {
                List<String> followed = new ArrayList<>(prefs(user).following);
                JsonArray tabs = jsonArray(json("title", "All", "pageType", 1, "elements", all),
                        json("title", "Following", "pageType", 1, "elements", tagCards(user, followed)));
                JsonArray headers = jsonArray(new JsonPrimitive("All"), new JsonPrimitive("Following"));
                JsonArray types = jsonArray(new JsonPrimitive(1), new JsonPrimitive(1));
                return json("pagetype", kind.equals("home") ? 9 : 2, "title", "Tabs",
                        "data", json("tabheader", headers, "tabpagetype", types, "activetab", 0, "elements", tabs));
            }
        }
    }

    /** ON_DEMAND target: the tag's info and directions, offered in a dialog (nothing rendered). */
    private JsonObject onDemand(Request r, String id) throws ApiError {
        server.accounts.session(r, false);
        Tag tag = tag(id);
        JsonArray actions = jsonArray(
                json("actionType", "HELP_INFORMATION", "title", "Info", "callOnCardClick", "0", "helpInformation", tag.info),
                json("actionType", "GET_DIRECTIONS", "title", "Directions", "callOnCardClick", "0",
                        "data", json("locationData", tag.lat + "," + tag.lng).toString()));
        return json("cardID", "1", "data", json("ondemand_action", actions, "show_in_dialog", true));
    }
}
