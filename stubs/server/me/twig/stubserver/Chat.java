package me.twig.stubserver;

import static me.twig.stubserver.StubServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import me.twig.stubserver.Accounts.User;
import me.twig.stubserver.StubServer.ApiError;
import me.twig.stubserver.StubServer.Request;

/**
 * Card chat (server-api.md C6): a chat page (pagetype 11) per parent card, whose comments block
 * names where new comments go. Comments get increasing cardIDs; a post or a fetch with "cardid"
 * is answered with only the comments after it.
 */
public class Chat {

    /**
     * One stored comment; only mediaNames is filled after construction, by post.
     */
    private static class Comment {
        final int cardId;
        final User author;
        final String text, createdAt;
        final List<String> mediaNames = new ArrayList<>();

        Comment(int cardId, User author, String text, String createdAt) {
            this.cardId = cardId;
            this.author = author;
            this.text = text;
            this.createdAt = createdAt;
        }
    }

    private final StubServer server;
    private final Map<String, List<Comment>> rooms = new HashMap<>();
    /**
     * One counter for every room, so ids rise across the whole server: comments in room A, A, then
     * B get 1, 2, 3, and B's page after cardid 2 still shows its comment 3.
     */
    private int lastCardId;

    Chat(StubServer server) {
        this.server = server;
        // Group 1 of the path is the parent card id; a guest session is refused.
        server.route("GET|POST", "/v17/chat/page/([^/]+)", r -> page(r.param(1), server.accounts.session(r, false)));
        server.route("POST", "/v17/chat/comments/([^/]+)", this::comment);
    }

    void reset() {
        rooms.clear();
        lastCardId = 0;
    }

    public String pageUrl(String parentCardId) {
        return server.urlHost + "/v17/chat/page/" + parentCardId;
    }

    /** The whole chat of a parent card, oldest comment first. */
    private JsonObject page(String parentCardId, User user) {
        return chatPage(parentCardId, user, 0);
    }

    /** C6: stores the comment ("Text" and/or "media"), answers the comments after "cardid". */
    private JsonObject comment(Request r) throws ApiError {
        User user = server.accounts.session(r, false);
        String parentCardId = r.param(1);
        String text = r.str("Text");
        JsonElement media = r.body.get("media");
        // A missing, non-array or empty media value counts as no media.
        boolean hasMedia = media != null && media.isJsonArray() && media.getAsJsonArray().size() > 0;
        List<String> mediaNames = new ArrayList<>();
        if (hasMedia)
            for (JsonElement m : media.getAsJsonArray())
                mediaNames.add(m.getAsJsonObject().get("media_name").getAsString());
        // Blank text with no media stores nothing, yet the page is still answered, so a post that
        // carries only "cardid" works as a fetch.
        if ((text != null && !text.trim().isEmpty()) || hasMedia)
            post(parentCardId, user, text == null ? "" : text.trim(), mediaNames);
        JsonElement after = r.body.get("cardid");
        // A missing or JSON-null cardid gives 0; ids start at 1 after reset, so every comment is
        // returned.
        return chatPage(parentCardId, user, after == null || after.isJsonNull() ? 0 : after.getAsInt());
    }

    /** A comment on the chat of a parent card, as any member (or the app) posts it. */
    public void post(String parentCardId, User author, String text, List<String> mediaNames) {
        // The timestamp is formatted in UTC, whatever the host's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Comment comment = new Comment(++lastCardId, author, text, format.format(new Date()));
        comment.mediaNames.addAll(mediaNames);
        rooms.computeIfAbsent(parentCardId, k -> new ArrayList<>()).add(comment);
    }

    private JsonObject chatPage(String parentCardId, User user, int afterCardId) {
        JsonArray cards = new JsonArray();
        // An unknown parent card yields an empty elements array in an otherwise complete page.
        for (Comment c : rooms.getOrDefault(parentCardId, new ArrayList<>())) {
            if (c.cardId <= afterCardId)
                continue;
            JsonArray captions = new JsonArray();
            c.mediaNames.forEach(captions::add);
            cards.add(json("cardtype", "chatcard", "cardID", c.cardId, "title", c.author.name, "content", c.text,
                    "captions", captions, "chatCommentDateTime", c.createdAt, "showHeader", "true",
                    "align", c.author == user ? "right" : "left"));
        }
        // jsonData is the serialized JSON text, not a nested object.
        JsonObject comments = json("url", server.urlHost + "/v17/chat/comments/" + parentCardId, "method", "POST",
                "jsonData", json("parentCardId", parentCardId).toString());
        return json("pagetype", 11, "title", "Chat", "businesstagid", server.businessTag, "orgZviceID", server.businessTag,
                "pageParentCardId", parentCardId, "data", json("elements", cards, "comments", comments));
    }
}
