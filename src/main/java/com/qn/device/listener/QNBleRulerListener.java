package com.qn.device.listener;

import com.qn.device.out.QNBleRulerDevice;

/**
 * Receives the lengths a tape ruler measures and its connection state.
 */
public interface QNBleRulerListener {
    void onGetReceiveRealTimeData(QNBleRulerDevice device, double length);

    void onGetReceiveResultData(QNBleRulerDevice device, double length);

    void onRulerConnectState(QNBleRulerDevice device, int state);
}
