package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;
import com.qn.device.out.QNBleRulerDevice;

/**
 * Told what a scan finds, by kind of device, and when the scan starts, stops or fails.
 */
public interface QNBleDeviceDiscoveryListener {
    void onDeviceDiscover(QNBleDevice device);

    void onKitchenDeviceDiscover(QNBleKitchenDevice device);

    void onRulerDeviceDiscover(QNBleRulerDevice device);

    void onStartScan();

    void onStopScan();

    void onScanFail(int code);
}
