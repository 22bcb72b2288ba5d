package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

/**
 * Scale data listener of a user scale: also told when a user has been registered on the scale.
 */
public interface QNUserScaleDataListener extends QNScaleDataListener {
    void registerUserComplete(QNBleDevice device, QNUser user);
}
