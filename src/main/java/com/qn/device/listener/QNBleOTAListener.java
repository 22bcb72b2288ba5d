package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * Follows a firmware upgrade (OTA) of a scale.
 */
public interface QNBleOTAListener {
    void onOTAStart(QNBleDevice device);

    void onOTAUpgrading(QNBleDevice device);

    void onOTACompleted(QNBleDevice device);

    void onOTAProgress(QNBleDevice device, int progress, int stage);

    void onOTAFailed(QNBleDevice device, int errorCode);
}
