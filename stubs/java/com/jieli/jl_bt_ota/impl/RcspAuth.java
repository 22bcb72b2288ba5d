// Stand-in for com.jieli.jl_bt_ota.impl.RcspAuth of the JieLi OTA library
// (JieLi's jl_bt_ota AAR, not served by any registry). Only the members the SDK calls.
package com.jieli.jl_bt_ota.impl;

/**
 * Device authentication of the OTA library. The stand-in authenticates nothing, so the timeout is
 * accepted and has no effect.
 */
public final class RcspAuth {

    private RcspAuth() {
    }

    public static void setAuthTimeout(long timeoutMs) {
    }
}
