package sdk.internal.core.util;

import app.config.ScaleUnitConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts a weight in kg to another unit, given as the scale's unit code that
 * {@link ScaleUnitConverter#toScaleUnit(int)} makes of a {@code QNUnit}: 1 kg, 2 lb
 * (kg × 2.2046226), 4 jin (kg × 2), 8 st (lb / 14), 16 st:lb (stones and the pounds left over).
 * Any other code means kg.
 */
public final class WeightConverter {

    private static final int KG = 1;
    private static final int LB = 2;
    private static final int JIN = 4;
    private static final int ST = 8;
    private static final int ST_LB = 16;

    private static final double LB_PER_KG = 2.2046226;
    private static final int LB_PER_ST = 14;

    private WeightConverter() {
    }

    /**
     * The weight in {@code unit}, rounded half up to two decimals. For st:lb this is the weight in
     * stones, as for st.
     */
    public static double convertWeight(double kg, int unit) {
        return round(raw(kg, unit), 2);
    }

    /**
     * The weight in {@code unit} as text with one decimal, without the unit name, e.g. "72.5"
     * (kg), "159.8" (lb); st:lb is written "stones:pounds", e.g. "11:5.8".
     */
    public static String formatWeight(double kg, int unit) {
        if (unit == ST_LB) {
            long tenthsOfLb = Math.round(Math.abs(kg) * LB_PER_KG * 10);
            long stones = tenthsOfLb / (LB_PER_ST * 10);
            long restTenths = tenthsOfLb % (LB_PER_ST * 10);
            String sign = kg < 0 && tenthsOfLb != 0 ? "-" : "";
            return sign + stones + ":" + (restTenths / 10) + "." + (restTenths % 10);
        }
        double value = raw(kg, unit);
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    private static double raw(double kg, int unit) {
        switch (unit) {
            case LB:
                return kg * LB_PER_KG;
            case JIN:
                return kg * 2;
            case ST:
            case ST_LB:
                return kg * LB_PER_KG / LB_PER_ST;
            case KG:
            default:
                return kg;
        }
    }

    private static double round(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
