package com.dravanex.scale.model.vaconfig;

/**
 * Buzzer setting sent to a VA scale: switch the buzzer off, switch it on, or leave the scale's
 * own setting unchanged.
 */
public enum Buzzer {
    DISABLE,
    ENABLE,
    NO_SET
}
