/*
 * Static methods, one per level with or without a throwable, each a single call to the matching
 * android.util.Log method.
 */
package me.twig.twigme.logger;

/**
 * The app's log: passes each message on to android.util.Log.
 */
public final class Log {

    /**
     * Private so the class is only used through its static methods.
     */
    private Log() {
    }

    public static void d(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it is passed on.
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void i(String tag, String message, Throwable throwable) {
        android.util.Log.i(tag, String.valueOf(message), throwable);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, String.valueOf(message), throwable);
    }
}
