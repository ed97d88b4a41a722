/*
 * Forwards each call to android.util.Log with the same tag and level. String.valueOf turns a null
 * message into the text "null" before it is passed on.
 */
package me.twig.twigme.logger;

/**
 * The app's logging wrapper in place of android.util.Log.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        android.util.Log.e(tag, String.valueOf(msg), throwable);
    }
}
