package com.dravanex.scale.utils;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.measure.ble.ScaleBleService;

import java.util.Locale;

/**
 * The advertisements both ways: the one place where their layouts are parsed and built.
 * <p>
 * Both are manufacturer-specific data under the company id {@link #COMPANY_ID} ({@code 0x5A51}).
 * The payload (the bytes after the company id) is:
 * <table>
 * <tr><th>offset</th><th>bytes</th><th>meaning</th></tr>
 * <tr><th colspan="3">scale → phone</th></tr>
 * <tr><td>0</td><td>1</td><td>device type, unsigned: 100 normal (Wi-Fi dual mode when the Wi-Fi
 * feature is set), 101 kitchen scale with ml, 120/121/124 broadcast scales, 123 kitchen scale,
 * 140 user scale, 160 height scale, 170 tape ruler</td></tr>
 * <tr><td>1</td><td>1</td><td>decoder device type, unsigned: 127 algorithm-7 path,
 * 128/129/134/143 VA, 131 old WSP, 132 new WSP, anything else normal</td></tr>
 * <tr><td>2</td><td>2</td><td>model id, the two bytes shown in order as 4 upper-case hex digits
 * ({0x09, 0x81} is "0981")</td></tr>
 * <tr><td>4</td><td>2</td><td>feature mask, little-endian; bit i set means feature i (the
 * {@code FEATURE_*} constants) is supported</td></tr>
 * <tr><td>6</td><td>2</td><td>broadcast scales (120/121/124) and one-to-one: weight in 0.01 kg,
 * little-endian</td></tr>
 * <tr><td>8</td><td>2</td><td>same: resistance in ohms, little-endian (0 = none)</td></tr>
 * <tr><td>10</td><td>1</td><td>same: 1 = stable measurement, 0 = unsteady</td></tr>
 * <tr><th colspan="3">phone → broadcast scale ({@link #advertisement}, sent by QNAdvertiseManager)</th></tr>
 * <tr><td>0</td><td>6</td><td>the scale's MAC in written order ("00:00:00:00:00:00" = every scale)</td></tr>
 * <tr><td>6</td><td>2</td><td>model id as the scale advertises it ("0000" = any)</td></tr>
 * <tr><td>8</td><td>1</td><td>display unit, a {@link com.dravanex.scale.decoder.utils.UnitTransform} byte</td></tr>
 * </table>
 * A record is a scale's ({@link #isQNScale}) when it has manufacturer data of {@link #COMPANY_ID}
 * with at least 6 payload bytes. The device name is the advertisement's local name, else the
 * name the system knows for the device.
 */
public final class ScaleBleUtils {

    /** Company id of the manufacturer-specific data, both ways. */
    public static final int COMPANY_ID = 0x5A51;

    /** Payload bytes a scale advertisement carries at least (type, decoder, model, features). */
    public static final int MIN_PAYLOAD_LENGTH = 6;
    /** Payload bytes that also carry a broadcast measurement (weight, resistance, stable flag). */
    public static final int MEASUREMENT_PAYLOAD_LENGTH = 11;

    // Feature bits of the mask at offset 4.
    public static final int FEATURE_ONE_TO_ONE = 0;
    public static final int FEATURE_BROADCAST_V2 = 1;
    public static final int FEATURE_HAPPY_BLE = 2;
    public static final int FEATURE_NORMAL_PREGNANT_SCALE = 3;
    public static final int FEATURE_WIFI = 4;
    public static final int FEATURE_READ_DEVICE_INFO = 5;
    public static final int FEATURE_READ_SN = 6;
    public static final int FEATURE_ENCRYPT_RES = 7;
    public static final int FEATURE_EIGHT_ELECTRODES = 8;
    public static final int FEATURE_ADJUST_BODY_AGE = 9;
    public static final int FEATURE_BABY_CARRYING_MODEL = 10;
    public static final int FEATURE_BUZZER = 11;
    public static final int FEATURE_UPDATE_IDENTIFY_WEIGHT = 12;
    public static final int FEATURE_VISITOR_RESISTANCE_ADJUST = 13;
    public static final int FEATURE_BOW = 14;
    public static final int FEATURE_CONTROL_FAT_MEASUREMENT = 15;

