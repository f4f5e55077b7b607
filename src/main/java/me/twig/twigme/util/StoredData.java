package me.twig.twigme.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small string settings of the app (session, device id, language) kept in SharedPreferences.
 */
public class StoredData {
    private static final String PREFS_NAME = "TwigMeStoredData";

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String get(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void set(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }
}
