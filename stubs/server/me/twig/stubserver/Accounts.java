package me.twig.stubserver;

import static me.twig.stubserver.StubServer.cardsPage;
import static me.twig.stubserver.StubServer.json;
import static me.twig.stubserver.StubServer.jsonArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.twig.stubserver.StubServer.ApiError;
import me.twig.stubserver.StubServer.Request;

/**
 * Users, OTPs and sessions of the stand-in server, and the account routes A1-A12 of
 * server-api.md §3b, with the password reset by mailed link (E12). A user registered by email is active at once; by mobile, after the OTP.
 * The mailed activation link serves a page; a login tells an app older than latestVersion of the
 * new version (forced below minimumVersion); a user verifies a phone by an OTP step (C4 otp_verify),
 * whose code is sent again on request.
 */
public class Accounts {

    public static class User {
        public final String name, username, type, tag;
        public String password;
        public boolean active;
        /** A blocked user's sessions answer the auto-logout code. */
        public boolean blocked;
        public long lastLoginAt;
        /** The phone the user proved by the OTP step. */
        public String verifiedPhone;

        User(String name, String username, String password, String type, String tag) {
            this.name = name;
            this.username = username;
            this.password = password;
            this.type = type;
            this.tag = tag;
        }
    }

    private static class Otp {
        final String code;
        final long validUntil;

        Otp(String code, long validUntil) {
            this.code = code;
            this.validUntil = validUntil;
        }
    }

    /** Tag ids: 13 characters of A-Z and 2-9 without I and O. */
    private static final String TAG_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long OTP_VALID_SECONDS = 300;
    /** The user of a guest session (loginTwigMeForDummyUser). */
    private static final User GUEST = new User("Guest", null, null, null, null);

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    /** Codes of the mailed reset links, and the last link mailed to each user. */
    private final Map<String, User> resetCodes = new HashMap<>();
    private final Map<String, String> mailedLinks = new HashMap<>();
    public final List<JsonObject> chatMessages = new ArrayList<>();
    public final List<JsonObject> feedback = new ArrayList<>();
    /** Versions of the app: an older login is offered the latest, one below the minimum must upgrade. */
    public String latestVersion, minimumVersion;

    Accounts(StubServer server) {
        this.server = server;
        server.route("GET", "/v17/user/state/([^/]+)", this::userState);
        server.route("POST", "/v17/user/login", r -> login(r, r.str("username"), r.str("password")));
        server.route("POST", "/v17/user/login/google", this::loginGoogle);
        server.route("POST", "/v17/user/login/guest", r -> json("loginToken", newSession(GUEST)));
        server.route("POST", "/v17/user/register", this::register);
        server.route("POST", "/v17/user/otp", this::generateOtp);
        server.route("POST", "/v17/user/otp/activate", r -> loginByOtp(r, "user_activate"));
        server.route("POST", "/v17/user/otp/resetpassword", r -> loginByOtp(r, "reset_password"));
        server.route("POST", "/v17/user/resetpassword", this::resetPassword);
        server.route("POST", "/v17/user/logout", this::logout);
        server.route("POST", "/v17/users/passwordinteraction", this::passwordInteraction);
        server.route("POST", "/v17/user/resetpassword/link", this::resetPasswordByLink);
        server.route("POST", "/v17/chat/notify", this::notify);
        server.route("POST", "/v17/feedback", this::feedback);
        server.route("GET", "/activate_user", this::activateUser);
        server.route("GET", "/v17/user/phone", this::phonePage);
        server.route("POST", "/v17/user/phone", this::sendPhoneOtp);
        server.route("POST", "/v17/user/phone/resend", this::resendPhoneOtp);
        server.route("POST", "/v17/user/phone/verify", this::verifyPhone);
        reset();
    }

    void reset() {
        users.clear();
        otps.clear();
        sessions.clear();
        resetCodes.clear();
        mailedLinks.clear();
        chatMessages.clear();
        feedback.clear();
        latestVersion = minimumVersion = server.appVersion;
    }

    public User user(String username) {
        return users.get(username);
    }

    /** Every registered user, by name. */
    public List<User> users() {
        List<User> all = new ArrayList<>(users.values());
        all.sort((a, b) -> a.name.compareTo(b.name));
        return all;
    }

