package com.dravanex.scale.measure.ble.va;

import android.content.Context;

import com.dravanex.scale.measure.ble.ScaleBleService;

/**
 * The connection to a VA user scale (decoder types 128/129/134/143), held by
 * {@link ScaleVAManagerService}: the shared connection of {@link ScaleBleService} plus the VA
 * user-management frames and the OTA data path used by
 * {@link com.dravanex.scale.ota.jieli.JieLiOtaManager}.
 */
public class ScaleVAManager extends ScaleBleService {

    ScaleVAManager(Context context, String mac) {
        super(context, mac);
    }

    /** Writes one block of OTA data (at most one MTU payload) to the scale. */
    public void writeOtaData(byte[] data) {
        throw new UnsupportedOperationException("ScaleVAManager.writeOtaData: issue \"OTA on VA scales\"");
    }
}
