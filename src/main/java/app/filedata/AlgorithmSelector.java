package app.filedata;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * Picks the body-composition algorithm (a licence {@code method}, 1 to 127) from the user's shape
 * and goal, and turns an algorithm into the number a Wi-Fi or user scale is sent.
 */
public final class AlgorithmSelector {

    private static final int NO_MATCH = -1;
    /** No shape and goal, or the general population: the callers use the device's default. */
    private static final int AUTO = 0;
    private static final int AUTO_GENERAL = 10;

    private static final int ATHLETE_BIT = 0x80;

    private AlgorithmSelector() {
    }

    /** @return the algorithm for this shape and goal, 0 or 10 for automatic, -1 for no match */
    public static int selectAlgorithm(UserShape shape, UserGoal goal) {
        if (shape == null || goal == null) {
            return NO_MATCH;
        }
        if (shape == UserShape.SHAPE_NONE && goal == UserGoal.GOAL_NONE) {
            return AUTO;
        }
        if (shape == UserShape.SHAPE_NORMAL && goal == UserGoal.GOAL_STAY_HEALTHY) {
            return AUTO_GENERAL;
        }
        if (shape == UserShape.SHAPE_SLIM && goal == UserGoal.GOAL_GAIN_MUSCLE) {
            return 2;
        }
        if (shape == UserShape.SHAPE_MUSCULAR && goal == UserGoal.GOAL_GAIN_MUSCLE) {
            return 3;
        }
        if (shape == UserShape.SHAPE_LARGE && goal == UserGoal.GOAL_LOSE_FAT) {
            return 5;
        }
        return NO_MATCH;
    }

    /** The algorithm number sent to a Wi-Fi or user scale: bit 7 set for an athlete. */
    public static int toUserScaleAlgorithm(int athleteType, int alg) {
        if (athleteType == 1 && alg >= 1 && alg < ATHLETE_BIT) {
            return alg | ATHLETE_BIT;
        }
        return alg;
    }
}
