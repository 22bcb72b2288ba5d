package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

/**
 * Holds the display units (BleScaleConfig) that QNBleApi sets before a connection and that the
 * connection classes send to the scale. One per process.
 */
public class ScaleConfigManager {

    private static final ScaleConfigManager INSTANCE = new ScaleConfigManager();

    private BleScaleConfig scaleConfig = new BleScaleConfig();

    private ScaleConfigManager() {
    }

    public static ScaleConfigManager getInstance() {
        return INSTANCE;
    }

    /** The held config itself (never null), so changes made to it apply at once. */
    public synchronized BleScaleConfig getScaleConfig() {
        return scaleConfig;
    }

    /** A null config restores the defaults (kg, cm). */
    public synchronized void setScaleConfig(BleScaleConfig scaleConfig) {
        this.scaleConfig = scaleConfig == null ? new BleScaleConfig() : scaleConfig;
    }
}
