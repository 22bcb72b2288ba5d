package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.model.TapeUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.filedata.AlgorithmSelector;
import app.filedata.FileDataUtils;
import app.filedata.QNLogger;
import app.ruler.RulerReceiver;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class QNBleApi implements QNUnit {

    static boolean sdkInitialized;
    private final Context context;
    private KitchenEventReceiver kitchenEventReceiver;
    private RulerReceiver rulerListener;
    private QNBleDevice scaleDevice;
    private QNBleKitchenDevice kitchenDevice;
    private QNBleRulerDevice rulerDevice;
    private QNUser currentUser;

    private static final String TAG = "QNBleApi-qnsdkX-2.21.2";
    // Static and shared by every instance; each checking call overwrites it, so it holds only the
    // most recent result.
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    //生成秤数据
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance50, int resistance500,
                                         int heartRate, String hmac, Date measureTime) {
        // This path is unavailable while resistance encryption is on; callers get null, not an
        // error code.
        if (FileDataUtils.isEncryptResEnabled()) {
            QNLogger.error(TAG, "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();
        String checkRes = YLPacker.unpack(hmac);
        if (checkRes == null) {
            QNLogger.error(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        // These defaults stay when the payload lacks the key: an empty MAC, category 0 and user
        // scale flag 0.
        String hMac = "";
        int hCategory = 0;
        int hUserScaleFlag = 0;
        try {
            JSONObject jsonObject = new JSONObject(checkRes);
            String hModel_id = jsonObject.getString("model_id");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeaureTime = jsonObject.get("measure_time");
            int hResistance_50 = jsonObject.getInt("resistance_50");
            int hResistance_500 = jsonObject.getInt("resistance_500");
            int hHeartRate = jsonObject.optInt("heart_rate");
            if (jsonObject.has("mac")) {
                hMac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                hCategory = jsonObject.getInt("category");
            }
            if (jsonObject.has("user_scale_flag")) {
                hUserScaleFlag = QNUtils.getIntMaybeBoolean(jsonObject, "user_scale_flag");
            }
            // Weight may differ from the unpacked value by at most 0.5; every other check below
            // must also pass or null is returned.
            if (Math.abs(hWeight - weight) > 0.5) {
                QNLogger.error(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            String mMeasureTime;
            // The time format follows the type found in the unpacked payload: a String is compared
            // as "yyyy-MM-dd HH:mm:ss", anything else as whole epoch seconds. For example,
            // 12345678 ms becomes "12345".
            if (hMeaureTime instanceof String) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                mMeasureTime = dateFormat.format(measureTime);
            } else {
                mMeasureTime = String.valueOf(measureTime.getTime() / 1000);
            }

            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(mMeasureTime)) {
                QNLogger.error(TAG, "上传时间不一致,measureTime=" + mMeasureTime + ",hMeaureTime=" + hMeaureTime);
                return null;
            }
            if (TextUtils.isEmpty(hModel_id) || !hModel_id.equals(modelId)) {
                QNLogger.error(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModel_id + "modeId： " + modelId);
                return null;
            }
            if (hHeartRate != heartRate) {
                QNLogger.error(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both sides are ints, so a tolerance of 0.5 means any difference of 1 or more
            // rejects; the resistances must match exactly.
            if (Math.abs(resistance50 - hResistance_50) > 0.5 || Math.abs(resistance500 - hResistance_500) > 0.5) {
                QNLogger.error(TAG, "阻抗不一致,resistance=" + resistance50 + ",hResistance_50=" + hResistance_50);
                QNLogger.error(TAG, "阻抗不一致,secResistance=" + resistance500 + ",hResistance_500=" + hResistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogger.error(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }

        QNBleDevice device = new QNBleDevice().initDevice(modelId, hMac);

        scaleStoreData.setUser(user);
        scaleStoreData.setWeight(weight);
        double internalResistance_r1_5;
        // Inner resistances are derived from the two readings: r1_5 = r50 * 1.5, r3_5 = r500 * 3 -
        // r1_5, and the second value is r1_5 - r500. With r50 = 501 and r500 = 400 this gives
        // 751.5, then 448.5 rounded HALF_UP to 449, and 351.5 rounded to 352.
        internalResistance_r1_5 = resistance50 * 1.5;
        double internalResistance_r3_5;
        internalResistance_r3_5 = resistance500 * 3 - internalResistance_r1_5;
        // Going through String.valueOf makes BigDecimal round the printed decimal value rather
        // than the double's binary expansion.
        BigDecimal bigDecimal3_5 = new BigDecimal(String.valueOf(internalResistance_r3_5));
        BigDecimal bigDecimal1_5 = new BigDecimal(String.valueOf(internalResistance_r1_5 - resistance500));
        int r25 = bigDecimal3_5.setScale(0, RoundingMode.HALF_UP).intValue();
        int r1 = bigDecimal1_5.setScale(0, RoundingMode.HALF_UP).intValue();
        scaleStoreData.setInnerResistance50(r25);
        scaleStoreData.setInnerResistance500(r1);
        scaleStoreData.setHeartRate(heartRate);
        scaleStoreData.setCategory(hCategory);
        scaleStoreData.setMeasureTime(measureTime);
        scaleStoreData.setUserScaleFlag(hUserScaleFlag);

        scaleStoreData.setBleDevice(device);
        return scaleStoreData.generateScaleData();
    }

    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(context)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        // Any exception from the adapter falls through to Unknown. The method returns ordinals, so
        // callers must compare against QNBLEState ordinals.
        try {
            if (BleUtils.getBluetoothAdapter(context).enable()) {
                return QNBLEState.PoweredOn.ordinal();
            } else if (BleUtils.getBluetoothAdapter(context).disable()) {
                return QNBLEState.PoweredOff.ordinal();
            }
        } catch (Exception ignore) {
        }
        return QNBLEState.Unknown.ordinal();
    }

    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        // Checked first because every later failure is reported through the callback.
        if (callback == null) {
            QNLogger.error(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.error(TAG, "connectBleKitchenDevice");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "connectBleKitchenDevice--" + currentStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.error(TAG, "connectBleKitchenDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (kitchenEventReceiver == null) {
            QNLogger.error(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!checkBle(callback)) {
            return;
        }
        // The device is stored only after all checks pass, so a failed call leaves the previous
        // kitchen device in place.
        kitchenDevice = device;
        kitchenEventReceiver.setKitchenDevice(device);
        BleScale bleScale = new BleScale();
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(101);

        ScaleFoodietManager.getInstance(context).startConnect(bleScale);
        // OK means the connection was started, not that it has been established.
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogger.info(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void setBleKitchenDeviceConfig(QNBleKitchenConfig mKitchenConfig) {
        KitchenConfigHolder.getInstance().setKitchenConfig(mKitchenConfig);
    }

    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // Only the WSP service is asked to reset; a false result is reported as ERROR_DEVICE_TYPE.
        boolean flag = ScaleWspBleService.reset(context);
        CheckStatus status;
        if (flag) {
            status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    public void switchUserScaleUser(QNUser user, QNResultCallback callback) {
        // A scale device must already be set; the callback must be non-null, as it is used without
        // a check.
        if (scaleDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        BleUser switchUser = user.toBleUser(user, scaleDevice.isUserScale());
        //计算算法
        int algorithm = AlgorithmSelector.selectAlgorithm(user.getUserShape(), user.getUserGoal());
        // On -1 the callback receives ERROR_USER_SHAPE_GOAL_TYPE and then ERROR_DEVICE_TYPE.
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "connectUserScaleDevice--匹配算法失败:" + currentStatus.getMsg());
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Algorithm precedence, last write wins: the selected value, then 0 or 10 replaced by the
        // device default, then a valid selfhood, then a device default of 1 overriding everything.
        if (algorithm == 0 || algorithm == 10) {//如果计算出来的是通用算法，那么就使用该秤的默认算法
            algorithm = scaleDevice.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        if (scaleDevice.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        QNLogger.debug(TAG, "切换到用户 " + user);
        QNLogger.debug(TAG, "fmf: " + FileDataUtils.fmf);
        QNLogger.debug(TAG, "switchUserScaleUser--秤类型:" + scaleDevice.getDeviceType());
        QNLogger.debug(TAG, "switchUserScaleUser--DecoderDeviceType:" + scaleDevice.getDecoderDeviceType());
        switchUser.setAlgorithm(AlgorithmSelector.toUserScaleAlgorithm(switchUser.getAthleteType(), algorithm));

        QNLogger.debug(TAG, "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + switchUser.getAlgorithm());
        // Eight-electrode devices replace the converted algorithm with 7 regardless of the
        // precedence above.
        if (scaleDevice.isSupportEightElectrodes()) {
            switchUser.setAlgorithm(7);
        }
        if (ScaleVAManagerService.getInstance(context).switchUser(switchUser)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    public void deleteScaleUsers(List<Integer> deleteUserIds, QNResultCallback callback) {
        boolean flag = false;
        // With no device, or a decoder type not listed here, nothing is deleted and
        // ERROR_DEVICE_TYPE is reported.
        if (scaleDevice != null) {
            switch (scaleDevice.getDecoderDeviceType()) {
                case 128:
                case 129:
                case 134:
                case 143:
                    flag = ScaleVAManagerService.getInstance(context).deleteUser(deleteUserIds);
                    break;
                case 131:
                    flag = ScaleWspBleService.deleteUser(context, deleteUserIds);
                    break;
                case 132:
                    flag = ScaleNewWspService.deleteUser(context, deleteUserIds);
                    break;
            }
        }
        CheckStatus status;
        if (flag) {
            status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        // Both a current user and a scale device are required. The first matching kind wins, in
        // the order VA, old WSP, new WSP.
        if (currentUser != null && scaleDevice != null) {
            boolean flag = false;
            if (scaleDevice.isVaScale()) {
                flag = ScaleVAManagerService.getInstance(context).identifyWeight(weight);
            } else if (scaleDevice.isOldWspScale()) {
                flag = ScaleWspBleService.identifyWeight(context, weight);
            } else if (scaleDevice.isNewWspScale()) {
                flag = ScaleNewWspService.identifyWeight(context, weight);
            }
            if (flag) {
                CheckStatus status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }
        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(status.getCode(), status.getMsg());
    }

    public void setFatMeasurementSwitch(boolean openFatSwitch, boolean openMeasureEightBodyPart, QNResultCallback callback) {
        if (currentUser != null && scaleDevice != null) {
            boolean flag = false;
            if (scaleDevice.isVaScale()) {
                flag = ScaleVAManagerService.getInstance(context).setFatMeasurementSwitch(openFatSwitch, openMeasureEightBodyPart);
            } else if (scaleDevice.isOldWspScale()) {
                flag = ScaleWspBleService.setFatMeasurementSwitch(context, openFatSwitch, openMeasureEightBodyPart);
            } else if (!scaleDevice.isNewWspScale() && scaleDevice.isNormalPregnantScale()) {
                flag = ScaleBleService.setMeasureFatMode(context, openFatSwitch);
            }
            if (flag) {
                CheckStatus status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }
        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(status.getCode(), status.getMsg());
    }

    public void setBabyCarryingModelSwitch(boolean openCarryModel, QNResultCallback callback) {
        if (currentUser != null && scaleDevice != null) {
            boolean flag = false;
            // Only VA scales support this; every other device reports ERROR_DEVICE_TYPE.
            if (scaleDevice.isVaScale()) {
                flag = ScaleVAManagerService.getInstance(context).setBabyCarryingModelSwitch(openCarryModel);
            }
            if (flag) {
                CheckStatus status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }
        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 设置是否需要忽略广播
     */
    public void setIgnoreAdvertise(boolean isIgnoreAdvertise) {
        BleUtils.setIgnoreAdvertise(isIgnoreAdvertise);
    }

    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.error(TAG, "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            // Returns null, not an empty map, when the SDK is not initialized.
            return null;
        }
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("update_time_stamp", String.valueOf(FileDataUtils.updateTimeStamp));
        List<FileData.ModelsBean> models = FileDataUtils.models;
        for (int i = 0; i < models.size(); i++) {
            FileData.ModelsBean modelsBean = models.get(i);
            // Keyed by internal model, so a duplicate internal model overwrites the earlier entry.
            // A model named "update_time_stamp" would replace the timestamp.
            infoMap.put(modelsBean.getInternalModel(), modelsBean.getModel());
        }
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        return infoMap;
    }

    public void connectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        // Unlike the kitchen connect, this does not check SDK initialization or BLE state before
        // starting the service.
        if (rulerListener == null) {
            QNLogger.error(TAG, "connectRulerDevice--BleRulerListener==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        rulerDevice = device;
        rulerListener.setRulerDevice(device);
        TapeUser mTapeUser = new TapeUser();
        // The tape user is always sent with an empty user id; only MAC, model and Bluetooth name
        // identify the device.
        mTapeUser.setUserId("");
        mTapeUser.setMac(device.getMac());
        mTapeUser.setInternalModel(device.getModeId());
        mTapeUser.setBluetoothName(device.getBluetoothName());
        TapeBleService.start(context, mTapeUser);
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogger.info(TAG, "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void disconnectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        // Only the MAC is used; rulerDevice and the listener keep their values.
        disconnectDevice(device.getMac(), callback);
    }
}
