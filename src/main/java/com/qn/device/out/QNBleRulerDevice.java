package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A tape ruler found by a scan (device type 170).
 */
public class QNBleRulerDevice {

    private String mac;
    private String bluetoothName;
    private String modeId;
    private int rssi;

    /**
     * Fills this device from its advertisement.
     *
     * @return this
     */
    public QNBleRulerDevice buildData(ScanResult result) {
        mac = result.getDevice() == null ? null : result.getDevice().getAddress();
        bluetoothName = ScaleBleUtils.getDeviceName(result);
        modeId = ScaleBleUtils.getModelId(result);
        rssi = result.getRssi();
        return this;
    }

    public String getMac() {
        return mac;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    /** @return the model id, 4 upper-case hex digits */
    public String getModeId() {
        return modeId;
    }

    public int getRssi() {
        return rssi;
    }
}
