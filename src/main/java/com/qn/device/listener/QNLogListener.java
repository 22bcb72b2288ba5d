package com.qn.device.listener;

/**
 * Receives every line the SDK logs ("tag: message"), once set with {@code QNBleApi.setLogListener}.
 */
public interface QNLogListener {
    void onLog(String log);
}
