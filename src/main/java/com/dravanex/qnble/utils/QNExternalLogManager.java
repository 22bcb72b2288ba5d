package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * Hands the SDK's log lines to the app: {@code app.filedata.QNLogger} passes every line to
 * {@link #log(String)}, which forwards it to the listener set here (by
 * {@code QNBleApi.setLogListener}), if any.
 */
public final class QNExternalLogManager {

    /** Receives one formatted log line ("tag: message"). */
    public interface QNExternalLogListener {
        void onLog(String log);
    }

    private static final QNExternalLogManager INSTANCE = new QNExternalLogManager();

    private volatile QNExternalLogListener qnExternalLogListener;

    private QNExternalLogManager() {
    }

    public static QNExternalLogManager getInstance() {
        return INSTANCE;
    }

    /** Sets the listener; null stops forwarding. */
    public void setQnExternalLogListener(QNExternalLogListener listener) {
        this.qnExternalLogListener = listener;
    }

    /** Forwards one line to the listener; an exception thrown by the app's listener is dropped. */
    public void log(String line) {
        QNExternalLogListener listener = qnExternalLogListener;
        if (listener == null) {
            return;
        }
        try {
            listener.onLog(line);
        } catch (RuntimeException e) {
            Log.w("QNExternalLogManager", "log listener threw: " + e);
        }
    }
}
