package com.qn.device.out;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A broadcast scale (device type 120 or 121) and the measurement it was advertising when it was
 * seen: weight, resistance and whether the reading was stable.
 */
public class QNBleBroadcastDevice {

    private String mac;
    private String bluetoothName;
    private String modeId;
    private int rssi;
    private int deviceType;
    private double weight;
    private int resistance;
    private boolean steady;

    /**
     * Fills this device and its measurement from its advertisement.
     *
     * @param context the caller's context (the advertisement alone fills the device)
     * @return this
     */
    public QNBleBroadcastDevice buildData(Context context, ScanResult result) {
        mac = result.getDevice() == null ? null : result.getDevice().getAddress();
        bluetoothName = ScaleBleUtils.getDeviceName(result);
        modeId = ScaleBleUtils.getModelId(result);
        rssi = result.getRssi();
        deviceType = ScaleBleUtils.checkScaleType(result);
        weight = ScaleBleUtils.getBroadcastWeight(result);
        resistance = ScaleBleUtils.getBroadcastResistance(result);
        steady = ScaleBleUtils.isBroadcastStable(result);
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

    /** @return the advertised device type (120 or 121) */
    public int getDeviceType() {
        return deviceType;
    }

    /** @return the advertised weight in kg, 0 when the advertisement carried none */
    public double getWeight() {
        return weight;
    }

    /** @return the advertised resistance in ohms, 0 when none was measured */
    public int getResistance() {
        return resistance;
    }

    /** @return whether the advertised measurement is stable (final) */
    public boolean isSteady() {
        return steady;
    }
}
