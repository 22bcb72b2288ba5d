package com.qn.device.out;

/**
 * Keeps the app's kitchen scale settings for the kitchen connection.
 */
public final class KitchenConfigHolder {

    private static final KitchenConfigHolder INSTANCE = new KitchenConfigHolder();

    private volatile QNBleKitchenConfig kitchenConfig = new QNBleKitchenConfig();

    private KitchenConfigHolder() {
    }

    public static KitchenConfigHolder getInstance() {
        return INSTANCE;
    }

    /** @param kitchenConfig the settings, null to go back to the defaults */
    public void setKitchenConfig(QNBleKitchenConfig kitchenConfig) {
        this.kitchenConfig = kitchenConfig == null ? new QNBleKitchenConfig() : kitchenConfig;
    }

    /** @return the settings (never null) */
    public QNBleKitchenConfig getKitchenConfig() {
        return kitchenConfig;
    }
}
