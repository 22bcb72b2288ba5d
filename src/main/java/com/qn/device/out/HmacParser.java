package com.qn.device.out;

import android.text.TextUtils;
import android.util.Pair;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.yl.pack.YLPacker;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.filedata.AlgorithmSelector;

/**
 * Reads the measurement packed in an hmac (a string that {@link YLPacker#unpack} opens into JSON)
 * for {@code QNBleApi.calculateScaleDataByHmac}: the device it was taken on, the user and method to
 * compute it with, and the eight-electrode resistances.
 * <p>
 * JSON keys read here: {@code model_id} (required), {@code mac}, {@code user_scale_flag} (int or
 * boolean), {@code weight}, {@code measure_time} ("yyyy-MM-dd HH:mm:ss" or epoch seconds) and
 * {@code origin_resistances}: the eight-electrode resistances in ohms as comma-separated values in
 * the order LH20, RH20, LF20, RF20, T20, LH100, RH100, LF100, RF100, T100, then optionally the
 * weight in kg.
 */
public final class HmacParser {

    private static final int SEGMENT_VALUES = 10;

    private HmacParser() {
    }

    private static JSONObject unpack(String hmac) throws JSONException {
        String text = hmac == null ? null : YLPacker.unpack(hmac);
        if (text == null) {
            throw new IllegalArgumentException("invalid hmac");
        }
        return new JSONObject(text);
    }

    /** The device the measurement was taken on (a user scale when {@code user_scale_flag} is 1). */
    public static QNBleDevice parseDevice(String hmac) throws JSONException {
        JSONObject json = unpack(hmac);
        String modelId = json.getString("model_id");
        if (TextUtils.isEmpty(modelId)) {
            throw new IllegalArgumentException("hmac without a model id");
        }
        QNBleDevice device = new QNBleDevice().initWithModel(modelId, json.optString("mac", ""));
        if (json.has("user_scale_flag")) {
            device.setUserScale(QNUtils.getIntMaybeBoolean(json, "user_scale_flag") == 1);
        }
        return device;
    }

    /** {@link QNUser#toBleUser}, throwing IllegalArgumentException instead of returning null. */
    public static BleUser buildBleUser(QNUser user, boolean isUserScale) {
        BleUser bleUser = QNUser.toBleUser(user, isUserScale);
        if (bleUser == null) {
            throw new IllegalArgumentException("user without a valid gender");
        }
        return bleUser;
    }

    /** Picks the algorithm as a connection does. */
    public static int getMethod(QNUser user, QNBleDevice device) {
        int method = AlgorithmSelector.selectAlgorithm(user.getUserShape(), user.getUserGoal());
        if (method == -1) {
            throw new IllegalArgumentException("no algorithm for shape " + user.getUserShape()
                    + " and goal " + user.getUserGoal());
        }
        if (method == 0 || method == 10) {
            method = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            method = user.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            method = 1;
        }
        return method;
    }

    /**
     * The resistances of {@code hmac} (first) and of the user's previous eight-electrode
     * measurement {@code lastEightHmac} (second; the first again when it is null or empty).
     */
    public static Pair<EightResistanceData, EightResistanceData> parseEightResistances(
            String hmac, String lastEightHmac) throws JSONException {
        JSONObject current = unpack(hmac);
        EightResistanceData first = readEightResistances(current);
        EightResistanceData second = readEightResistances(
                TextUtils.isEmpty(lastEightHmac) ? current : unpack(lastEightHmac));
        return Pair.create(first, second);
    }

    private static EightResistanceData readEightResistances(JSONObject json) throws JSONException {
        String[] parts = json.getString("origin_resistances").split(",");
        if (parts.length < SEGMENT_VALUES) {
            throw new IllegalArgumentException("origin_resistances holds " + parts.length
                    + " values, " + SEGMENT_VALUES + " needed");
        }
        int[] values = new int[SEGMENT_VALUES];
        for (int i = 0; i < SEGMENT_VALUES; i++) {
            values[i] = (int) Math.round(parseNumber(parts[i]));
        }
        EightResistanceData data = new EightResistanceData();
        data.setResistanceLH20(values[0]);
        data.setResistanceRH20(values[1]);
        data.setResistanceLF20(values[2]);
        data.setResistanceRF20(values[3]);
        data.setResistanceT20(values[4]);
        data.setResistanceLH100(values[5]);
        data.setResistanceRH100(values[6]);
        data.setResistanceLF100(values[7]);
        data.setResistanceRF100(values[8]);
        data.setResistanceT100(values[9]);
        double weight = parts.length > SEGMENT_VALUES ? parseNumber(parts[SEGMENT_VALUES]) : 0;
        data.setWeight(weight > 0 ? weight : json.getDouble("weight"));
        data.setTimestamp(readMeasureTimeSeconds(json));
        return data;
    }

    private static double parseNumber(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number in origin_resistances: " + text);
        }
    }

    private static long readMeasureTimeSeconds(JSONObject json) throws JSONException {
        Object time = json.get("measure_time");
        if (time instanceof String) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse((String) time).getTime() / 1000;
            } catch (ParseException e) {
                throw new JSONException("measure_time is not yyyy-MM-dd HH:mm:ss: " + time);
            }
        }
        if (time instanceof Number) {
            return ((Number) time).longValue();
        }
        try {
            return Long.parseLong(time.toString().trim());
        } catch (NumberFormatException e) {
            throw new JSONException("measure_time is not a time: " + time);
        }
    }
}
