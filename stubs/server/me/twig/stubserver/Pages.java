package me.twig.stubserver;

import static me.twig.stubserver.StubServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import me.twig.stubserver.Accounts.User;

/**
 * Pages of cards (server-api.md §2a): the business dashboard E1. Also the body of the login
 * response.
 */
public class Pages {

    private final StubServer server;

    Pages(StubServer server) {
        this.server = server;
        server.route("GET|POST", "/v17/org/([A-Z2-9]+)/dashboard",
                r -> dashboard(server.accounts.session(r, false)));
    }

    /** The dashboard of a user: a welcome card, the user's own tag and the business's tag. */
    public JsonObject dashboard(User user) {
        JsonArray cards = new JsonArray();
        cards.add(json("cardtype", "textcard", "cardID", 1, "title", "Welcome, " + user.name,
                "content", user.lastLoginAt == 0 ? "This is your first visit" : "Logged in as " + user.username));
        cards.add(tagCard(2, "My tag", user.tag));
        cards.add(tagCard(3, "About us", server.businessTag));
        return json("pagetype", 1, "title", "Dashboard", "isDashboard", true, "businesstagid", server.businessTag,
                "data", json("elements", cards, "actions", new JsonArray()));
    }

    /** A card that opens the tag's details card (E4) when tapped. */
    private JsonObject tagCard(int id, String title, String tag) {
        JsonArray actions = new JsonArray();
        actions.add(json("actionType", "FETCH", "title", "Open", "method", "GET", "data", "{}", "callOnCardClick", "1",
                "actionUrl", server.urlHost + "/v17/zvice/detailscard/" + tag));
        return json("cardtype", "basecard", "cardID", id, "title", title, "subtitle", server.urlHost + "/" + tag,
                "tagId", tag, "actions", actions);
    }
}
