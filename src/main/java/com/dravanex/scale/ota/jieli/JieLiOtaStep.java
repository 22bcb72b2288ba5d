package com.dravanex.scale.ota.jieli;

/**
 * The stage of an OTA on a VA scale: {@link #FIRST} is the OTA library's progress type 0,
 * {@link #SECOND} its type 1; {@link #NONE} while no OTA runs.
 */
public enum JieLiOtaStep {
    NONE,
    FIRST,
    SECOND;

    /** Progress type of the OTA library → step: 0 → FIRST, 1 → SECOND, anything else → NONE. */
    public static JieLiOtaStep createByValue(int value) {
        switch (value) {
            case 0:
                return FIRST;
            case 1:
                return SECOND;
            default:
                return NONE;
        }
    }
}
