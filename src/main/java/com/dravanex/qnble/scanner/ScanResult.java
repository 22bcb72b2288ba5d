package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * One scan hit: the advertising device, its parsed advertisement and the signal strength.
 */
public class ScanResult {

    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;

    /** {@code scanRecord} may be null (unparsable bytes); {@code timestampNanos} is not kept. */
    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi, Long timestampNanos) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }
}
