package app.config;

import com.qn.device.constant.QNUnit;

/**
 * Turns the SDK's weight unit ({@link QNUnit}) into the unit code the scale is sent: one bit per
 * unit, as {@code sdk.internal.core.util.WeightConverter} takes them; unknown units give kg.
 */
public final class ScaleUnitConverter {

    private ScaleUnitConverter() {
    }

    public static int toScaleUnit(int sdkUnit) {
        switch (sdkUnit) {
            case QNUnit.WEIGHT_UNIT_LB:
                return 2;
            case QNUnit.WEIGHT_UNIT_JIN:
                return 4;
            case QNUnit.WEIGHT_UNIT_ST:
                return 8;
            case QNUnit.WEIGHT_UNIT_ST_LB:
                return 16;
            case QNUnit.WEIGHT_UNIT_KG:
            default:
                return 1;
        }
    }
}
