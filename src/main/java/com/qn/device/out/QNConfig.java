package com.qn.device.out;

/**
 * App-wide settings of the SDK: the weight and height units the scales show, whether scanning
 * skips the location check, and the enhanced broadcast that wakes broadcast scales.
 * Kept by {@code app.config.SdkConfigHolder}; {@code QNBleApi.getConfig()} returns it.
 */
public class QNConfig {

    private int unit;
    private int heightUnit;
    private boolean notCheckGPS;
    private boolean enhanceBleBroadcast;
    private int duration;

    /** @return the weight unit, a {@code QNUnit.WEIGHT_UNIT_*} value (default kg) */
    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    /** @return the height unit: {@code QNUnit.HEIGHT_UNIT_CM} (0, default) or {@code HEIGHT_UNIT_FT_IN} (1) */
    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    /** @return whether scanning goes ahead without the location service being on */
    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public void setNotCheckGPS(boolean notCheckGPS) {
        this.notCheckGPS = notCheckGPS;
    }

    /** @return whether the phone advertises while scanning, to wake broadcast scales */
    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
    }

    /** @return how long the enhanced broadcast runs, in seconds; 0 = the default duration */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
