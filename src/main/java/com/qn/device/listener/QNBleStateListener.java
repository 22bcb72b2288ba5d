package com.qn.device.listener;

import com.qn.device.constant.QNBLEState;

/**
 * Told when the phone's Bluetooth changes state (or cannot be used at all).
 */
public interface QNBleStateListener {
    void onBleSystemState(QNBLEState state);
}
