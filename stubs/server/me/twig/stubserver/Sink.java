/*
 * Part of the stand-in TwigMe server: the URLs the server hands out for the app to post to
 * (server-api.md 3c), at /v17/act/{kind}/{id}. Every body that arrives is kept in order under
 * kind/id so tests can read back what reached the server. Two kinds answer with more than
 * {"error":false}: "pay" is a payment target (C15) and "upload" stores a file (C7). A user's
 * order (its id is the user's tag) is offered on a card, paid by Razorpay or PayU to that target.
 * Also the base cards of scanned tags (E3), which the background WiFi discovery asks for.
 */
package me.twig.stubserver;

import static me.twig.stubserver.StubServer.json;
import static me.twig.stubserver.StubServer.jsonArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.twig.stubserver.Accounts.User;
import me.twig.stubserver.StubServer.ApiError;
import me.twig.stubserver.StubServer.Request;

public class Sink {

    /** The plan a user's order is for, its price in paise, and the PayU merchant's key and salt. */
    private static final String PLAN = "Annual plan", MERCHANT_KEY = "twigstub", MERCHANT_SALT = "stubsalt";
    private static final int PLAN_PAISE = 49900;

    private final StubServer server;
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private final List<String> files = new ArrayList<>();

    Sink(StubServer server) {
        this.server = server;
        server.route("GET|POST|PUT", "/v17/act/(\\w+)/(\\w+)", this::act);
    }

    void reset() {
        received.clear();
        files.clear();
    }

    /** The URL the app is given for posting to kind/id. */
    public String url(String kind, String id) {
        return server.urlHost + "/v17/act/" + kind + "/" + id;
    }

    /** Bodies received at kind/id, oldest first. */
    public List<JsonObject> received(String kind, String id) {
        synchronized (server) {
            List<JsonObject> bodies = received.get(kind + "/" + id);
            return bodies == null ? new ArrayList<JsonObject>() : new ArrayList<>(bodies);
        }
    }

    /** The base64 content of an uploaded file, by the file_url it was given. */
    public String file(String fileUrl) {
        synchronized (server) {
            return files.get(Integer.parseInt(fileUrl.substring(fileUrl.lastIndexOf('/') + 1)));
        }
    }

    /** The bytes of uploaded file n, or null. */
    byte[] fileBytes(int n) {
        return n < files.size() ? Base64.getMimeDecoder().decode(files.get(n)) : null;
    }

    private JsonObject act(Request r) throws ApiError {
        String kind = r.param(1);
        String id = r.param(2);
        List<JsonObject> bodies = received.get(kind + "/" + id);
        if (bodies == null) {
            bodies = new ArrayList<>();
            received.put(kind + "/" + id, bodies);
        }
        bodies.add(r.body);
        if (kind.equals("pay"))
            return pay(r, id);
        if (kind.equals("upload")) {
            files.add(r.need("media"));
            return json("data", json("file_url", server.urlHost + "/files/" + (files.size() - 1)));
        }
        return json("received", bodies.size());
    }

    /** The card of the user's order: paid once a payment reached its target, else with its Razorpay and PayU actions. */
    JsonObject payCard(User user) {
        List<JsonObject> paid = received("pay", user.tag);
        JsonObject card = json("cardtype", "textcard", "cardID", 3, "title", PLAN, "content", (paid.isEmpty() ? "Unpaid, INR " : "Paid, INR ") + PLAN_PAISE / 100);
        if (paid.isEmpty()) {
            String amount = String.format("%d.%02d", PLAN_PAISE / 100, PLAN_PAISE % 100), order = "Order " + user.tag;
            String target = url("pay", user.tag), orderData = json("orderId", user.tag).toString();
            JsonObject payU = json("key", MERCHANT_KEY, "txnid", user.tag, "amount", amount, "productinfo", PLAN, "firstname", user.name,
                    "email", user.username, "surl", "null", "furl", "null",
                    "hash", sha512(String.join("|", MERCHANT_KEY, user.tag, amount, PLAN, user.name, user.username, "", "", "", "", "", "", "", "", "", "", MERCHANT_SALT)),
                    "vas_for_mobile_sdk_hash", sha512(MERCHANT_KEY + "|vas_for_mobile_sdk|default|" + MERCHANT_SALT),
                    "payment_related_details_for_mobile_sdk", sha512(MERCHANT_KEY + "|payment_related_details_for_mobile_sdk|default|" + MERCHANT_SALT));
            card.add("actions", jsonArray(
                    json("actionType", "RAZORPAY", "title", "Pay by Razorpay", "callOnCardClick", "0", "targetActionUrl", target, "targetMethod", "POST",
                            "targetJsondata", orderData, "data", json("name", PLAN, "description", order, "currency", "INR",
                                    "amount", String.valueOf(PLAN_PAISE), "userEmail", user.username).toString()),
                    json("actionType", "PAYUBIZ", "title", "Pay by PayU", "callOnCardClick", "0", "targetActionUrl", target, "targetMethod", "POST",
                            "targetJsondata", orderData, "payData", payU.toString())));
        }
        return card;
    }

    private static String sha512(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records a payment made at the gateway for order id; the answer shows the receipt card. */
    private JsonObject pay(Request r, String order) throws ApiError {
        String paymentId = r.str("razorpayPaymentID");
        if (paymentId == null && "success".equals(r.str("status")))
            paymentId = r.str("mihpayid");
        if (paymentId == null)
            throw new ApiError(StubServer.BAD_REQUEST, "No payment for order " + order);
        JsonArray elements = new JsonArray();
        elements.add(json("cardtype", "textcard", "cardID", 1, "title", "Paid", "content", "Order " + order + ", payment " + paymentId));
        return json("refresh", true, "showOnSamePage", true, "data", json("elements", elements));
    }
}
