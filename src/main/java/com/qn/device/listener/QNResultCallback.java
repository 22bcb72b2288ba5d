package com.qn.device.listener;

/**
 * Result of an SDK call: {@code code} and {@code msg} of a {@code com.qn.device.constant.CheckStatus}
 * (1 = OK).
 */
public interface QNResultCallback {
    void onResult(int code, String msg);
}
