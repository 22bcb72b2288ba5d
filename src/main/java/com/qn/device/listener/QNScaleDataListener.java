package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleStoreData;

import java.util.List;

/**
 * Receives what a connected scale measures and reports. Scale states for
 * {@link #onScaleStateChange}: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting,
 * 5 measuring height failed, 15 in OTA.
 */
public interface QNScaleDataListener {
    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    void onGetScaleData(QNBleDevice device, QNScaleData data);

    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList);

    void onGetElectric(QNBleDevice device, int electric);

    void onScaleStateChange(QNBleDevice device, int status);

    void onScaleEventChange(QNBleDevice device, int scaleEvent);

    void readSnComplete(QNBleDevice device, String sn);

    void onGetBleVer(QNBleDevice device, int bleVer);

    void onGetBatteryLevel(QNBleDevice device, int batteryLevel, boolean isLowLevel);
}
