package com.dravanex.scale.model;

/**
 * Display units the scale is told to use: the weight unit (scale code, see
 * app.config.ScaleUnitConverter) and the height unit (1 = cm, 2 = ft/in).
 */
public class BleScaleConfig {

    private int scaleUnit;
    private int heightUnit = 1;

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }
}
