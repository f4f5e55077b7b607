/*
 * Part of the stand-in TwigMe server (see StubServer): the data entry routes behind products and
 * the photo album.
 */
package me.twig.stubserver;

import static me.twig.stubserver.StubServer.json;
import static me.twig.stubserver.StubServer.jsonArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.twig.stubserver.StubServer.ApiError;
import me.twig.stubserver.StubServer.Request;

/**
 * Data entry of the stand-in server: products (server-api.md C16, with E15 category filters and
 * the category search, C8) and a photo album whose photos come from the upload widget (files
 * stored by Sink, C7) and whose images carry per-image actions.
 */
public class Entry {

    private final StubServer server;
    /** Categories by value: {title, filter (the filter definitions, E15)}. */
    public final Map<String, JsonObject> categories = new LinkedHashMap<>();
    /** Saved products (C16) by id, as they arrived. */
    public final Map<String, JsonObject> products = new LinkedHashMap<>();
    /** Album photos, each {file_url, media_name, caption}. */
    public final List<JsonObject> photos = new ArrayList<>();

    Entry(StubServer server) {
        this.server = server;
        server.route("GET|POST", "/v17/entry/products", this::productsPage);
        server.route("POST|PUT", "/v17/entry/product(?:/(\\w+))?", this::saveProduct);
        server.route("POST", "/v17/entry/categories", this::searchCategories);
        server.route("POST", "/v17/products/filters", this::filters);
        server.route("GET|POST", "/v17/entry/album", this::albumPage);
        server.route("POST", "/v17/entry/photos", this::addPhotos);
        server.route("POST", "/v17/entry/photo/(\\d+)/caption", this::caption);
    }

    void reset() {
        categories.clear();
        products.clear();
        photos.clear();
    }

    /** A card to add products, then one card per product with its EDIT_PRODUCT and share actions. */
    private JsonObject productsPage(Request r) throws ApiError {
        server.accounts.session(r, false);
        JsonArray cards = new JsonArray();
        JsonArray add = new JsonArray();
        add.add(action("ADD_PRODUCT", "Add product", productData("/v17/entry/product", false).toString()));
        cards.add(json("cardtype", "textcard", "cardID", 1, "title", "Products", "content", products.size() + " products", "actions", add));
        for (Map.Entry<String, JsonObject> e : products.entrySet()) {
            JsonObject p = e.getValue();
            JsonObject category = categories.get(p.get("category").getAsString());
            JsonArray filter = new JsonArray();
            for (JsonElement f : new JsonParser().parse(category.get("filter").getAsString()).getAsJsonArray()) {
                JsonObject shown = f.getAsJsonObject().deepCopy();
                JsonElement value = p.getAsJsonObject("filter").get(shown.get("field_name").getAsString());
                if (value != null)
                    shown.addProperty("selected_val", value.getAsString());
                filter.add(shown);
            }
            JsonObject data = productData("/v17/entry/product/" + e.getKey(), true);
            data.addProperty("name", p.get("title").getAsString());
            for (String key : new String[]{"brand", "mrp", "msp", "desc"})
                data.addProperty(key, p.get(key).getAsString());
            data.add("category", json("name", category.get("title").getAsString(), "value", p.get("category").getAsString()));
            data.addProperty("filter", filter.toString());
            JsonArray actions = new JsonArray();
            actions.add(action("EDIT_PRODUCT", "Edit", data.toString()));
            JsonObject share = action("NATIVE", "Share", json("name", "product-" + e.getKey(), "shareText",
                    p.get("title").getAsString() + " by " + p.get("brand").getAsString() + ", MRP " + p.get("mrp").getAsString()).toString());
            share.addProperty("actionNative", "android.intent.action.SEND");
            actions.add(share);
            cards.add(json("cardtype", "textcard", "cardID", cards.size() + 1, "title", p.get("title").getAsString(),
                    "subtitle", p.get("brand").getAsString() + " · " + category.get("title").getAsString(),
                    "content", "MRP " + p.get("mrp").getAsString() + ", MSP " + p.get("msp").getAsString()
                            + ", " + p.getAsJsonObject("filter"), "actions", actions));
        }
        return json("pagetype", 1, "title", "Products", "data", json("elements", cards));
    }

    private JsonObject productData(String path, boolean isEdit) {
        return json("url", server.urlHost + path, "method", "POST", "isEdit", isEdit, "auto_complete_category",
                json("url", server.urlHost + "/v17/entry/categories", "method", "POST", "jsondata", "{}"));
    }

