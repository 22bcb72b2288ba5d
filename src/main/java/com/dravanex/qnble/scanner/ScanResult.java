package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * One scan hit: the advertising device, its parsed advertisement and the signal strength.
 */
public class ScanResult {

    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;
    private final long timestampNanos;

    /**
     * @param device         the advertising device
     * @param scanRecord     the parsed advertisement (may be null when the bytes could not be parsed)
     * @param rssi           the received signal strength in dBm
     * @param timestampNanos when the advertisement was seen (elapsed-realtime nanoseconds), or null
     *                       when unknown (read as 0)
     */
    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi, Long timestampNanos) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestampNanos = timestampNanos == null ? 0L : timestampNanos;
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

    public long getTimestampNanos() {
        return timestampNanos;
    }
}
