package com.dravanex.scale.model;

/**
 * Per-user options sent to a WSP scale: no body-fat measurement, keep the option after this
 * connection.
 */
public class WspCustomConfig {

    private boolean closeMeasureFat;
    private boolean effectDurable;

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
}
