package com.qn.device.constant;

/**
 * The user's goal. With {@link UserShape} it picks the body-composition algorithm
 * ({@code app.filedata.AlgorithmSelector}); {@link #GOAL_NONE} leaves the choice to the device.
 */
public enum UserGoal {
    GOAL_NONE(0),
    GOAL_LOSE_FAT(1),
    GOAL_STAY_HEALTHY(2),
    GOAL_GAIN_MUSCLE(3);

    private final int code;

    UserGoal(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
