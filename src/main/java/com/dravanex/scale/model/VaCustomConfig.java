package com.dravanex.scale.model;

/**
 * Per-user options sent to a VA scale: no body-fat measurement, keep the option after this
 * connection, baby-carrying measurement.
 */
public class VaCustomConfig {

    private boolean closeMeasureFat;
    private boolean effectDurable;
    private boolean babyMeasure;

    public boolean isCloseMeasureFat() {
        return closeMeasureFat;
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    public boolean isEffectDurable() {
        return effectDurable;
    }

    public void setEffectDurable(boolean effectDurable) {
        this.effectDurable = effectDurable;
    }

    public boolean isBabyMeasure() {
        return babyMeasure;
    }

    public void setBabyMeasure(boolean babyMeasure) {
        this.babyMeasure = babyMeasure;
    }
}
