// Stand-in for com.jieli.jl_bt_ota.model.base.BaseError of the JieLi OTA library
// (JieLi's jl_bt_ota AAR, not served by any registry). Only the members the SDK calls.
package com.jieli.jl_bt_ota.model.base;

/**
 * Why an upgrade failed: a code (see {@code BluetoothOTAManager} for the values the stand-in uses)
 * and a message.
 */
public class BaseError {

    private final int code;
    private final String message;

    public BaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "BaseError{code=" + code + ", message=" + message + "}";
    }
}
