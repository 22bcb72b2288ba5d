package com.dravanex.qnble.scanner;

/**
 * The parsed advertisement of one scan: a thin wrapper around the platform's
 * {@link android.bluetooth.le.ScanRecord}, so that raw advertisement bytes handed in by the app
 * (or by {@code BleScanService}) are read by the same parser as the LE scanner's own records.
 */
public class ScanRecord {

    private final android.bluetooth.le.ScanRecord record;

    private ScanRecord(android.bluetooth.le.ScanRecord record) {
        this.record = record;
    }

    /**
     * Parses raw advertisement bytes (AD structures: length, type, data).
     *
     * @return the parsed record, or null for null bytes or bytes the platform parser rejects
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        android.bluetooth.le.ScanRecord parsed = android.bluetooth.le.ScanRecord.parseFromBytes(scanRecord);
        return parsed == null ? null : new ScanRecord(parsed);
    }

    /**
     * @return the payload after the company id of the manufacturer-specific data of
     * {@code manufacturerId}, or null when the record has none
     */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return record.getManufacturerSpecificData(manufacturerId);
    }

    /**
     * @return the local name of the advertisement, or null when it carries none
     */
    public String getDeviceName() {
        return record.getDeviceName();
    }
}