    /** The OTP last sent to a mobile for a purpose, as the SMS would carry it. */
    public String otpSent(String mobile, String otpType) {
        Otp otp = otps.get(mobile + "|" + otpType);
        return otp == null ? null : otp.code;
    }

    public User userByTag(String tag) {
        for (User user : users.values())
            if (tag.equals(user.tag))
                return user;
        return null;
    }

    /** The tags of all users. */
    public List<String> tags() {
        List<String> tags = new ArrayList<>();
        for (User user : users.values())
            tags.add(user.tag);
        return tags;
    }

    /** The link last mailed to a user, as the mail would carry it. */
    public String linkMailed(String username) {
        return mailedLinks.get(username);
    }

    /** Ends every session, as the server does when they time out. */
    public void expireSessions() {
        sessions.clear();
    }

    public int sessionCount() {
        return sessions.size();
    }

    /**
     * The user of the request's token. No or an unknown token: SESSION_INVALID; a blocked user:
     * AUTO_LOGOUT.
     */
    public User session(Request request, boolean guestAllowed) throws ApiError {
        User user = request.token == null ? null : sessions.get(request.token);
        if (user == null || (user == GUEST && !guestAllowed))
            throw new ApiError(StubServer.SESSION_INVALID, "Session expired, please log in again");
        if (user.blocked) {
            sessions.remove(request.token);
            throw new ApiError(StubServer.AUTO_LOGOUT, "Your account has been blocked");
        }
        return user;
    }

    public String userTagUrl(User user) {
        return server.urlHost + "/" + user.tag;
    }

    private JsonObject userState(Request r) {
        User user = users.get(r.param(1));
        String state = user == null ? "DOES_NOT_EXIST" : user.active ? "ACTIVE" : "INACTIVE";
        return json("showmessage", false, "data", json("userState", state, "userProfilePic", "null"));
    }

    private JsonObject login(Request r, String username, String password) throws ApiError {
        User user = username == null ? null : users.get(username);
        if (user == null || !user.password.equals(password))
            throw new ApiError(StubServer.WRONG_CREDENTIALS, "Wrong username or password");
        return loginResponse(r, user);
    }

    /** The Google account is taken as proven by its token; it must belong to a user. */
    private JsonObject loginGoogle(Request r) throws ApiError {
        User user = users.get(r.need("account"));
        r.need("token");
        if (user == null)
            throw new ApiError(StubServer.WRONG_CREDENTIALS, "No user for this Google account");
        return loginResponse(r, user);
    }

    /** The dashboard page with the session and the user's profile (server-api.md A2). */
    private JsonObject loginResponse(Request r, User user) throws ApiError {
        if (user.blocked)
            throw new ApiError(StubServer.AUTO_LOGOUT, "Your account has been blocked");
        if (!user.active)
            throw user.type.equals("mobile")
                    ? new ApiError(StubServer.NOT_ACTIVATED_MOBILE, "Please verify your mobile number")
                    : new ApiError(StubServer.NOT_ACTIVATED_EMAIL, "Please activate your account from the mail we sent");
        long now = System.currentTimeMillis() / 1000;
        JsonObject response = server.pages.dashboard(user);
        response.addProperty("error", false);
        response.addProperty("new_version_available", r.appVersion != null && below(r.appVersion, latestVersion));
        response.addProperty("force_upgrade", r.appVersion != null && below(r.appVersion, minimumVersion));
        response.addProperty("loginToken", newSession(user));
        response.addProperty("serverTime", now);
        response.addProperty("lastLoginAt", user.lastLoginAt);
        user.lastLoginAt = now;
        boolean email = user.type.equals("email");
        response.add("user", json("username", user.username, "displayName", user.name,
                "email", email ? user.username : null, "phone", email ? null : user.username,
                "userTagUrl", userTagUrl(user)));
        return response;
    }

