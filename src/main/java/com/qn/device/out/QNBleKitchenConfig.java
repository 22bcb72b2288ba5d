package com.qn.device.out;

/**
 * Settings of the kitchen scale connection: the unit the scale shows and whether it tares (takes
 * off the weight of what is on it) when connected. Handed in with
 * {@code QNBleApi.setBleKitchenDeviceConfig} and kept by {@link KitchenConfigHolder}.
 */
public class QNBleKitchenConfig {

    private int unit;
    private boolean shelling;

    /** @return the unit the scale shows: 0 g (default), 1 ml (scales that weigh in ml), 2 oz, 3 lb:oz */
    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    /** @return whether the scale tares when connected */
    public boolean isShelling() {
        return shelling;
    }

    public void setShelling(boolean shelling) {
        this.shelling = shelling;
    }
}
