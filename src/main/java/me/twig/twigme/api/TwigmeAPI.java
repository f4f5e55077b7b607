package me.twig.twigme.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

import me.twig.twigme.R;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.CryptUtils;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;

/**
 * Every request of the app to its server goes through here. Requests run off the main thread with
 * HttpURLConnection; callbacks come back on the main thread. Each request carries the JSON content
 * type, the device and app version, and the login token of the session. The server answers with
 * an envelope: "error":false on success, or "error":true with "error_code" and "message".
 */
public class TwigmeAPI {

    public static final String LOGIN_URL = Constants.URL_HOST + "/v17/user/login";
    public static final String LOGIN_USING_GOOGLE_URL = Constants.URL_HOST + "/v17/user/login/google";
    public static final String LOGIN_GET_USER_STATE_URL = Constants.URL_HOST + "/v17/user/state/###USERNAME###";
    private static final String LOGIN_DUMMY_USER_URL = Constants.URL_HOST + "/v17/user/login/guest";
    private static final String REGISTER_USER_URL = Constants.URL_HOST + "/v17/user/register";
    private static final String GENERATE_OTP_URL = Constants.URL_HOST + "/v17/user/otp";
    private static final String ACTIVATE_BY_OTP_URL = Constants.URL_HOST + "/v17/user/otp/activate";
    private static final String RESET_PASSWORD_BY_OTP_URL = Constants.URL_HOST + "/v17/user/otp/resetpassword";
    private static final String RESET_PASSWORD_URL = Constants.URL_HOST + "/v17/user/resetpassword";
    private static final String LOGOUT_URL = Constants.URL_HOST + "/v17/user/logout";
    private static final String CHAT_NOTIFY_URL = Constants.URL_HOST + "/v17/chat/notify";
    private static final String SUBMIT_COMMENT_URL = Constants.URL_HOST + "/v17/feedback";

    private static final int LOGIN_VIA_TWIGME = 0;
    private static final int LOGIN_VIA_GOOGLE = 1;

    private static final int CONNECTION_TIMEOUT = 30000;
    // background work (APILocalHelper.setSetOfflineConnectionTimeOut) gives up sooner
    private static final int OFFLINE_CONNECTION_TIMEOUT = 10000;

    public interface IAPICallback {
        void success(CallResult callResult);

        void failure(CallResult callResult);
    }

    public static class CallResult {
        private final long id;
        private final APILocalHelper apiLocalHelper;
        private boolean success, markedSaveOffline;
        private String responseText;
        private String failureMessage;
        private int errorCode;

        CallResult(long id, APILocalHelper apiLocalHelper) {
            this.id = id;
            this.apiLocalHelper = apiLocalHelper;
        }

        /**
         * The body the server sent, on failure too.
         */
        public String getResponseText() {
            return responseText;
        }

        /**
         * The server's "message", or one of the strings no_internet_connection_message,
         * not_connect_to_internet_or_slow, connection_time_out when the server was not reached.
         */
        public String getFailureMessage() {
            return failureMessage;
        }

        /**
         * The server's "error_code" (0 when it sent none); -1 when no error envelope came back.
         */
        public int getErrorCode() {
            return errorCode;
        }

        public long getId() {
            return id;
        }

        public APILocalHelper getApiLocalHelper() {
            return apiLocalHelper;
        }
    }

    public static void fetch(Context context, String url, String method, String json, boolean saveOffline, IAPICallback callback) {
        fetch(context, 0, url, method, json, saveOffline, null, callback);
    }

    /**
     * saveOffline: a cached copy of this request exists (see OfflineDbHelper); the cache is
     * refreshed with the answer. An answer the server marks "saveOffline" is kept either way.
     */
    public static void fetch(Context context, long id, String url, String method, String json, boolean saveOffline, APILocalHelper apiLocalHelper, IAPICallback callback) {
        new APITask(context, id, url, method, json, saveOffline, apiLocalHelper, false, callback).start();
    }

