package com.qn.device.constant;

/**
 * The user's body shape. With {@link UserGoal} it picks the body-composition algorithm
 * ({@code app.filedata.AlgorithmSelector}); {@link #SHAPE_NONE} leaves the choice to the device.
 */
public enum UserShape {
    SHAPE_NONE(0),
    SHAPE_SLIM(1),
    SHAPE_NORMAL(2),
    SHAPE_MUSCULAR(3),
    SHAPE_LARGE(4);

    private final int code;

    UserShape(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
