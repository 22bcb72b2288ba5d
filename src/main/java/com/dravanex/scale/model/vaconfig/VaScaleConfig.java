package com.dravanex.scale.model.vaconfig;

/**
 * Device settings sent to a VA scale when the connection starts (for now, the buzzer).
 */
public class VaScaleConfig {

    private Buzzer buzzerSetting = Buzzer.NO_SET;

    public Buzzer getBuzzerSetting() {
        return buzzerSetting;
    }

    /** A null setting counts as {@link Buzzer#NO_SET}. */
    public void setBuzzerSetting(Buzzer buzzerSetting) {
        this.buzzerSetting = buzzerSetting == null ? Buzzer.NO_SET : buzzerSetting;
    }
}
