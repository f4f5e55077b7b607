package me.twig.stubserver;

import static me.twig.stubserver.StubServer.cardsPage;
import static me.twig.stubserver.StubServer.json;
import static me.twig.stubserver.StubServer.jsonArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import me.twig.stubserver.StubServer.ApiError;
import me.twig.stubserver.StubServer.Request;

/**
 * Calendar, Gantt, table and chart pages (server-api.md C1 of pagetypes 8, 13, 14; C17, C18),
 * all computed from the events and the project tasks this part holds: the calendar month at
 * /v17/views/calendar (?filter={year,month}), an event's page, the Gantt page and the
 * page of the task cards, the task table (a tab with or without its charts), the report page of
 * pagetype 13, a page of chart cards over the tasks whose values open each task's page, and the
 * tasks' chart as an HTML page at /v17/views/gantt.html for the web view.
 */
public class Views {

    /** A project task: a Gantt row, a table row and a value in each chart. */
    public static class Task {
        public final String title, start, end, status;
        public final int percent;
        public final boolean critical;

        public Task(String title, String start, String end, String status, int percent, boolean critical) {
            this.title = title;
            this.start = start;
            this.end = end;
            this.status = status;
            this.percent = percent;
            this.critical = critical;
        }

        int days() {
            return (int) ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end)) + 1;
        }
    }

    private final StubServer server;
    /** Calendar events as the app reads them (id, title, "yyyy-MM-dd HH:mm:ss" UTC times, allDay, color). */
    public final List<JsonObject> events = new ArrayList<>();
    public final List<Task> tasks = new ArrayList<>();

    Views(StubServer server) {
        this.server = server;
        server.route("GET|POST", "/v17/views/calendar", this::calendar);
        server.route("GET|POST", "/v17/views/event/(\\d+)", r -> cardsPage("Event", 1, jsonArray(eventCard(event(r.param(1))))));
        server.route("GET|POST", "/v17/views/gantt", r -> cardsPage("Timeline", 14, taskCards()));
        server.route("GET|POST", "/v17/views/tasks", r -> cardsPage("Tasks", 1, taskCards()));
        server.route("GET|POST", "/v17/views/task/(\\d+)", r -> cardsPage("Task", 1, jsonArray(taskCard(task(r.param(1))))));
        server.route("GET|POST", "/v17/views/table", r -> tableTab(r.query.containsKey("charts")));
        server.route("GET|POST", "/v17/views/reports", r -> json("pagetype", 13, "title", "Reports", "data", json(
                "elements", chartCards(), "actions", new JsonArray(), "table", reportTabs())));
        server.route("GET|POST", "/v17/views/charts", r -> cardsPage("Charts", 1, chartCards()));
        server.route("GET", "/v17/views/gantt\\.html", r -> ganttHtml());
    }

    void reset() {
        events.clear();
        tasks.clear();
        tasks.add(new Task("Design", "2026-01-05", "2026-01-09", "Completed", 100, false));
        tasks.add(new Task("Build", "2026-01-08", "2026-01-20", "Active", 40, true));
        tasks.add(new Task("Test", "2026-01-18", "2026-01-25", "Active", 0, false));
    }

    public String url(String path) {
        return server.urlHost + "/v17/views/" + path;
    }

    /** Adds an event; its id is its place in the list. */
    public JsonObject addEvent(String title, String start, String end, boolean allDay) {
        synchronized (server) {
            JsonObject event = json("id", events.size() + 1, "title", title, "description", "About " + title, "location", "Room 1",
                    "startDateTime", start, "endDateTime", end, "allDay", allDay ? "YES" : "NO", "color", "#3366CC");
            events.add(event);
            return event;
        }
    }

    private JsonObject event(String id) throws ApiError {
        int n = Integer.parseInt(id);
        if (n < 1 || n > events.size())
            throw new ApiError(StubServer.BAD_REQUEST, "No event " + id);
        return events.get(n - 1);
    }

    private Task task(String id) throws ApiError {
        int n = Integer.parseInt(id);
        if (n >= tasks.size())
            throw new ApiError(StubServer.BAD_REQUEST, "No task " + id);
        return tasks.get(n);
    }

    /**
     * The month of the filter the app sends ({"year","month"}, month 1..12), else this month: the
     * events starting or ending in it, tap opening the event's page, a long press told to the sink.
     */
    private JsonObject calendar(Request r) throws ApiError {
        server.accounts.session(r, false);
        LocalDate now = LocalDate.now();
        String month = String.format("%04d-%02d", now.getYear(), now.getMonthValue());
        if (r.query.get("filter") != null) {
            JsonObject filter = new JsonParser().parse(r.query.get("filter")).getAsJsonObject();
            month = String.format("%04d-%02d", filter.get("year").getAsInt(), filter.get("month").getAsInt());
        }
        JsonArray cards = new JsonArray();
        for (JsonObject event : events)
            if (event.get("startDateTime").getAsString().startsWith(month) || event.get("endDateTime").getAsString().startsWith(month))
                cards.add(eventCard(event));
        JsonObject page = cardsPage("Calendar", 8, cards);
        page.addProperty("next_page", url("calendar"));
        return page;
    }

    private JsonObject eventCard(JsonObject event) {
        String id = event.get("id").getAsString();
        return json("cardtype", "calendareventcard", "cardID", Integer.parseInt(id), "title", event.get("title").getAsString(),
                "content", event.toString(), "cturl", url("event/" + id), "ctmethod", "GET", "ctjsondata", "{}",
                "lngCtUrl", server.sink.url("longpress", id), "lngCtMethod", "POST", "lngCtJsondata", "{}");
    }

    private JsonArray taskCards() {
        JsonArray cards = new JsonArray();
        for (int i = 0; i < tasks.size(); i++)
            cards.add(taskCard(tasks.get(i)));
        return cards;
    }

    private JsonObject taskCard(Task task) {
        return json("cardtype", "textcard", "cardID", tasks.indexOf(task) + 1, "title", task.title, "subtitle", task.status,
                "content", task.percent + "% done", "cardMeta", json("status", task.status, "startDate", task.start,
                        "endDate", task.end, "percentCompleted", task.percent, "critical", task.critical));
    }

    /** The tasks as a table: names on the left, their fields on the right, a row per task. */
    private JsonObject table() {
        JsonArray left = new JsonArray(), right = new JsonArray();
        for (Task task : tasks) {
            left.add(json("title", task.title));
            for (String cell : new String[]{task.status, task.start, task.end, task.percent + "%"})
                right.add(json("title", cell));
        }
        JsonArray headers = new JsonArray();
        for (String header : new String[]{"Status", "Start", "End", "Done"})
            headers.add(header);
        return json("leftHeaders", jsonArray(new JsonPrimitive("Task")), "rightHeaders", headers,
                "leftCellsData", left, "rightCellsData", right);
    }

    /** The table tab: with charts, the table inside an on-demand action plus a status filter and a Gantt chart. */
    private JsonObject tableTab(boolean charts) {
        if (!charts)
            return table();
        JsonObject config = json("filters", jsonArray(json("header", "Status")), "charts", jsonArray(json("type", "gannt",
                "chartMaps", json("title", "Task", "startDate", "Start", "endDate", "End", "status", "Status"))));
        return json("data", json("ondemand_action", jsonArray(json("actionType", "SHOW_TABLE", "title", "Tasks",
                "callOnCardClick", "0", "data", table().toString())), "tableUIConfig", config));
    }

    private JsonObject reportTabs() {
        return json("tabs", jsonArray(
                json("title", "Tasks", "type", "table", "url", url("table?charts=1"), "method", "GET", "jsondata", "{}"),
                json("title", "Plain", "url", url("table"), "method", "GET", "jsondata", "{}"),
                json("title", "Timeline", "type", "gantt", "url", url("tasks"), "method", "GET", "jsondata", "{}")));
    }

    /** The tasks as an HTML table, each with its dates and a bar as long as its days, filled as far as it is done. */
    private JsonObject ganttHtml() {
        StringBuilder rows = new StringBuilder();
        for (Task task : tasks)
            rows.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td><div style=\"width:%dem;background:#BBDEFB\">"
                    + "<div style=\"width:%d%%;background:#1565C0\">%d%%</div></div></td></tr>", task.title, task.start, task.end, task.days(), task.percent, task.percent));
        return json("html", "<html><body><table><tr><th>Task</th><th>Start</th><th>End</th><th>Done</th></tr>" + rows + "</table></body></html>");
    }

    /** An entry per task: its place, a value, the status colour, and its page as the tap's target. */
    private JsonArray entries(boolean days) {
        JsonArray entries = new JsonArray();
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            int value = days ? task.days() : task.percent;
            entries.add(json("xValue", i, "yValue", value,
                    "color", task.status.equals("Completed") ? "#2E7D32" : "#1565C0",
                    "extra", json("url", url("task/" + i), "method", "GET", "jsonData", "{}", "desc", task.title)));
        }
        return entries;
    }

    private JsonObject chart(String title, String postY, Object... data) {
        JsonObject chart = json("title", title, "xAxisTitle", "Task", "yAxisTitle", postY.trim(), "formatType", "plain",
                "preX", "#", "postY", postY, "showXYMarker", true, "showFloatVal", false,
                "chartLegend", jsonArray(json("label", "Completed", "color", "#2E7D32"), json("label", "Active", "color", "#1565C0")));
        for (int i = 0; i < data.length; i += 2)
            chart.add((String) data[i], (JsonElement) data[i + 1]);
        return chart;
    }

    /** Line (done and days), bar (done), horizontal bar (days) and grouped bar (done by days) charts of the tasks. */
    private JsonArray chartCards() {
        JsonArray lines = jsonArray(json("chartEntries", entries(false), "lineColor", "#1565C0", "circleColor", "#1565C0"),
                json("chartEntries", entries(true), "lineColor", "#2E7D32", "circleColor", "#2E7D32"));
        JsonArray groups = new JsonArray();
        groups.add(entries(false));
        groups.add(entries(true));
        JsonArray cards = new JsonArray();
        cards.add(json("cardtype", "chartcard", "cardID", 1, "title", "Progress", "chartData", chart("Progress", " %", "lineChartEntries", lines)));
        cards.add(json("cardtype", "chartcard", "cardID", 2, "title", "Done", "chartData", chart("Done", " %", "chartEntries", entries(false))));
        cards.add(json("cardtype", "chartcard", "cardID", 3, "title", "Days", "layout", "horizontal", "chartData", chart("Days", " d", "chartEntries", entries(true))));
        cards.add(json("cardtype", "chartcard", "cardID", 4, "title", "Done and days", "chartData", chart("Done and days", " %", "barGroupEntries", groups)));
        JsonArray actions = jsonArray(
                json("actionType", "SHOW_TABLE", "title", "Table", "callOnCardClick", "0", "data", table().toString()),
                json("actionType", "HTML_CHARTS", "title", "Timeline chart", "callOnCardClick", "0", "data", url("gantt.html")));
        cards.add(json("cardtype", "textcard", "cardID", 5, "title", "Task report", "content", tasks.size() + " tasks", "actions", actions));
        return cards;
    }


}
