package com.qn.device.out;

/**
 * What a user's measurement shows and measures on the scale itself: whether the indicators are
 * shown on the scale's display, whether body fat is measured, and whether the scale may adjust the
 * body age it shows. Given to {@link QNUser#init}; a user without one gets the defaults
 * (indicators shown, fat measured, body age not adjusted).
 */
public class QNIndicateConfig {

    private boolean showIndicator = true;
    private boolean measureFat = true;
    private boolean adjustBodyAge;

    public boolean isShowIndicator() {
        return showIndicator;
    }

    /** @param showIndicator whether the scale shows the body indicators after weighing */
    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }

    public boolean isMeasureFat() {
        return measureFat;
    }

    /** @param measureFat whether the scale measures body fat (resistance) for this user */
    public void setMeasureFat(boolean measureFat) {
        this.measureFat = measureFat;
    }

    public boolean isAdjustBodyAge() {
        return adjustBodyAge;
    }

    /** @param adjustBodyAge whether the scale may adjust the body age it shows (VA scales) */
    public void setAdjustBodyAge(boolean adjustBodyAge) {
        this.adjustBodyAge = adjustBodyAge;
    }
}
