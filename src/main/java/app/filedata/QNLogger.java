package app.filedata;

import android.util.Log;

import com.dravanex.qnble.utils.QNExternalLogManager;

/**
 * The SDK's logger: writes each line to {@link android.util.Log} and forwards it, as
 * "tag: message", to the app's log listener through {@link QNExternalLogManager}.
 */
public final class QNLogger {

    /** Tag of {@link #info(String)}. */
    private static final String DEFAULT_TAG = "QNSdk";

    private QNLogger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tagOf(tag), textOf(msg));
        forward(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tagOf(tag), textOf(msg));
        forward(tag, msg);
    }

    public static void info(String msg) {
        info(DEFAULT_TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tagOf(tag), textOf(msg));
        forward(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tagOf(tag), textOf(msg));
        forward(tag, msg);
    }

    private static void forward(String tag, String msg) {
        QNExternalLogManager.getInstance().log(tagOf(tag) + ": " + textOf(msg));
    }

    private static String tagOf(String tag) {
        return tag == null ? DEFAULT_TAG : tag;
    }

    private static String textOf(String msg) {
        return String.valueOf(msg);
    }
}
