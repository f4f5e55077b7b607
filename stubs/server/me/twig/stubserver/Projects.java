package me.twig.stubserver;

import static me.twig.stubserver.StubServer.cardsPage;
import static me.twig.stubserver.StubServer.json;
import static me.twig.stubserver.StubServer.jsonArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.twig.stubserver.Accounts.User;
import me.twig.stubserver.StubServer.ApiError;
import me.twig.stubserver.StubServer.Request;

/**
 * The team's projects (server-api.md C1 with pageContext "myProjects"): the project list, marked
 * for offline use, narrowed by the status filter its tabs send; each project card keeps its input
 * offline ("Add note") and opens the project's chat (Chat). A project's page lists its tasks,
 * narrowed by `page` {"status":[..]}, and the other users the server holds, each with a MESSAGE
 * action to chat with them.
 */
public class Projects {

    public static class Project {
        public final int id;
        public final String title, status;
        /** Task title → status. */
        public final Map<String, String> tasks = new LinkedHashMap<>();
        /** The bodies of the notes added to it. */
        public final List<JsonObject> notes = new ArrayList<>();

        Project(int id, String title, String status, String... tasksAndStatuses) {
            this.id = id;
            this.title = title;
            this.status = status;
            for (int i = 0; i < tasksAndStatuses.length; i += 2)
                tasks.put(tasksAndStatuses[i], tasksAndStatuses[i + 1]);
        }
    }

    private final StubServer server;
    public final List<Project> projects = new ArrayList<>();

    Projects(StubServer server) {
        this.server = server;
        server.route("GET|POST", "/v17/projects", this::list);
        server.route("GET|POST", "/v17/projects/page", this::page);
        server.route("POST", "/v17/projects/note", this::note);
    }

    void reset() {
        projects.clear();
        projects.add(new Project(1, "Shop fit-out", "Active", "Order shelves", "Active", "Paint walls", "Assigned", "Measure floor", "Completed"));
        projects.add(new Project(2, "Spring sale", "Active (Delayed)", "Print flyers", "Delayed"));
        projects.add(new Project(3, "Stocktake", "Completed", "Count stock", "Completed"));
    }

    /** The chat room of a project, as Chat keys it. */
    public static String chatRoom(int projectId) {
        return "project" + projectId;
    }

    private Project project(Request r) throws ApiError {
        String id = r.query.get("project");
        for (Project project : projects)
            if (String.valueOf(project.id).equals(id))
                return project;
        throw new ApiError(StubServer.BAD_REQUEST, "No project " + id);
    }

    /** The statuses of a {"status":[..]} parameter; none means every status. */
    private static Set<String> statuses(String param) {
        Set<String> wanted = new LinkedHashSet<>();
        if (param != null && param.startsWith("{"))
            for (JsonElement s : new JsonParser().parse(param).getAsJsonObject().getAsJsonArray("status"))
                wanted.add(s.getAsString());
        return wanted;
    }

    /** The projects of the statuses in `filter`, as cards kept for offline use. */
    private JsonObject list(Request r) throws ApiError {
        User user = server.accounts.session(r, false);
        Set<String> wanted = statuses(r.query.get("filter"));
        JsonArray cards = new JsonArray();
        for (Project project : projects) {
            if (!wanted.isEmpty() && !wanted.contains(project.status))
                continue;
            JsonArray actions = jsonArray(server.entry.input("Add note", "/v17/projects/note?project=" + project.id,
                    Entry.widget("EditText", "ID", "note", "REQUIRED", "true"),
                    Entry.widget("UploadFileWidget", "ID", "files", "TEXT", "Pick", "MULTI_UPLOAD_ENABLED", "true", "UPLOAD_TO_API_FIRST", "true",
                            "UPLOAD_URL", server.sink.url("upload", "project" + project.id), "UPLOAD_HTTP_METHOD", "POST")),
                    json("actionType", "FETCH", "title", "Chat", "method", "GET", "callOnCardClick", "0",
                            "actionUrl", server.chat.pageUrl(chatRoom(project.id))));
            cards.add(json("cardtype", "textcard", "cardID", project.id, "wid", project.id, "title", project.title,
                    "content", project.tasks.size() + " tasks, " + project.notes.size() + " notes", "saveCardOffline", true,
                    "cturl", server.urlHost + "/v17/projects/page?project=" + project.id, "ctmethod", "GET", "ctjsondata", "{}",
                    "actions", actions));
        }
        JsonObject page = cardsPage("My projects", 1, cards);
        page.addProperty("pageContext", "myProjects");
        page.addProperty("saveOffline", true);
        page.add("users", jsonArray(json("usertagid", user.tag, "usertagtitle", user.name, "selected", "true")));
        return page;
    }

    /** A project's tasks of the statuses in `page`, then the other users, each to message. */
    private JsonObject page(Request r) throws ApiError {
        User user = server.accounts.session(r, false);
        Project project = project(r);
        Set<String> wanted = statuses(r.query.get("page"));
        JsonArray cards = new JsonArray();
        for (Map.Entry<String, String> task : project.tasks.entrySet())
            if (wanted.isEmpty() || wanted.contains(task.getValue()))
                cards.add(json("cardtype", "textcard", "cardID", 100 + cards.size(), "title", task.getKey(), "content", task.getValue(),
                        "cardMeta", json("status", task.getValue())));
        for (User member : server.accounts.users())
            if (member != user)
                cards.add(json("cardtype", "textcard", "cardID", 100 + cards.size(), "title", member.name, "content", member.username,
                        "actions", jsonArray(json("actionType", "MESSAGE", "title", "Message", "callOnCardClick", "0",
                                "data", json("emailto", member.username, "nameto", member.name).toString()))));
        return cardsPage(project.title, 1, cards);
    }

    /** C4 of "Add note": keeps the note and its files on the project. */
    private JsonObject note(Request r) throws ApiError {
        server.accounts.session(r, false);
        r.need("note");
        project(r).notes.add(r.body);
        return json("refresh", true);
    }
}
