package com.qn.device.constant;

/**
 * Unit codes of the SDK's public API ({@code QNConfig.getUnit()}, {@code getHeightUnit()},
 * {@code QNBleApi.convertWeight}). The codes the scale itself uses are in
 * {@code app.config.ScaleUnitConverter}.
 */
public interface QNUnit {
    int WEIGHT_UNIT_KG = 0;
    int WEIGHT_UNIT_LB = 1;
    int WEIGHT_UNIT_JIN = 2;
    int WEIGHT_UNIT_ST = 3;
    int WEIGHT_UNIT_ST_LB = 4;

    int HEIGHT_UNIT_CM = 0;
    int HEIGHT_UNIT_FT_IN = 1;
}
