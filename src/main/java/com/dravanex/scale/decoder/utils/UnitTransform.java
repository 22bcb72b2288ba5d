package com.dravanex.scale.decoder.utils;

/**
 * Unit codes of the connection layer.
 * <p>
 * {@link #bleToBroadcast(int)} turns an SDK weight unit ({@code QNUnit}: 0 kg, 1 lb, 2 jin, 3 st,
 * 4 st:lb) into the unit byte that the phone's advertisement to broadcast scales carries:
 * <pre>
 *  SDK unit    broadcast unit byte
 *  0 kg        0x01
 *  1 lb        0x02
 *  2 jin       0x03
 *  3 st        0x04
 *  4 st:lb     0x05
 *  other       0x01 (kg)
 * </pre>
 */
public final class UnitTransform {

    private static final int BROADCAST_UNIT_KG = 0x01;
    private static final int BROADCAST_UNIT_LB = 0x02;
    private static final int BROADCAST_UNIT_JIN = 0x03;
    private static final int BROADCAST_UNIT_ST = 0x04;
    private static final int BROADCAST_UNIT_ST_LB = 0x05;

    private UnitTransform() {
    }

    /** SDK weight unit → broadcast unit byte (0..255); unknown units fall back to kg. */
    public static int bleToBroadcast(int unit) {
        switch (unit) {
            case 1:
                return BROADCAST_UNIT_LB;
            case 2:
                return BROADCAST_UNIT_JIN;
            case 3:
                return BROADCAST_UNIT_ST;
            case 4:
                return BROADCAST_UNIT_ST_LB;
            case 0:
            default:
                return BROADCAST_UNIT_KG;
        }
    }
}
