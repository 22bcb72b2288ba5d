package com.dravanex.qnble.scanner;

/**
 * Holds the process-wide {@link ScanConfig} that the scanner reads when a scan starts.
 * Until one is set, {@link #getConfig()} returns the builder's defaults.
 */
public final class ScanConfigManager {

    private static final ScanConfigManager INSTANCE = new ScanConfigManager();

    private volatile ScanConfig config;

    private ScanConfigManager() {
    }

    public static ScanConfigManager getInstance() {
        return INSTANCE;
    }

    public void setConfig(ScanConfig config) {
        this.config = config;
    }

    /** The config last set, or the defaults when none (or null) was set. */
    public ScanConfig getConfig() {
        ScanConfig current = config;
        return current != null ? current : ScanConfig.builder().build();
    }
}
