/*
 * Stand-in for the TwigMe server, the backend the app talks to (users and sessions, pages of
 * cards, forms), which can't be had. Plain JDK com.sun.net.httpserver on the loopback address
 * that res/raw/config.properties names (protocol + domain). It keeps everything in memory and
 * computes each answer from what it holds. The tests start it per class and reset it per test.
 *
 * Every answer is a JSON object: {"error":false,...} on success, or
 * {"error":true,"error_code":n,"message":"..."} (thrown as ApiError by the handlers).
 * Routes are added with route(methods, pathRegex, handler); Accounts, Pages, Links, Sink,
 * Chat and Forms add theirs. Uploaded files are served as bytes at /files/{n}; an answer
 * {"html": page} is sent as that HTML page.
 */
package me.twig.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** Error codes the app knows (server-api.md §0); the others are this server's own. */
    public static final int NOT_ACTIVATED_EMAIL = 1;
    public static final int WRONG_CREDENTIALS = 2;
    public static final int SESSION_INVALID = 3;
    public static final int NOT_ACTIVATED_MOBILE = 4;
    public static final int AUTO_LOGOUT = 5;
    public static final int BAD_OTP = 6;
    public static final int BAD_REQUEST = 7;

    public interface Handler {
        JsonObject handle(Request request) throws ApiError;
    }

    public static class ApiError extends Exception {
        final int code;
        final JsonObject data;

        public ApiError(int code, String message) {
            this(code, message, null);
        }

        public ApiError(int code, String message, JsonObject data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final JsonObject body;
        /** The body as sent (E13 posts a bare array). */
        public final String text;
        public final String token;
        /** The app's version, from the appversion header. */
        public final String appVersion;
        private final Matcher matcher;

        Request(String method, String path, String rawQuery, JsonObject body, String text, String token, String appVersion, Matcher matcher) {
            this.method = method;
            this.appVersion = appVersion;
            this.text = text;
            this.path = path;
            this.body = body;
            this.token = token;
            this.matcher = matcher;
            if (rawQuery != null)
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
        }

        /** The n-th group of the route's path pattern, URL-decoded. */
        public String param(int n) {
            return decode(matcher.group(n));
        }

        /** A string field of the body; null when absent or JSON null. */
        public String str(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        /** A string field that must be there. */
        public String need(String key) throws ApiError {
            String value = str(key);
            if (value == null || value.isEmpty())
                throw new ApiError(BAD_REQUEST, "Missing " + key);
            return value;
        }
    }

    private static class Route {
        final List<String> methods;
        final Pattern path;
        final Handler handler;

        Route(String methods, String path, Handler handler) {
            this.methods = List.of(methods.split("\\|"));
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final String host;
    private final int port;
    /** protocol + domain, as the app builds its URLs. */
    public final String urlHost;
    public final String businessTag;
    /** The app's own version (versionName of its manifest). */
    public final String appVersion;
    public final Accounts accounts;
    public final Pages pages;
    public final Sink sink;
    public final Chat chat;
    public final Scans scans;
    public final Forms forms;
    public final Entry entry;
    public final Locations locations;
    public final Views views;
    public final Projects projects;
    private HttpServer server;

    /** Reads the address from the app's config (run from the project root, as Maven does). */
    public StubServer() throws IOException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("src/main/res/raw/config.properties")) {
            config.load(in);
        }
        String domain = config.getProperty("domain");
        urlHost = config.getProperty("protocol") + domain;
        businessTag = config.getProperty("business_tag_id");
        host = domain.substring(0, domain.indexOf(':'));
        port = Integer.parseInt(domain.substring(domain.indexOf(':') + 1));
        Matcher version = Pattern.compile("android:versionName=\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8));
        appVersion = version.find() ? version.group(1) : null;
        accounts = new Accounts(this);
        pages = new Pages(this);
        new Links(this);
        sink = new Sink(this);
        chat = new Chat(this);
        scans = new Scans(this);
        forms = new Forms(this);
        entry = new Entry(this);
        locations = new Locations(this);
        views = new Views(this);
        projects = new Projects(this);
    }

    public void route(String methods, String pathRegex, Handler handler) {
        routes.add(new Route(methods, pathRegex, handler));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets everything: users, sessions, OTPs and all other state. */
    public synchronized void reset() {
        accounts.reset();
        pages.reset();
        sink.reset();
        chat.reset();
        scans.reset();
        forms.reset();
        entry.reset();
        locations.reset();
        views.reset();
        projects.reset();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getRawPath();
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
        // An uploaded file (C7) is served as its bytes, not as JSON.
        if (method.equals("GET") && path.matches("/files/\\d+")) {
            byte[] file;
            synchronized (this) {
                file = sink.fileBytes(Integer.parseInt(path.substring("/files/".length())));
            }
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (file != null)
                    out.write(file);
            }
            return;
        }
        JsonObject answer;
        int status = 200;
        synchronized (this) {
            try {
                JsonObject body = text.startsWith("{") ? new JsonParser().parse(text).getAsJsonObject() : new JsonObject();
                answer = null;
                for (Route route : routes) {
                    Matcher m = route.path.matcher(path);
                    if (route.methods.contains(method) && m.matches()) {
                        Request request = new Request(method, path, exchange.getRequestURI().getRawQuery(), body, text,
                                exchange.getRequestHeaders().getFirst("token"), exchange.getRequestHeaders().getFirst("appversion"), m);
                        answer = route.handler.handle(request);
                        break;
                    }
                }
                if (answer == null) {
                    status = 404;
                    throw new ApiError(BAD_REQUEST, "No route for " + method + " " + path);
                }
                if (!answer.has("error"))
                    answer.addProperty("error", false);
            } catch (ApiError e) {
                answer = json("error", true, "error_code", e.code, "message", e.getMessage());
                if (e.data != null)
                    answer.add("data", e.data);
            } catch (RuntimeException e) {
                status = 500;
                answer = json("error", true, "error_code", BAD_REQUEST, "message", String.valueOf(e));
            }
        }
        boolean html = answer.has("html");
        byte[] bytes = (html ? answer.get("html").getAsString() : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON array of the elements. */
    public static JsonArray jsonArray(JsonElement... elements) {
        JsonArray array = new JsonArray();
        for (JsonElement e : elements)
            array.add(e);
        return array;
    }

    /** A page of cards of that type, with no page actions. */
    public static JsonObject cardsPage(String title, int pagetype, JsonArray cards) {
        return json("pagetype", pagetype, "title", title, "data", json("elements", cards, "actions", new JsonArray()));
    }

    /** A JSON object from key, value pairs (strings, numbers, booleans, JSON elements). */
    public static JsonObject json(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            String key = (String) keysAndValues[i];
            if (v instanceof JsonElement) o.add(key, (JsonElement) v);
            else if (v instanceof Number) o.add(key, new JsonPrimitive((Number) v));
            else if (v instanceof Boolean) o.add(key, new JsonPrimitive((Boolean) v));
            else if (v != null) o.add(key, new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