    private ScaleBleUtils() {
    }

    /** @return the payload after the company id; null without a scale advertisement */
    private static byte[] payload(ScanResult result) {
        if (result == null) {
            return null;
        }
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return null;
        }
        byte[] data = record.getManufacturerSpecificData(COMPANY_ID);
        if (data == null || data.length < MIN_PAYLOAD_LENGTH) {
            return null;
        }
        return data;
    }

    private static int u8(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /** @return whether the result carries a scale advertisement */
    public static boolean isQNScale(ScanResult result) {
        return payload(result) != null;
    }

    /** @return the advertised device type, or -1 when the result is not a scale's */
    public static int checkScaleType(ScanResult result) {
        byte[] data = payload(result);
        return data == null ? -1 : u8(data, 0);
    }

    /** @return the advertised decoder device type, or -1 when the result is not a scale's */
    public static int getDecoderType(ScanResult result) {
        byte[] data = payload(result);
        return data == null ? -1 : u8(data, 1);
    }

    /** @return the model id as 4 upper-case hex digits, or null when the result is not a scale's */
    public static String getModelId(ScanResult result) {
        byte[] data = payload(result);
        return data == null ? null : String.format(Locale.US, "%02X%02X", u8(data, 2), u8(data, 3));
    }

    /** @return the 16-bit feature mask, or 0 when the result is not a scale's */
    public static int getFeatures(ScanResult result) {
        byte[] data = payload(result);
        return data == null ? 0 : ScaleBleService.u16(data, 4);
    }

    /** @return whether {@code bit} (a {@code FEATURE_*} constant) is set in {@code features} */
    public static boolean hasFeature(int features, int bit) {
        return (features & (1 << bit)) != 0;
    }

    /**
     * @return the advertised weight in kg, or 0 when the advertisement carries no measurement
     */
    public static double getBroadcastWeight(ScanResult result) {
        byte[] data = payload(result);
        if (data == null || data.length < MEASUREMENT_PAYLOAD_LENGTH) {
            return 0;
        }
        return ScaleBleService.u16(data, 6) / 100.0;
    }

    /**
     * @return the advertised resistance in ohms, or 0 when there is none
     */
    public static int getBroadcastResistance(ScanResult result) {
        byte[] data = payload(result);
        if (data == null || data.length < MEASUREMENT_PAYLOAD_LENGTH) {
            return 0;
        }
        return ScaleBleService.u16(data, 8);
    }

    /**
     * @return whether the advertised measurement is stable (false when there is none)
     */
    public static boolean isBroadcastStable(ScanResult result) {
        byte[] data = payload(result);
        if (data == null || data.length < MEASUREMENT_PAYLOAD_LENGTH) {
            return false;
        }
        return u8(data, 10) == 1;
    }

    /** @return the phone's payload to the scale {@code mac} / {@code modelId} (4 hex digits); null when either is invalid */
    public static byte[] advertisement(String mac, String modelId, int unit) {
        if (!(mac + "/" + modelId).matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}/[0-9a-f]{4}")) {
            return null;
        }
        long v = Long.parseUnsignedLong(mac.replace(":", "") + modelId, 16);
        byte[] payload = new byte[9];
        for (int i = 0; i < 8; i++) {
            payload[i] = (byte) (v >> 56 - 8 * i);
        }
        payload[8] = (byte) unit;
        return payload;
    }

    /** @return the advertised name, else the system's name for the device, else null */
    public static String getDeviceName(ScanResult result) {
        if (result == null) {
            return null;
        }
        ScanRecord record = result.getScanRecord();
        if (record != null && !TextUtils.isEmpty(record.getDeviceName())) {
            return record.getDeviceName();
        }
        BluetoothDevice device = result.getDevice();
        if (device == null) {
            return null;
        }
        try {
            return device.getName();
        } catch (SecurityException e) {
            // Without the connect permission the system name cannot be read.
            return null;
        }
    }
}
