/*
 * Static wrappers over android.util.Log that fix the level per call: log writes at info, with or
 * without a throwable; logException and error write at error; logWarning writes at warn; debug
 * writes at debug.
 */
package in.dortarix.godel.util;

import android.util.Log;

/** The browser's log calls, over android.util.Log. */
public class DortarixLogger {

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void log(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * String.valueOf turns a null exception message into the text "null"; a null throwable throws
     * NullPointerException here.
     */
    public static void logException(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
