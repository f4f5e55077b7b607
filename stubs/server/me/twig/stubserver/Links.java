package me.twig.stubserver;

import static me.twig.stubserver.StubServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import me.twig.stubserver.Accounts.User;

/**
 * Pages that links and QR codes lead to (server-api.md E5): a tag's page at URL_HOST/<TAG> and
 * its shared form URL_HOST/v17/share/<TAG>. The guest session may open them (the login screens'
 * preview of a scanned code or a clicked link).
 */
public class Links {

    private final StubServer server;

    Links(StubServer server) {
        this.server = server;
        server.route("GET", "/(?:v17/share/)?([A-HJ-NP-Z2-9]{13})", this::tagPage);
    }

    /** The card of the user or business that owns the tag. */
    private JsonObject tagPage(StubServer.Request r) throws StubServer.ApiError {
        server.accounts.session(r, true);
        String tag = r.param(1);
        User owner = server.accounts.userByTag(tag);
        String title;
        if (owner != null)
            title = owner.name;
        else if (tag.equals(server.businessTag))
            title = "Our business";
        else
            throw new StubServer.ApiError(StubServer.BAD_REQUEST, "No such tag");
        JsonArray cards = new JsonArray();
        cards.add(json("cardtype", "basecard", "cardID", 1, "title", title, "subtitle", server.urlHost + "/" + tag, "tagId", tag));
        return json("pagetype", 1, "title", title, "data", json("elements", cards, "actions", new JsonArray()));
    }
}
