package com.qn.device.constant;

/**
 * Buzzer setting sent to a user scale that has a buzzer: {@link #DEFAULT} sends nothing and keeps
 * the scale's own setting, {@link #CLOSE} switches it off, {@link #OPEN} switches it on.
 */
public enum QNBuzzerMode {
    DEFAULT,
    CLOSE,
    OPEN
}
