package me.twig.twigme.helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import me.twig.twigme.util.StoredData;

/**
 * Keeps the language the user chose (LanguageSettingsActivity) and applies it to every screen
 * (BaseActivity.attachBaseContext).
 */
public class LanguageHelper {
    private static final String SELECTED_LANGUAGE = "language";

    /**
     * Returns a context in the stored language, or the given one when none was chosen.
     */
    public static Context onAttach(Context context) {
        String language = getLanguage(context);
        if (language == null)
            return context;
        return setLocale(context, language);
    }

    /**
     * The stored language code, null when the user never chose one.
     */
    public static String getLanguage(Context context) {
        return StoredData.get(context, SELECTED_LANGUAGE);
    }

    public static void setLanguage(Context context, String language) {
        StoredData.set(context, SELECTED_LANGUAGE, language);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    private static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
