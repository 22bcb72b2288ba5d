package com.dravanex.qnble.scanner;

import android.bluetooth.le.ScanSettings;

/**
 * The settings that BleScanService hands to the LE scanner: the scan mode (default low latency).
 * Built with {@link #builder()}.
 */
public final class ScanConfig {

    private final int scanMode;

    private ScanConfig(Builder builder) {
        this.scanMode = builder.scanMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** One of the {@code ScanSettings.SCAN_MODE_*} values. */
    public int getScanMode() {
        return scanMode;
    }

    /** Builder of {@link ScanConfig}. */
    public static final class Builder {

        private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

        private Builder() {
        }

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public ScanConfig build() {
            return new ScanConfig(this);
        }
    }
}
