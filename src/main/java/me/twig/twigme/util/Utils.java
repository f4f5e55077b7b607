package me.twig.twigme.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Utils {

    // ---- Session members (api branch): what api.TwigmeAPI stored in StoredData at login ----

    /**
     * The name the user logs in with (email or mobile); null when nobody is logged in.
     */
    public static String getUsername(Context context) {
        return StoredData.get(context, "uname");
    }

    public static String getDisplayName(Context context) {
        return StoredData.get(context, "displayName");
    }

    public static String getUserEmail(Activity activity) {
        return StoredData.get(activity, "email");
    }

    public static String getUserPhone(Activity activity) {
        return StoredData.get(activity, "phone");
    }

    public static String getUserProfilePic(Activity activity) {
        return StoredData.get(activity, "profilePic");
    }

    /**
     * The user's own tag as a URL, URL_HOST/&lt;TAG&gt;.
     */
    public static String getUserID(Context context) {
        return StoredData.get(context, "uid");
    }

    /**
     * A user counts as logged in while a login token is stored; logout and the auto-logout code
     * remove it.
     */
    public static boolean checkUserIsLoggedIn(Context context) {
        return StoredData.get(context, "token") != null;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The phone's IMEI when READ_PHONE_STATE is granted and the system still hands it out, else
     * the ANDROID_ID.
     */
    public static String getUniqueDeviceId(Activity activity) {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (deviceId == null)
            deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    // ---- End of session members ----

    // ---- TEMPORARY (api branch only): helpers.OfflineDbHelper and DbHelper need these; the utils
    // branch writes the real ones. Drop this block when the two halves of Utils are joined. ----

    public static byte[] gzip(String string) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(string.getBytes("UTF-8"));
        gos.close();
        return os.toByteArray();
    }

    public static String ungzip(byte[] compressed) throws IOException {
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = gis.read(buffer)) > 0)
            os.write(buffer, 0, n);
        gis.close();
        return os.toString("UTF-8");
    }

    public static String removeNotRequiredFieldFromPayload(String payload) {
        return payload;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    // ---- End of TEMPORARY block ----
}
