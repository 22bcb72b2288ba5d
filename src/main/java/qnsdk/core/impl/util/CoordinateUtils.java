package qnsdk.core.impl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * Checks and normalises the longitude and latitude text sent to a bow scale: a plain decimal
 * number ("116.397128", "-33.9"), at most 180 in size.
 */
public final class CoordinateUtils {

    private static final Pattern DECIMAL = Pattern.compile("[+-]?\\d{1,3}(\\.\\d+)?");
    private static final int MAX_DEGREES = 180;

    private CoordinateUtils() {
    }

    /** True for a plain decimal number of at most 180 in size (blanks around it are ignored). */
    public static boolean isValidCoordinate(String coordinate) {
        if (coordinate == null) {
            return false;
        }
        String text = coordinate.trim();
        if (!DECIMAL.matcher(text).matches()) {
            return false;
        }
        return new BigDecimal(text).abs().compareTo(BigDecimal.valueOf(MAX_DEGREES)) <= 0;
    }

    /**
     * The coordinate with exactly six decimals, rounded half up, e.g. "116.4" → "116.400000";
     * text that is not a valid coordinate is returned unchanged.
     */
    public static String formatCoordinate(String coordinate) {
        if (!isValidCoordinate(coordinate)) {
            return coordinate;
        }
        return new BigDecimal(coordinate.trim()).setScale(6, RoundingMode.HALF_UP).toPlainString();
    }
}
