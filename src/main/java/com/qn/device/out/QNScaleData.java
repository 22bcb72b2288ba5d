package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.qn.device.bean.FileData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.filedata.FileDataUtils;

/**
 * A measurement as the app sees it: the indicators of a BleScaleData as items, limited to those
 * the licence enables for the scale's model. Bit n of the model's bodyIndexFlag enables the item
 * of type n + 1; the weight is always an item, the heart rate only when the scale measured one.
 */
public class QNScaleData {

    /** Weight, kg. */
    public static final int TYPE_WEIGHT = 2;
    /** BMI, kg/m². */
    public static final int TYPE_BMI = 3;
    /** Body fat, %. */
    public static final int TYPE_BODYFAT = 4;
    /** Subcutaneous fat, %. */
    public static final int TYPE_SUBFAT = 5;
    /** Visceral fat level, 1 to 59. */
    public static final int TYPE_VISFAT = 6;
    /** Body water, %. */
    public static final int TYPE_WATER = 7;
    /** Skeletal muscle, %. */
    public static final int TYPE_SKELETAL_MUSCLE = 8;
    /** Bone mass, kg. */
    public static final int TYPE_BONE = 9;
    /** Basal metabolic rate, kcal/day. */
    public static final int TYPE_BMR = 10;
    /** Protein, %. */
    public static final int TYPE_PROTEIN = 11;
    /** Lean body mass, kg. */
    public static final int TYPE_LBM = 12;
    /** Muscle mass, kg. */
    public static final int TYPE_MUSCLE_MASS = 13;
    /** Body age, years. */
    public static final int TYPE_BODY_AGE = 14;
    /** Score, 0 to 100. */
    public static final int TYPE_SCORE = 15;
    /** Heart rate, beats per minute. */
    public static final int TYPE_HEART_RATE = 16;
    /** Height measured by a height scale (device type 160), cm. */
    public static final int TYPE_HEIGHT = 17;

    private static final String[] NAMES = {null, null, "weight", "BMI", "body fat", "subcutaneous fat",
            "visceral fat", "body water", "skeletal muscle", "bone mass", "BMR", "protein",
            "lean body mass", "muscle mass", "body age", "score", "heart rate"};

    private final List<QNScaleItemData> items = new ArrayList<>();
    private Date measureTime;
    private String hmac;
    private String cur_origin_resistances;

    /**
     * Items of a physique estimate (no scale, so no model): the licence's default-model flags
     * (FileDataUtils.defaultIndexFlag) choose them, as for a scale the licence does not list.
     */
    public QNScaleData convertDataWithPhysiqueCalculation(BleScaleData data) {
        measureTime = data.getMeasureTime();
        fill(data, FileDataUtils.defaultIndexFlag);
        return this;
    }

    /**
     * Items of a measurement of the device for the user. A BleScaleData not yet computed is
     * computed here for the user, with its own method or else the licence model's.
     */
    public QNScaleData convertData(QNBleDevice device, BleScaleData data, QNUser user) {
        measureTime = data.getMeasureTime();
        FileData.ModelsBean model = FileDataUtils.findModel(device == null ? null : device.getModeId());
        if (!data.isCalculated() && user != null) {
            BleUser bleUser = QNUser.toBleUser(user, device != null && device.isUserScale());
            if (bleUser != null) {
                data.init(data.getMethod() > 0 ? data.getMethod() : model.getMethod(), bleUser, 0);
            }
        }
        fill(data, model.getBodyIndexFlag());
        if (device != null && device.getDeviceType() == 160) {
            items.add(new QNScaleItemData(TYPE_HEIGHT, "height", data.getHeight()));
        }
        hmac = record(device, data);
        return this;
    }

    private void fill(BleScaleData data, long flag) {
        items.clear();
        double[] values = {0, 0, data.getWeight(), data.getBmi(), data.getBodyFat(), data.getSubcutaneousFat(),
                data.getVisceralFat(), data.getBodyWater(), data.getSkeletalMuscle(), data.getBoneMass(),
                data.getBmr(), data.getProtein(), data.getLeanBodyMass(), data.getMuscleMass(),
                data.getBodyAge(), data.getScore(), data.getHeartRate()};
        for (int type = TYPE_WEIGHT; type <= TYPE_HEART_RATE; type++) {
            boolean enabled = type == TYPE_WEIGHT || ((flag >> (type - 1)) & 1) == 1;
            if (enabled && (type != TYPE_HEART_RATE || data.getHeartRate() > 0)) {
                items.add(new QNScaleItemData(type, NAMES[type], values[type]));
            }
        }
    }

    /**
     * The measurement record an hmac seals, in the keys the SDK's hmac readers take. The maker's
     * packer that seals it is not available, so this is the record itself.
     */
    private String record(QNBleDevice device, BleScaleData data) {
        try {
            JSONObject json = new JSONObject();
            json.put("model_id", device == null ? "" : device.getModeId());
            json.put("mac", device == null ? data.getMac() : device.getMac());
            json.put("weight", data.getWeight());
            json.put("measure_time", data.getMeasureTime() == null ? 0 : data.getMeasureTime().getTime() / 1000);
            json.put("resistance_50", data.getTrueResistance50());
            json.put("resistance_500", data.getTrueResistance500());
            json.put("heart_rate", data.getHeartRate());
            json.put("method", data.getMethod());
            json.put("user_scale_flag", device != null && device.isUserScale() ? 1 : 0);
            json.put("eight_flag", data.getMethod() == BleScaleData.METHOD_EIGHT_ELECTRODES ? 1 : 0);
            json.put("stature", data.getHeight());
            json.put("bmi", data.getBmi());
            if (cur_origin_resistances != null) {
                json.put("origin_resistances", cur_origin_resistances);
            }
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The eight-electrode resistances as measured, comma-separated (set before convertData). */
    public void setCur_origin_resistances(String resistances) {
        this.cur_origin_resistances = resistances;
    }

    public String getCur_origin_resistances() {
        return cur_origin_resistances;
    }

    public List<QNScaleItemData> getAllItem() {
        return Collections.unmodifiableList(items);
    }

    /** The item of the type, or null when this measurement has none. */
    public QNScaleItemData getItem(int type) {
        for (QNScaleItemData item : items) {
            if (item.getType() == type) return item;
        }
        return null;
    }

    /** The value of the item of the type, 0 when this measurement has none. */
    public double getItemValue(int type) {
        QNScaleItemData item = getItem(type);
        return item == null ? 0 : item.getValue();
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    /** The measurement record (JSON) for the hmac calls; null for a physique estimate. */
    public String getHmac() {
        return hmac;
    }
}