    /** C16: a new product, or the product of that id replaced; its category must be known. */
    private JsonObject saveProduct(Request r) throws ApiError {
        server.accounts.session(r, false);
        r.need("title");
        if (!categories.containsKey(r.need("category")))
            throw new ApiError(StubServer.BAD_REQUEST, "Unknown category");
        String id = r.path.endsWith("/product") ? String.valueOf(products.size() + 1) : r.param(1);
        products.put(id, r.body);
        return json("refresh", true);
    }

    /** C8 over the categories: those whose title holds the query. */
    private JsonObject searchCategories(Request r) throws ApiError {
        server.accounts.session(r, false);
        String query = r.need("searchQuery").toLowerCase();
        JsonArray found = new JsonArray();
        for (Map.Entry<String, JsonObject> e : categories.entrySet()) {
            String title = e.getValue().get("title").getAsString();
            if (title.toLowerCase().contains(query))
                found.add(json("title", title, "subtitle", "", "imgurl", "", "select", e.getKey()));
        }
        return json("data", json("elements", found));
    }

    /** E15: the filter definitions of the category, as a string. */
    private JsonObject filters(Request r) throws ApiError {
        server.accounts.session(r, false);
        JsonObject category = categories.get(r.need("category"));
        if (category == null)
            throw new ApiError(StubServer.BAD_REQUEST, "Unknown category");
        return json("filter", category.get("filter").getAsString());
    }

    /**
     * The album: one slide show card of the photos, each image with its "Edit caption" action,
     * and the card's INPUT action to add photos through the upload widget.
     */
    private JsonObject albumPage(Request r) throws ApiError {
        server.accounts.session(r, false);
        JsonArray urls = new JsonArray();
        JsonArray captions = new JsonArray();
        JsonArray imageActions = new JsonArray();
        for (int i = 0; i < photos.size(); i++) {
            JsonObject photo = photos.get(i);
            urls.add(photo.get("file_url"));
            captions.add(photo.get("caption"));
            JsonArray actions = new JsonArray();
            actions.add(input("Edit caption", "/v17/entry/photo/" + i + "/caption",
                    widget("EditText", "ID", "caption", "DEFAULT", photo.get("caption").getAsString())));
            imageActions.add(actions);
        }
        JsonArray actions = new JsonArray();
        actions.add(input("Add photos", "/v17/entry/photos", widget("UploadFileWidget", "ID", "files", "TEXT", "Pick",
                "REQUIRED", "true", "MULTI_UPLOAD_ENABLED", "true", "UPLOAD_TO_API_FIRST", "true",
                "UPLOAD_URL", server.sink.url("upload", "album"), "UPLOAD_HTTP_METHOD", "POST")));
        JsonArray cards = new JsonArray();
        cards.add(json("cardtype", "slideshowcard", "cardID", 1, "title", "Album", "content", photos.size() + " photos",
                "imageurls", urls, "captions", captions, "imageactions", imageActions, "actions", actions));
        return json("pagetype", 1, "title", "Album", "data", json("elements", cards));
    }

    /** C4 of "Add photos": every uploaded file becomes a photo, captioned with its name. */
    private JsonObject addPhotos(Request r) throws ApiError {
        server.accounts.session(r, false);
        for (JsonElement e : new JsonParser().parse(r.need("files")).getAsJsonArray()) {
            JsonObject file = e.getAsJsonObject();
            String name = file.get("media_name").getAsString();
            photos.add(json("file_url", file.get("media").getAsString(), "media_name", name, "caption", name));
        }
        return json("refresh", true, "url", server.urlHost + "/v17/entry/album", "method", "GET", "jsonData", "{}");
    }

    /** C4 of an image's "Edit caption": the viewer is told what changed. */
    private JsonObject caption(Request r) throws ApiError {
        server.accounts.session(r, false);
        int n = Integer.parseInt(r.param(1));
        if (n >= photos.size())
            throw new ApiError(StubServer.BAD_REQUEST, "No photo " + n);
        photos.get(n).addProperty("caption", r.need("caption"));
        return json("refresh", true, "data", json("operation", "edit", "caption", r.need("caption")));
    }

    private JsonObject action(String type, String title, String data) {
        return json("actionType", type, "title", title, "data", data, "callOnCardClick", "0");
    }

    JsonObject input(String title, String path, JsonObject... widgets) {
        JsonArray inputs = jsonArray(widgets);
        return json("actionType", "INPUT", "title", title, "actionUrl", server.urlHost + path, "method", "POST",
                "data", "{}", "callOnCardClick", "0", "inputs", inputs);
    }

    static JsonObject widget(String widget, String... properties) {
        JsonArray props = new JsonArray();
        for (int i = 0; i < properties.length; i += 2)
            props.add(json("name", properties[i], "value", properties[i + 1]));
        return json("widget", widget, "properties", props);
    }
}
