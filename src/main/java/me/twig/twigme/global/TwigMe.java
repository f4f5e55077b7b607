package me.twig.twigme.global;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for code that has none of its own (ConfigHelper).
 */
public class TwigMe extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
