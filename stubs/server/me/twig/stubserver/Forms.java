package me.twig.stubserver;

import static me.twig.stubserver.StubServer.json;
import static me.twig.stubserver.StubServer.jsonArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.twig.stubserver.StubServer.ApiError;
import me.twig.stubserver.StubServer.Request;

/**
 * Forms of the stand-in server (server-api.md C2, C3, C8): the templates the form designer saves,
 * the filled forms users submit and the suggestion lists that auto-complete fields search, with
 * the list pages built from them.
 */
public class Forms {

    private final StubServer server;
    /** Saved form templates (C3) by id, in the order they were first saved. */
    public final Map<String, JsonObject> templates = new LinkedHashMap<>();
    /** Submitted forms (C2) by form id; each entry is {form, users} as it arrived. */
    public final Map<String, List<JsonObject>> submissions = new HashMap<>();
    /** Suggestion lists (C8) by source; each entry {title, subtitle, imgurl, select}. */
    public final Map<String, List<JsonObject>> suggestions = new HashMap<>();

    Forms(StubServer server) {
        this.server = server;
        server.route("POST|PUT", "/v17/form/template(?:/(\\w+))?", this::saveTemplate);
        server.route("GET|POST", "/v17/form/templates", this::templatesPage);
        server.route("POST|PUT", "/v17/form/submit/(\\w+)", this::submit);
        server.route("GET|POST", "/v17/form/submissions/(\\w+)", this::submissionsPage);
        server.route("POST", "/v17/suggest/(\\w+)", this::suggest);
    }

    void reset() {
        templates.clear();
        submissions.clear();
        suggestions.clear();
    }

    /** C3: a new template, or the template of that id replaced. */
    private JsonObject saveTemplate(Request r) throws ApiError {
        server.accounts.session(r, false);
        r.need("FormTitle");
        String id = r.path.endsWith("/template") ? String.valueOf(templates.size() + 1) : r.param(1);
        templates.put(id, complete(id, r.body));
        return json("refresh", true);
    }

    /**
     * Gives the template what the designer leaves to the server and the fill screen needs: the
     * form id, and on the section and every field a FormMetaID, DataType, ValueType, Value,
     * LinkedTo, Required (0), Hint ("") and DefaultValue (null) where the designer wrote none.
     */
    private static JsonObject complete(String id, JsonObject form) {
        form.addProperty("FormID", id);
        JsonArray sections = form.has("Elements") ? form.getAsJsonArray("Elements") : new JsonArray();
        List<JsonObject> elements = new ArrayList<>(fields(form));
        if (sections.size() > 0 && sections.get(0).isJsonObject())
            elements.add(0, sections.get(0).getAsJsonObject());
        int n = 0;
        for (JsonObject element : elements) {
            n++;
            if (!element.has("FormMetaID"))
                element.addProperty("FormMetaID", id + "-" + n);
            if (!element.has("DataType"))
                element.addProperty("DataType", "TEXT");
            if (!element.has("ValueType"))
                element.addProperty("ValueType", "VALUE");
            if (!element.has("Value"))
                element.add("Value", JsonNull.INSTANCE);
            if (!element.has("LinkedTo"))
                element.add("LinkedTo", JsonNull.INSTANCE);
            if (!element.has("Required"))
                element.addProperty("Required", 0);
            if (!element.has("Hint"))
                element.addProperty("Hint", "");
            if (!element.has("DefaultValue"))
                element.add("DefaultValue", JsonNull.INSTANCE);
        }
        return form;
    }

    /** The saved templates, one card each, to fill, edit or see the submissions of. */
    private JsonObject templatesPage(Request r) throws ApiError {
        Accounts.User user = server.accounts.session(r, false);
        JsonArray cards = new JsonArray();
        for (Map.Entry<String, JsonObject> e : templates.entrySet()) {
            JsonObject form = e.getValue();
            JsonArray actions = new JsonArray();
            actions.add(action("SUBMIT_FORM", "Fill", "/v17/form/submit/" + e.getKey(), form.toString()));
            actions.add(action("EDIT_FORM", "Edit", "/v17/form/template/" + e.getKey(), form.toString()));
            actions.add(action("FETCH", "Submissions", "/v17/form/submissions/" + e.getKey(), "{}"));
            cards.add(json("cardtype", "formcard", "cardID", cards.size() + 1, "title", str(form, "FormTitle"),
                    "subtitle", str(form, "FormDescription"), "content", String.join(", ", labels(form)),
                    "actions", actions));
        }
        // A new form's auto search fields may search any suggestion source the server holds (C8).
        JsonArray sources = new JsonArray();
        for (String source : suggestions.keySet())
            sources.add(json("DataSourceName", source, "DisplayName", source, "DataSourceKey", source,
                    "Url", server.urlHost + "/v17/suggest/" + source, "Method", "POST", "JsonData", "{}",
                    "Columns", jsonArray(json("DisplayName", "Title", "ColumnName", "title", "Query", "")).toString()));
        JsonArray dataSource = jsonArray(json("ElementType", "AUTO_COMPLETE", "AllowMultiple", false, "Notify", false,
                "AllowUserInput", false, "Editable", true, "ElementDataSource", sources));
        // Its admin lists pick people and groups from the suggestion source "admins" (entries with a type).
        JsonObject admins = json("ElementDataSource", json("Url", server.urlHost + "/v17/suggest/admins", "Method", "POST", "JsonData", "{}"));
        JsonArray pageActions = new JsonArray();
        pageActions.add(action("ADD_FORM", "New form", "/v17/form/template", json("FormTitle", "", "MetaData", new JsonObject(),
                "Elements", new JsonArray(), "DataSource", dataSource, "TempAdminDataSource", admins).toString()));
        // A form is filled for the user or the team, as the context bar selects.
        return json("pagetype", 1, "title", "Forms", "data", json("elements", cards, "actions", pageActions),
                "users", server.pages.contextUsers(user, user.tag));
    }

