package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A kitchen scale found by a scan (device type 123, or 101 for one that also weighs in ml).
 */
public class QNBleKitchenDevice {

    private String mac;
    private String name;
    private String modeId;
    private int rssi;
    private boolean supportMl;

    /**
     * Fills this device from its advertisement.
     *
     * @param supportsMl whether the scale also weighs in ml (device type 101)
     * @return this
     */
    public QNBleKitchenDevice buildData(ScanResult result, boolean supportsMl) {
        mac = result.getDevice() == null ? null : result.getDevice().getAddress();
        name = ScaleBleUtils.getDeviceName(result);
        modeId = ScaleBleUtils.getModelId(result);
        rssi = result.getRssi();
        supportMl = supportsMl;
        return this;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    /** @return the model id, 4 upper-case hex digits */
    public String getModeId() {
        return modeId;
    }

    public int getRssi() {
        return rssi;
    }

    /** @return whether the scale also weighs in ml */
    public boolean isSupportMl() {
        return supportMl;
    }
}
