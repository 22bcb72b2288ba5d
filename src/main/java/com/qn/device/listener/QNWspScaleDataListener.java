package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

/**
 * Scale data listener of a Wi-Fi (WSP) scale: also told about user registration, location sync,
 * serial number and factory reset.
 */
public interface QNWspScaleDataListener extends QNScaleDataListener {
    void wspRegisterUserComplete(QNBleDevice device, QNUser user);

    void wspLocationSyncStatus(QNBleDevice device, boolean success);

    void wspReadSnComplete(QNBleDevice device, String sn);

    void wspRestoreFactorySettings(QNBleDevice device, boolean success);
}
