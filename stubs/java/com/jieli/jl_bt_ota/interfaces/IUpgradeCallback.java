// Stand-in for com.jieli.jl_bt_ota.interfaces.IUpgradeCallback of the JieLi OTA library
// (JieLi's jl_bt_ota AAR, not served by any registry). Only the members the SDK calls.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * Hears one upgrade started with {@code BluetoothOTAManager.startOTA}: {@link #onStartOTA()}, then
 * {@link #onProgress} (type 0 = sending the firmware, type 1 = the device checking and applying it;
 * progress 0..100), then either {@link #onStopOTA()} (done) or {@link #onError} / {@link #onCancelOTA()}.
 */
public interface IUpgradeCallback {

    void onStartOTA();

    void onProgress(int type, float progress);

    void onStopOTA();

    void onNeedReconnect(String address, boolean isNewReconnectWay);

    void onCancelOTA();

    void onError(BaseError error);
}