    /**
     * Blocks the calling (background) thread; returns null on any failure.
     */
    public static CallResult fetchSynchronously(Context context, long id, String url, String method, String json, boolean saveOffline, APILocalHelper apiLocalHelper, boolean dummyUser) {
        final Context appContext = context.getApplicationContext();
        CallResult callResult = call(appContext, id, url, method, json, apiLocalHelper, dummyUser);
        if (!callResult.success) {
            if (callResult.errorCode == Constants.AUTO_LOGOUT_ERROR_CODE) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        autoLogout(appContext);
                    }
                });
            }
            return null;
        }
        if (saveOffline || callResult.markedSaveOffline)
            saveOffline(appContext, url, method, json, callResult.responseText);
        return callResult;
    }

    /**
     * Like fetch, with the token of the guest session (loginTwigMeForDummyUser).
     */
    public static void fetch_for_dummy_user(Context context, String url, String method, String json, boolean saveOffline, IAPICallback callback) {
        new APITask(context, 0, url, method, json, saveOffline, null, true, callback).start();
    }

    /**
     * Logs in again with the stored credentials; the success text is the login response. Fails
     * at once when none are stored. Credentials the server refuses end the session.
     */
    public static void autoLogin(Context context, final IAPICallback callback) {
        final String username = StoredData.get(context, "uname");
        // for a Google login the stored secret is its OAuth token
        final String password = CryptUtils.decrypt(StoredData.get(context, "password"));
        if (username == null || password == null) {
            final CallResult callResult = new CallResult(0, null);
            callResult.errorCode = -1;
            callResult.failureMessage = context.getString(R.string.errorInLoading);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.failure(callResult);
                }
            });
            return;
        }
        boolean google = getLoginVia(context) == LOGIN_VIA_GOOGLE;
        String json = google ? body("account", username, "token", password) : body("username", username, "password", password);
        new LoginTask(context, google ? LOGIN_USING_GOOGLE_URL : LOGIN_URL, json, google ? LOGIN_VIA_GOOGLE : LOGIN_VIA_TWIGME, username, password, callback) {
            @Override
            protected void onServerRefused(CallResult callResult) {
                clearSession(context);
            }
        }.start();
    }

    /**
     * deviceToken is null at the only caller and is sent only when given.
     */
    public static void loginTwigMe(Context context, String username, String password, String deviceToken, IAPICallback callback) {
        new LoginTask(context, LOGIN_URL, body("username", username, "password", password, "deviceToken", deviceToken), LOGIN_VIA_TWIGME, username, password, callback).start();
    }

    public static void loginGoogle(Context context, String account, String oauthToken, IAPICallback callback) {
        new LoginTask(context, LOGIN_USING_GOOGLE_URL, body("account", account, "token", oauthToken), LOGIN_VIA_GOOGLE, account, oauthToken, callback).start();
    }

    /**
     * Opens a guest session, used by fetch_for_dummy_user before the user has logged in.
     */
    public static void loginTwigMeForDummyUser(Context context, IAPICallback callback) {
        new APITask(context, 0, LOGIN_DUMMY_USER_URL, Constants.METHOD_POST, "{}", false, null, true, callback) {
            @Override
            protected void onSuccess(CallResult callResult) throws JSONException {
                StoredData.set(context, "guestToken", new JSONObject(callResult.responseText).getString("loginToken"));
            }
        }.start();
    }

    /**
     * url is LOGIN_GET_USER_STATE_URL with the username already put in.
     */
    public static void getUserLoginState(Context context, String url, String username, IAPICallback callback) {
        fetch(context, url, Constants.METHOD_GET, null, false, callback);
    }

    /**
     * type is "email" or "mobile".
     */
    public static void register(Context context, String name, String username, String password, String type, IAPICallback callback) {
        post(context, REGISTER_USER_URL, body("name", name, "username", username, "password", password, "type", type), callback);
    }

    /**
     * otpType is "user_activate" or "reset_password".
     */
    public static void generateOTP(Context context, String mobile, String otpType, IAPICallback callback) {
        post(context, GENERATE_OTP_URL, body("mobile", mobile, "otp_type", otpType), callback);
    }

    /**
     * Activates the mobile user and logs in: the answer is a login response.
     */
    public static void activateByOTP(Context context, String mobile, String otp, String password, IAPICallback callback) {
        new LoginTask(context, ACTIVATE_BY_OTP_URL, body("mobile", mobile, "otp", otp, "password", password), LOGIN_VIA_TWIGME, mobile, password, callback).start();
    }

    /**
     * Sets the new password and logs in: the answer is a login response.
     */
    public static void resetPasswordByOTP(Context context, String mobile, String otp, String newPassword, IAPICallback callback) {
        new LoginTask(context, RESET_PASSWORD_BY_OTP_URL, body("mobile", mobile, "otp", otp, "password", newPassword), LOGIN_VIA_TWIGME, mobile, newPassword, callback).start();
    }

    /**
     * Mails a reset link, or the activation link again to a user not yet activated.
     */
    public static void resetPassword(Context context, String username, IAPICallback callback) {
        post(context, RESET_PASSWORD_URL, body("username", username), callback);
    }

    /**
     * The server ends the session; then it is cleared here.
     */
    public static void logout(Context context, IAPICallback callback) {
        new APITask(context, 0, LOGOUT_URL, Constants.METHOD_POST, "{}", false, null, false, callback) {
            @Override
            protected void onSuccess(CallResult callResult) {
                clearSession(context);
            }
        }.start();
    }

    /**
     * Sends a chat message; the result's id is messageId.
     */
    public static void notify(Context context, long messageId, String from, String to, String message, int type, String createdAt, String roomName, IAPICallback callback) {
        String json = body("messageid", messageId, "from", from, "to", to, "message", message, "type", type, "createdAt", createdAt, "roomName", roomName);
        new APITask(context, messageId, CHAT_NOTIFY_URL, Constants.METHOD_POST, json, false, null, false, callback).start();
    }

    public static void submitComment(Context context, String email, String username, String comment, IAPICallback callback) {
        post(context, SUBMIT_COMMENT_URL, body("email", email, "username", username, "comment", comment), callback);
    }

    /**
     * 0 logged in with TwigMe credentials, 1 with Google, -1 not logged in.
     */
    public static int getLoginVia(Context context) {
        String loginVia = StoredData.get(context, "loginVia");
        return loginVia == null ? -1 : Integer.parseInt(loginVia);
    }

    public static String getUsername(Context context) {
        return StoredData.get(context, "uname");
    }

    private static void post(Context context, String url, String json, IAPICallback callback) {
        fetch(context, url, Constants.METHOD_POST, json, false, callback);
    }

    private static String body(Object... keysAndValues) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                jsonObject.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Runs one request on the calling thread and sorts the answer into success or failure.
     */
    private static CallResult call(Context context, long id, String url, String method, String json, APILocalHelper apiLocalHelper, boolean dummyUser) {
        CallResult callResult = new CallResult(id, apiLocalHelper);
        callResult.errorCode = -1;
        if (!Utils.isInternetAvailable(context)) {
            callResult.failureMessage = context.getString(R.string.no_internet_connection_message);
            return callResult;
        }
        method = method == null ? Constants.METHOD_GET : method.toUpperCase(Locale.US);
        String token = StoredData.get(context, dummyUser ? "guestToken" : "token");
        String deviceId = StoredData.get(context, "deviceId");
        int timeout = apiLocalHelper != null && apiLocalHelper.isSetOfflineConnectionTimeOut() ? OFFLINE_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(quoteIllegalCharacters(url)).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("device", Constants.API_HEADER_DEVICE);
            connection.setRequestProperty("appversion", Constants.BUILD_NUMBER);
            if (token != null)
                connection.setRequestProperty("token", token);
            if (deviceId != null)
                connection.setRequestProperty("deviceid", deviceId);
            // A GET keeps no body: HttpURLConnection would send it as a POST
            if (json != null && !method.equals(Constants.METHOD_GET)) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(json.getBytes("UTF-8"));
                outputStream.close();
            }
            int responseCode = connection.getResponseCode();
            InputStream inputStream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            callResult.responseText = inputStream == null ? null : readFully(inputStream);

            JSONObject envelope = null;
            try {
                envelope = new JSONObject(callResult.responseText);
            } catch (Exception e) {
                // not a JSON object: a file or a list
            }
            if (responseCode >= 200 && responseCode < 300 && (envelope == null || !envelope.optBoolean("error", false))) {
                callResult.success = true;
                callResult.errorCode = 0;
                callResult.markedSaveOffline = envelope != null && envelope.optBoolean("saveOffline", false);
            } else {
                if (envelope != null)
                    callResult.errorCode = envelope.optInt("error_code", 0);
                callResult.failureMessage = envelope != null && envelope.has("message") ? envelope.optString("message") : context.getString(R.string.errorInLoading);
            }
        } catch (SocketTimeoutException e) {
            callResult.failureMessage = context.getString(R.string.connection_time_out);
        } catch (IOException e) {
            Log.e("TwigMe", "Request failed: " + url + " " + e);
            callResult.failureMessage = context.getString(R.string.not_connect_to_internet_or_slow);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return callResult;
    }

    /**
     * Percent-encodes the characters that may not stand in a URL, as Android's own HTTP stack does
     * (MainActivity appends users={"selected":..} unencoded); the JVM's would send them raw.
     */
    private static String quoteIllegalCharacters(String url) {
        StringBuilder quoted = new StringBuilder();
        for (char c : url.toCharArray()) {
            if ("{}\"| <>\\^`".indexOf(c) >= 0)
                quoted.append(String.format("%%%02X", (int) c));
            else
                quoted.append(c);
        }
        return quoted.toString();
    }

    private static String readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1)
            outputStream.write(buffer, 0, read);
        inputStream.close();
        return outputStream.toString("UTF-8");
    }

    /**
     * Keeps the answer in OfflineDbHelper under (url, method, payload), where the screens look for
     * it. A missing payload is kept as "": the helper cannot match a null one when it writes, and
     * its readers given a null payload match url and method alone.
     */
    private static void saveOffline(Context context, String url, String method, String json, String responseText) {
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        offlineDbHelper.open();
        offlineDbHelper.createEntry(url, method.toUpperCase(Locale.US), json == null ? "" : Utils.removeNotRequiredFieldFromPayload(json), responseText);
        offlineDbHelper.close();
    }

    /**
     * Keeps what the screens read later from a login response: the token, the user's profile and
     * tag URL, and the credentials for autoLogin.
     */
    private static void storeSession(Context context, String responseText, int loginVia, String username, String password) throws JSONException {
        JSONObject response = new JSONObject(responseText);
        JSONObject user = response.optJSONObject("user");
        if (user == null)
            user = new JSONObject();
        StoredData.set(context, "token", response.getString("loginToken"));
        StoredData.set(context, "uname", user.optString("username", username));
        StoredData.set(context, "displayName", user.optString("displayName", null));
        StoredData.set(context, "email", user.optString("email", null));
        StoredData.set(context, "phone", user.optString("phone", null));
        StoredData.set(context, "profilePic", user.optString("profilePic", null));
        StoredData.set(context, "uid", user.optString("userTagUrl", null));
        StoredData.set(context, "loginVia", String.valueOf(loginVia));
        if (password != null)
            StoredData.set(context, "password", CryptUtils.encrypt(password));
    }

    private static void clearSession(Context context) {
        for (String key : new String[]{"token", "uname", "password", "loginVia", "displayName", "email", "phone", "profilePic", "uid"})
            StoredData.set(context, key, null);
    }

    /**
     * Error code Constants.AUTO_LOGOUT_ERROR_CODE: the session ends here and the login screen
     * opens in a new task.
     */
    private static void autoLogout(Context context) {
        clearSession(context);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), "me.twig.twigme.activities.AuthenticationActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static class APITask extends AsyncTask<Void, Void, CallResult> {
        protected final Context context;
        private final long id;
        private final String url, method, json;
        private final boolean saveOffline, dummyUser;
        private final APILocalHelper apiLocalHelper;
        private final IAPICallback callback;

        APITask(Context context, long id, String url, String method, String json, boolean saveOffline, APILocalHelper apiLocalHelper, boolean dummyUser, IAPICallback callback) {
            this.context = context.getApplicationContext();
            this.id = id;
            this.url = url;
            this.method = method;
            this.json = json;
            this.saveOffline = saveOffline;
            this.apiLocalHelper = apiLocalHelper;
            this.dummyUser = dummyUser;
            this.callback = callback;
        }

        void start() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Runs on the background thread after a successful answer.
         */
        protected void onSuccess(CallResult callResult) throws JSONException {
            if (saveOffline || callResult.markedSaveOffline)
                saveOffline(context, url, method, json, callResult.responseText);
        }

        /**
         * Runs on the background thread when the server answered with an error envelope.
         */
        protected void onServerRefused(CallResult callResult) {
        }

        @Override
        protected CallResult doInBackground(Void... voids) {
            CallResult callResult = call(context, id, url, method, json, apiLocalHelper, dummyUser);
            try {
                if (callResult.success)
                    onSuccess(callResult);
                else if (callResult.errorCode != -1)
                    onServerRefused(callResult);
            } catch (JSONException e) {
                callResult.success = false;
                callResult.failureMessage = context.getString(R.string.errorInLoading);
            }
            return callResult;
        }

        @Override
        protected void onPostExecute(CallResult callResult) {
            if (callResult.success) {
                callback.success(callResult);
            } else {
                if (callResult.errorCode == Constants.AUTO_LOGOUT_ERROR_CODE)
                    autoLogout(context);
                callback.failure(callResult);
            }
        }
    }

    /**
     * A request whose answer is a login response: the session is stored and the response cached
     * under the login URL (SplashActivity shows it when offline).
     */
    private static class LoginTask extends APITask {
        private final String cacheUrl;
        private final int loginVia;
        private final String username, password;

        LoginTask(Context context, String url, String json, int loginVia, String username, String password, IAPICallback callback) {
            super(context, 0, url, Constants.METHOD_POST, json, false, null, false, callback);
            this.cacheUrl = loginVia == LOGIN_VIA_GOOGLE ? LOGIN_USING_GOOGLE_URL : LOGIN_URL;
            this.loginVia = loginVia;
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onSuccess(CallResult callResult) throws JSONException {
            storeSession(context, callResult.responseText, loginVia, username, password);
            saveOffline(context, cacheUrl, Constants.METHOD_POST, null, callResult.responseText);
        }
    }
}
