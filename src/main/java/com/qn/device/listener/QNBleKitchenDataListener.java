package com.qn.device.listener;

import com.qn.device.out.QNBleKitchenDevice;

/**
 * Receives the weight, connection state and errors of a kitchen scale.
 */
public interface QNBleKitchenDataListener {
    void onGetWeight(QNBleKitchenDevice device, double weight, boolean stable);

    void onConnectionChange(QNBleKitchenDevice device, int state);

    void onError(QNBleKitchenDevice device, int code);
}
