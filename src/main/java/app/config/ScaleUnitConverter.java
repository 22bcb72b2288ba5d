package app.config;

import com.qn.device.constant.QNUnit;

/**
 * Turns the SDK's weight unit ({@link QNUnit}) into the unit code the scale is sent
 * ({@code BleScaleConfig.setScaleUnit}); {@code sdk.internal.core.util.WeightConverter} takes
 * the same codes. They are single bits, so that a set of units fits in one mask:
 * <table>
 * <tr><th>unit</th><th>SDK ({@link QNUnit})</th><th>scale</th></tr>
 * <tr><td>kg</td><td>0</td><td>1</td></tr>
 * <tr><td>lb</td><td>1</td><td>2</td></tr>
 * <tr><td>jin</td><td>2</td><td>4</td></tr>
 * <tr><td>st</td><td>3</td><td>8</td></tr>
 * <tr><td>st:lb</td><td>4</td><td>16</td></tr>
 * </table>
 * An unknown SDK unit gives kg (1).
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
