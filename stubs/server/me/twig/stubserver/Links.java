package me.twig.stubserver;

import static me.twig.stubserver.StubServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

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

    /** The card of the tag, as the tag store or its owner's account gives it (Pages). */
    private JsonObject tagPage(StubServer.Request r) throws StubServer.ApiError {
        User user = server.accounts.session(r, true);
        JsonArray cards = server.pages.tagCards(user, List.of(r.param(1)));
        if (cards.size() == 0)
            throw new StubServer.ApiError(StubServer.BAD_REQUEST, "No such tag");
        String title = cards.get(0).getAsJsonObject().get("title").getAsString();
        return StubServer.cardsPage(title, 1, cards);
    }
}
