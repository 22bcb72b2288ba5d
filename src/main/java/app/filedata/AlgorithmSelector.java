package app.filedata;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * Picks the body-composition algorithm from the user's shape and goal, and turns an algorithm
 * into the number a Wi-Fi or user scale is sent.
 * <p>
 * Algorithm numbers are those of the licence's {@code method} (a device's default algorithm,
 * 1 to 127). {@link #selectAlgorithm} gives:
 * <table>
 * <tr><th>shape</th><th>goal</th><th>result</th></tr>
 * <tr><td>SHAPE_NONE</td><td>GOAL_NONE</td><td>0: automatic, the device's default</td></tr>
 * <tr><td>SHAPE_NORMAL</td><td>GOAL_STAY_HEALTHY</td><td>10: general population, also the device's default</td></tr>
 * <tr><td>SHAPE_SLIM</td><td>GOAL_GAIN_MUSCLE</td><td>2</td></tr>
 * <tr><td>SHAPE_MUSCULAR</td><td>GOAL_GAIN_MUSCLE</td><td>3</td></tr>
 * <tr><td>SHAPE_LARGE</td><td>GOAL_LOSE_FAT</td><td>5</td></tr>
 * <tr><td colspan="2">any other pair, or null</td><td>-1: no match (ERROR_USER_SHAPE_GOAL_TYPE)</td></tr>
 * </table>
 * The callers replace 0 and 10 by the device's default algorithm.
 */
public final class AlgorithmSelector {

    /** Result of {@link #selectAlgorithm} when no algorithm fits. */
    private static final int NO_MATCH = -1;
    /** Result of {@link #selectAlgorithm} for no shape and no goal: use the device's default. */
    private static final int AUTO = 0;
    /** Result of {@link #selectAlgorithm} for the general population: use the device's default. */
    private static final int AUTO_GENERAL = 10;

    /** Bit that marks the athlete variant of an algorithm on a Wi-Fi or user scale. */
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

    /**
     * The algorithm number sent to a Wi-Fi (WSP) or user scale: the algorithm itself for a normal
     * user (athleteType 0), the algorithm with bit 7 set (alg | 0x80) for an athlete
     * (athleteType 1). An algorithm outside 1..127 is returned as it is.
     */
    public static int toUserScaleAlgorithm(int athleteType, int alg) {
        if (athleteType == 1 && alg >= 1 && alg < ATHLETE_BIT) {
            return alg | ATHLETE_BIT;
        }
        return alg;
    }
}