    /** Whether dotted version a comes before b (1.1.8 before 1.2 before 1.10). */
    private static boolean below(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q)
                return p < q;
        }
        return false;
    }

    private String newSession(User user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    private JsonObject register(Request r) throws ApiError {
        String name = r.need("name"), username = r.need("username"), password = r.need("password"), type = r.need("type");
        User existing = users.get(username);
        if (existing != null && !existing.active && type.equals("mobile"))
            throw new ApiError(StubServer.NOT_ACTIVATED_MOBILE, "Please verify your mobile number");
        if (existing != null)
            throw new ApiError(0, "User exists");
        User user = new User(name, username, password, type, newTag());
        user.active = type.equals("email");
        users.put(username, user);
        return new JsonObject();
    }

    private String newTag() {
        StringBuilder tag = new StringBuilder();
        for (int i = 0; i < 13; i++)
            tag.append(TAG_ALPHABET.charAt(random.nextInt(TAG_ALPHABET.length())));
        return tag.toString();
    }

    private JsonObject generateOtp(Request r) throws ApiError {
        String mobile = r.need("mobile"), type = r.need("otp_type");
        if (users.get(mobile) == null)
            throw new ApiError(0, "User does not exist");
        long validUntil = sendOtp(mobile + "|" + type).validUntil;
        return json("data", json("otp_size", "6", "otp_valid_time", String.valueOf(validUntil),
                "otp_trap_number", "TWIGME", "otp_trap_message_body_regex", "(\\d{6})"));
    }

    /** A new code for the key (mobile|purpose), as the SMS carries it. */
    private Otp sendOtp(String key) {
        Otp otp = new Otp(String.format("%06d", random.nextInt(1000000)), System.currentTimeMillis() / 1000 + OTP_VALID_SECONDS);
        otps.put(key, otp);
        return otp;
    }

    /** The request's otp must be the code sent for the key, still valid; it works once. */
    private void useOtp(Request r, String key) throws ApiError {
        Otp otp = otps.get(key);
        if (otp == null || !otp.code.equals(r.str("otp")) || otp.validUntil < System.currentTimeMillis() / 1000)
            throw new ApiError(StubServer.BAD_OTP, "Invalid OTP");
        otps.remove(key);
    }

    /** A7 and A8: a right OTP activates the user / sets the password, and logs in. */
    private JsonObject loginByOtp(Request r, String otpType) throws ApiError {
        String mobile = r.need("mobile");
        User user = users.get(mobile);
        if (user == null)
            throw new ApiError(StubServer.BAD_OTP, "Invalid OTP");
        useOtp(r, mobile + "|" + otpType);
        if (otpType.equals("reset_password"))
            user.password = r.need("password");
        else if (r.str("password") != null)
            user.password = r.str("password");
        user.active = true;
        JsonObject response = loginResponse(r, user);
        response.addProperty("message", otpType.equals("reset_password") ? "Your password has been changed" : "Your account is activated");
        return response;
    }

    /**
     * Mails a reset link (the app opens it: MainActivity.onNewIntent), or the activation link
     * again to a user not yet active.
     */
    private JsonObject resetPassword(Request r) throws ApiError {
        User user = users.get(r.need("username"));
        if (user == null)
            throw new ApiError(0, "User does not exist");
        String code = UUID.randomUUID().toString();
        resetCodes.put(code, user);
        mailedLinks.put(user.username, server.urlHost + (user.active ? "/register_new_password" : "/activate_user") + "?code=" + code);
        return new JsonObject();
    }

    private static String codeOfLink(String link) {
        return link.contains("?code=") ? link.substring(link.indexOf("?code=") + 6) : "";
    }

    private User userOfCode(String code) throws ApiError {
        User user = resetCodes.get(code);
        if (user == null)
            throw new ApiError(StubServer.BAD_REQUEST, "This link is no longer valid");
        return user;
    }

    /**
     * E12: for the guest session, the interaction that asks the new password for the user of a
     * mailed reset link. Its action posts {code, password}: InteractionActivity adds the input,
     * by its ID, to the action's data.
     */
    private JsonObject passwordInteraction(Request r) throws ApiError {
        session(r, true);
        String code = codeOfLink(r.need("referer_url"));
        User user = userOfCode(code);
        JsonArray inputs = new JsonArray();
        inputs.add(widget("android.widget.TextView", "ID", "username", "TEXT", user.username));
        inputs.add(widget("android.widget.EditText", "ID", "password", "HINT", "New password", "INPUTTYPEPASSWORD", "true"));
        return json("interaction", json("actionType", "INPUT", "title", "Set a new password", "method", "POST",
                "actionUrl", server.urlHost + "/v17/user/resetpassword/link", "callOnCardClick", "0",
                "data", json("code", code).toString(), "inputs", inputs));
    }

    private static JsonObject widget(String widget, String... properties) {
        JsonArray list = new JsonArray();
        for (int i = 0; i < properties.length; i += 2)
            list.add(json("name", properties[i], "value", properties[i + 1]));
        return json("widget", widget, "properties", list);
    }

    /** The action of the E12 interaction: the link's code proves the user; a link works once. */
    private JsonObject resetPasswordByLink(Request r) throws ApiError {
        User user = userOfCode(r.need("code"));
        user.password = r.need("password");
        resetCodes.values().removeIf(u -> u == user);
        return json("message", "Your password has been changed");
    }

    /** The page of a mailed activation link: its user is active now; a link works once. */
    private JsonObject activateUser(Request r) {
        User user = resetCodes.get(r.query.getOrDefault("code", ""));
        if (user != null) {
            user.active = true;
            resetCodes.values().removeIf(u -> u == user);
        }
        return json("html", "<html><body><p>" + (user == null ? "This link is no longer valid."
                : "Your account is activated. You can log in now.") + "</p></body></html>");
    }

    /** The user's phone: a card whose form sends a code to the number typed. */
    private JsonObject phonePage(Request r) throws ApiError {
        User user = session(r, false);
        JsonArray inputs = new JsonArray();
        inputs.add(widget("EditText", "ID", "mobile", "HINT", "Mobile number", "REQUIRED", "true"));
        JsonObject verify = json("actionType", "INPUT", "title", "Verify phone", "method", "POST", "callOnCardClick", "0",
                "actionUrl", server.urlHost + "/v17/user/phone", "data", "{}", "inputs", inputs);
        return cardsPage("Verify phone", 1, jsonArray(json("cardtype", "textcard", "cardID", 1, "title", "Phone",
                "content", user.verifiedPhone == null ? "Not verified" : "Verified: " + user.verifiedPhone, "actions", jsonArray(verify))));
    }

    /** Sends a code to the mobile and asks the app for it (otp_verify). */
    private JsonObject sendPhoneOtp(Request r) throws ApiError {
        session(r, false);
        return json("data", phoneOtpStep(r.need("mobile")));
    }

    /** Sends the mobile a new code in place of the last one, and the step again. */
    private JsonObject resendPhoneOtp(Request r) throws ApiError {
        session(r, false);
        String mobile = r.need("mobile");
        return json("message", "A new code was sent to " + mobile, "data", phoneOtpStep(mobile));
    }

    /** A new code for the mobile and the otp_verify asking for it; resend_otp is a JSON string, as the app reads it. */
    private JsonObject phoneOtpStep(String mobile) {
        Otp otp = sendOtp(mobile + "|verify_phone");
        String mobileJson = json("mobile", mobile).toString();
        return json("otp_verify", json("url", server.urlHost + "/v17/user/phone/verify", "method", "POST",
                "json_data", mobileJson, "message", "Enter the code sent to " + mobile,
                "otp_size", "6", "otp_valid_time", String.valueOf(otp.validUntil),
                "resend_otp", json("url", server.urlHost + "/v17/user/phone/resend", "method", "POST", "json_data", mobileJson).toString()));
    }

    /** The right code proves the mobile the user's phone. */
    private JsonObject verifyPhone(Request r) throws ApiError {
        User user = session(r, false);
        String mobile = r.need("mobile");
        useOtp(r, mobile + "|verify_phone");
        user.verifiedPhone = mobile;
        return json("message", "Your phone is verified");
    }

    private JsonObject logout(Request r) throws ApiError {
        session(r, false);
        sessions.remove(r.token);
        return new JsonObject();
    }

    /** The message id comes back in every answer, errors too: the app marks its row by it. */
    private JsonObject notify(Request r) throws ApiError {
        JsonObject data = json("messageid", r.body.get("messageid"));
        try {
            session(r, false);
            r.need("to");
            r.need("message");
        } catch (ApiError e) {
            throw new ApiError(e.code, e.getMessage(), data);
        }
        chatMessages.add(r.body);
        return json("data", data);
    }

    private JsonObject feedback(Request r) throws ApiError {
        session(r, false);
        if (r.str("comment") == null || r.str("comment").trim().isEmpty())
            throw new ApiError(StubServer.BAD_REQUEST, "Please write a comment");
        feedback.add(r.body);
        return new JsonObject();
    }
}
