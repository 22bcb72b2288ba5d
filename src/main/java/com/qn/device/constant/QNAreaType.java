package com.qn.device.constant;

/**
 * Region of the user, which sets the fat grading of the scale (Asia 1, elsewhere 2) and the
 * physique estimate. The int code is what {@code QNUserScaleConfig.getQnAreaType()} holds.
 */
public enum QNAreaType {
    AreaTypeAsia(0),
    AreaTypeEurope(1),
    AreaTypeAmerica(2),
    AreaTypeOther(3);

    private final int code;

    QNAreaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
