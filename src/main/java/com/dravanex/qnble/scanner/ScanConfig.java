package com.dravanex.qnble.scanner;

import android.bluetooth.le.ScanSettings;

/**
 * The settings that BleScanService hands to the LE scanner: the scan mode and the report delay.
 * Built with {@link #builder()}; the defaults are low-latency scanning with results reported at once.
 */
public final class ScanConfig {

    private final int scanMode;
    private final long reportDelayMillis;

    private ScanConfig(Builder builder) {
        this.scanMode = builder.scanMode;
        this.reportDelayMillis = builder.reportDelayMillis;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** One of the {@code ScanSettings.SCAN_MODE_*} values. */
    public int getScanMode() {
        return scanMode;
    }

    /** Delay in ms before batched results are reported; 0 reports each result at once. */
    public long getReportDelayMillis() {
        return reportDelayMillis;
    }

    /** Builder of {@link ScanConfig}. */
    public static final class Builder {

        private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
        private long reportDelayMillis = 0;

        private Builder() {
        }

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setReportDelayMillis(long reportDelayMillis) {
            this.reportDelayMillis = Math.max(0, reportDelayMillis);
            return this;
        }

        public ScanConfig build() {
            return new ScanConfig(this);
        }
    }
}