    /** C2: the filled form is kept; the answer sends the app on to the form's list page. */
    private JsonObject submit(Request r) throws ApiError {
        server.accounts.session(r, false);
        r.need("FormTitle");
        String id = r.param(1);
        JsonObject entry = json("form", r.body, "users", r.query.get("users"));
        submissions.computeIfAbsent(id, k -> new ArrayList<>()).add(entry);
        return json("refresh", true, "url", server.urlHost + "/v17/form/submissions/" + id, "method", "GET",
                "jsonData", "{}");
    }

    /** One card per submission of the form, showing each field's label and value. */
    private JsonObject submissionsPage(Request r) throws ApiError {
        server.accounts.session(r, false);
        List<JsonObject> list = submissions.getOrDefault(r.param(1), new ArrayList<>());
        JsonArray cards = new JsonArray();
        String title = templates.containsKey(r.param(1)) ? str(templates.get(r.param(1)), "FormTitle") : null;
        for (JsonObject entry : list) {
            JsonObject form = entry.getAsJsonObject("form");
            title = str(form, "FormTitle");
            StringBuilder content = new StringBuilder();
            for (JsonObject field : fields(form)) {
                String value = str(field, "Value");
                // An uploaded file is shown by its name, not its bytes.
                if ("UPLOAD_FILE_IMAGE".equals(str(field, "ElementType")) && field.get("MetaData").isJsonObject())
                    value = str(field.getAsJsonObject("MetaData"), "media_name");
                if (value != null)
                    content.append(content.length() == 0 ? "" : "\n").append(str(field, "FieldLabel")).append(": ").append(value);
            }
            String users = entry.has("users") ? selectedUser(entry.get("users").getAsString()) : null;
            cards.add(json("cardtype", "textcard", "cardID", cards.size() + 1, "title", "Submission " + (cards.size() + 1),
                    "subtitle", users == null ? null : "For " + users, "content", content.toString()));
        }
        return StubServer.cardsPage(title, 1, cards);
    }

    /** C8: the entries of the source whose title holds the query, ignoring case. */
    private JsonObject suggest(Request r) throws ApiError {
        server.accounts.session(r, false);
        String query = r.need("searchQuery").toLowerCase();
        JsonArray found = new JsonArray();
        for (JsonObject entry : suggestions.getOrDefault(r.param(1), new ArrayList<>()))
            if (str(entry, "title").toLowerCase().contains(query))
                found.add(entry);
        return json("data", json("elements", found));
    }

    private JsonObject action(String type, String title, String path, String data) {
        return json("actionType", type, "title", title, "actionUrl", server.urlHost + path, "method", "POST",
                "data", data, "callOnCardClick", "0");
    }

    /** The fields of the form's first section, as SubmitFormActivity renders them. */
    static List<JsonObject> fields(JsonObject form) {
        List<JsonObject> fields = new ArrayList<>();
        JsonArray sections = form.has("Elements") ? form.getAsJsonArray("Elements") : new JsonArray();
        if (sections.size() > 0 && sections.get(0).isJsonObject() && sections.get(0).getAsJsonObject().has("Elements"))
            for (JsonElement e : sections.get(0).getAsJsonObject().getAsJsonArray("Elements"))
                fields.add(e.getAsJsonObject());
        return fields;
    }

    private static List<String> labels(JsonObject form) {
        List<String> labels = new ArrayList<>();
        for (JsonObject field : fields(form))
            labels.add(str(field, "FieldLabel"));
        return labels;
    }

    private static String selectedUser(String users) {
        try {
            return str(new JsonParser().parse(users).getAsJsonObject(), "selected");
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
