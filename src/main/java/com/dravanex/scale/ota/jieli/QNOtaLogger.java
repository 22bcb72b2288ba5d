package com.dravanex.scale.ota.jieli;

import app.filedata.QNLogger;

/**
 * Logger of the OTA classes: forwards to {@link QNLogger} under its own tag, or under
 * "JieLiOta" when built with a null tag.
 */
public class QNOtaLogger {

    private static final String DEFAULT_TAG = "JieLiOta";

    private final String tag;

    public QNOtaLogger(String tag) {
        this.tag = tag != null ? tag : DEFAULT_TAG;
    }

    public void e(String msg) {
        QNLogger.error(tag, msg);
    }

    public void d(String msg) {
        QNLogger.debug(tag, msg);
    }

    public void e(String tag, String msg) {
        QNLogger.error(tag != null ? tag : this.tag, msg);
    }
}
