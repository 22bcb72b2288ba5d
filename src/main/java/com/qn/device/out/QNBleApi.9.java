package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONObject;
import app.filedata.FileDataUtils;
import sdk.internal.core.util.SdkLog;
import sdk.internal.core.util.WeakAsyncTask;

public class QNBleApi implements QNUnit {
    private final Context context;
    private QNResultCallback resultCallback;
    private String appId;
    private QNBleDevice device;
    private QNUser user;

    /**
     * Reports one status through resultCallback and returns null unless every check passes.
     * Resistance encryption must be enabled first.
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user, int resistance20, int resistance100, String hmac, QNResultCallback resultCallback) {
        if (!FileDataUtils.isEncryptResEnabled()) {
            SdkLog.log("QNBleApi-qnsdkX-2.21.2", "未启用阻抗加密时不能使用此方法!");
            CheckStatus checkResult = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
            return null;
        }
        QNScaleData result = null;
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();
        String original = YLPacker.unpack(hmac);
        if (original == null) {
            SdkLog.log("QNBleApi-qnsdkX-2.21.2", "hmac 不合法，无法进行解析");
            CheckStatus checkResult = CheckStatus.INVALIDATE_HMAC;
            resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
        } else {
            try {
                JSONObject decodeResult = new JSONObject(original);
                String modelId = decodeResult.getString("model_id");
                double weight = decodeResult.getDouble("weight");
                Object timeObj = decodeResult.get("measure_time");
                int resistance500 = decodeResult.getInt("resistance_500");
                int resistance5 = decodeResult.getInt("resistance_50");
                int heartRate = decodeResult.optInt("heart_rate");
                String mac = "";
                if (decodeResult.has("mac")) {
                    mac = decodeResult.getString("mac");
                }
                // "category" and "user_scale_flag" default to 0 when the payload lacks them.
                int category = 0;
                if (decodeResult.has("category")) {
                    category = decodeResult.getInt("category");
                }
                int userScaleFlag = 0;
                if (decodeResult.has("user_scale_flag")) {
                    userScaleFlag = QNUtils.getIntMaybeBoolean(decodeResult, "user_scale_flag");
                }
                // "measure_time" is either a "yyyy-MM-dd HH:mm:ss" string parsed in the default
                // time zone, or a count of seconds. For example, 90 becomes new Date(90000).
                Date date = timeObj instanceof String
                        ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) timeObj)
                        : new Date(Long.valueOf(timeObj.toString()) * 1000);
                if (TextUtils.isEmpty(modelId)) {
                    SdkLog.log("QNBleApi-qnsdkX-2.21.2", "设备型号为空");
                    CheckStatus checkResult = CheckStatus.INVALIDATE_HMAC;
                    resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
                } else {
                    BleScaleData data = new BleScaleData();
                    //检测一下校准电阻是否合法
                    int code50 = data.calcCalibrationPublicResistance(weight, resistance20);
                    // A zero from either calibration call means that resistance did not pass, and
                    // it is reported as DATA_VALIDATION_FAILED.
                    if (code50 != 0) {
                        int code100 = data.calcCalibrationPublicResistance(weight, resistance100);
                        if (code100 != 0) {
                            double result20 = data.calcDecryptPublicResistance(weight, resistance20);
                            double result100 = data.calcDecryptPublicResistance(weight, resistance100);
                            // Both decrypted calibration values must land within 0.5 of the values
                            // in the hmac. For example, 500.4 against 500 passes, but 500.6 fails.
                            // resistance20 is matched to "resistance_50" and resistance100 to
                            // "resistance_500".
                            if (Math.abs(result20 - resistance5) > 0.5 || Math.abs(result100 - resistance500) > 0.5) {
                                SdkLog.log("QNBleApi-qnsdkX-2.21.2", "阻抗不一致");
                                CheckStatus checkResult = CheckStatus.DATA_VALIDATION_FAILED;
                                resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
                            } else {
                                // The device is rebuilt only from the payload's model id and mac.
                                // mac stays "" when the payload has none.
                                QNBleDevice fakeDevice = new QNBleDevice().initWithModel(modelId, mac);
                                scaleStoreData.setUser(user);
                                scaleStoreData.setWeight(weight);
                                scaleStoreData.setInnerResistance50(resistance5);
                                scaleStoreData.setInnerResistance500(resistance500);
                                scaleStoreData.setHeartRate(heartRate);
                                scaleStoreData.applyCategory(category);
                                scaleStoreData.setMeasureTime(date);
                                scaleStoreData.applyUserScaleFlag(userScaleFlag);
                                scaleStoreData.applyDevice(fakeDevice);
                                // OK is reported before generateScaleData runs, so the callback
                                // has fired by the time the result is built.
                                CheckStatus checkResult = CheckStatus.OK;
                                resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
                                result = scaleStoreData.generateScaleData();
                            }
                        } else {
                            SdkLog.log("QNBleApi-qnsdkX-2.21.2", "校验失败");
                            CheckStatus checkResult = CheckStatus.DATA_VALIDATION_FAILED;
                            resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
                        }
                    } else {
                        SdkLog.log("QNBleApi-qnsdkX-2.21.2", "校验失败");
                        CheckStatus checkResult = CheckStatus.DATA_VALIDATION_FAILED;
                        resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SdkLog.log("QNBleApi-qnsdkX-2.21.2", "解析hmac出错");
                CheckStatus checkResult = CheckStatus.INVALIDATE_HMAC;
                resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
            }
        }
        return result;
    }

    /**
     * Has no callback: every failure, thrown or checked, returns null.
     */
    public QNScaleData calculateScaleDataByHmac(QNUser user, String hmac, String lastEightHmac) {
        QNScaleData result = null;
        try {
            SdkLog.log("QNBleApi-qnsdkX-2.21.2", "culateScaleDataByHmac " + "  传入user " + user);
            SdkLog.log("QNBleApi-qnsdkX-2.21.2", "culateScaleDataByHmac " + "  传入hmac " + hmac);
            SdkLog.log("QNBleApi-qnsdkX-2.21.2", "culateScaleDataByHmac " + "  传入lastHmac " + lastEightHmac);
            QNBleDevice device = HmacParser.parseDevice(hmac);
            BleUser bleUser = HmacParser.buildBleUser(user, device.isUserScale());
            int method = HmacParser.getMethod(user, device);
            JSONObject decoded = new JSONObject(YLPacker.unpack(hmac));
            // "eight_flag" is required; its absence throws and ends in a null return.
            int isEightFlag = decoded.getInt("eight_flag");
            double weight = decoded.getDouble("weight");
            Object timeObj = decoded.get("measure_time");
            Date date = timeObj instanceof String
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) timeObj)
                    : new Date(Long.valueOf(timeObj.toString()) * 1000);
            int resistance500 = decoded.getInt("resistance_500");
            int resistance5 = decoded.getInt("resistance_50");
            int heartRate = decoded.optInt("heart_rate");
            // optDouble gives NaN when "stature" is missing, and NaN > 0 is false, so such
            // payloads take the plain init branch below.
            double stature = decoded.optDouble("stature");
            BleScaleData data = new BleScaleData();
            data.setWeight(weight);
            data.setResistance50(resistance5);
            data.setResistance500(resistance500);
            // The true resistances are taken equal to the raw payload resistances.
            data.setTrueResistance50(resistance5);
            data.setTrueResistance500(resistance500);
            data.setHeartRate(heartRate);
            // The eight-electrode branch later replaces this method with 7.
            data.setMethod(method);
            data.setHeight(stature);
            data.setMac(device.getMac());
            data.setMeasureTime(date);
            if (isEightFlag == 1) {
                // lastEightHmac is optional here, but when given it must itself be an
                // eight-electrode measurement that carries "method".
                if (!TextUtils.isEmpty(lastEightHmac)) {
                    JSONObject decodeLastEightResult = new JSONObject(YLPacker.unpack(lastEightHmac));
                    int isLastEightFlag = decodeLastEightResult.optInt("eight_flag");
                    if (isLastEightFlag != 1) {
                        SdkLog.log("QNBleApi-qnsdkX-2.21.2", "culateScaleDataByHmac " + "八电极数据计算 lastEightHmac必须也是八电极的!");
                        return null;
                    }
                    if (!decodeLastEightResult.has("method")) {
                        SdkLog.log("QNBleApi-qnsdkX-2.21.2", "culateScaleDataByHmac " + "八电极数据计算 lastEightHmac必须是测量数据!");
                        return null;
                    }
                }
                data.setMethod(7);
                // Devices that support Wi-Fi use algorithm 0, all others 1.
                int algorithm = device.isSupportWifi() ? 0 : 1;
                Pair<EightResistanceData, EightResistanceData> eightResistancePair = HmacParser.parseEightResistances(hmac, lastEightHmac);
                EightResistanceData secondData = eightResistancePair.second;
                EightResistanceData firstData = eightResistancePair.first;
                data.calcSpecialtyBodyDataFit(algorithm, bleUser.getHeight(),
                        bleUser.getGender(), bleUser.calcAge(), firstData.getWeight(),
                        firstData.getResistanceRH20(), firstData.getResistanceLH20(),
                        firstData.getResistanceT20(), firstData.getResistanceRF20(),
                        firstData.getResistanceLF20(), firstData.getResistanceRH100(),
                        firstData.getResistanceLH100(), firstData.getResistanceT100(),
                        firstData.getResistanceRF100(), firstData.getResistanceLF100(),
                        secondData.getWeight(), secondData.getResistanceRH20(),
                        secondData.getResistanceLH20(), secondData.getResistanceT20(),
                        secondData.getResistanceRF20(), secondData.getResistanceLF20(),
                        secondData.getResistanceRH100(), secondData.getResistanceLH100(),
                        secondData.getResistanceT100(), secondData.getResistanceRF100(),
                        secondData.getResistanceLF100(), 0.0,
                        firstData.getTimestamp(), secondData.getTimestamp());
                QNScaleData scaleData = new QNScaleData();
                // Fallback order is LH, RH, LF, RF, T at 20, then the same five at 100, then
                // weight: eleven comma-separated values. This differs from the RH, LH, T, RF, LF
                // order passed to calcSpecialtyBodyDataFit above.
                String resistances = decoded.has("origin_resistances") ? decoded.getString("origin_resistances") :
                        firstData.getResistanceLH20() + "," + firstData.getResistanceRH20() + "," + firstData.getResistanceLF20() + "," + firstData.getResistanceRF20()
                                + "," + firstData.getResistanceT20() + "," + firstData.getResistanceLH100() + "," + firstData.getResistanceRH100()
                                + "," + firstData.getResistanceLF100() + "," + firstData.getResistanceRF100() + "," + firstData.getResistanceT100()
                                + "," + firstData.getWeight();
                scaleData.setCur_origin_resistances(resistances);
                scaleData.convertData(device, data, user);
                result = scaleData;
            } else {
                // Any non-null lastEightHmac is rejected here, even an empty one, while the
                // eight-electrode branch treats an empty string as absent.
                if (lastEightHmac != null) {
                    SdkLog.log("QNBleApi-qnsdkX-2.21.2", "culateScaleDataByHmac " + "四电极数据计算 不允许传入lastEightHmac !");
                    return null;
                }
                if (stature > 0) {
                    // measure with the height carried in the payload, then restore the user's own
                    int heightBeforeStature = bleUser.getHeight();
                    // The cast truncates, so a stature of 170.9 is measured as 170.
                    bleUser.setHeight((int) stature);
                    data.init(method, bleUser, 0);
                    // This restore must follow init, which reads the height set above.
                    bleUser.setHeight(heightBeforeStature);
                    // The payload's bmi replaces the computed one only on this stature path.
                    if (decoded.has("bmi")) {
                        data.setBmi(decoded.optDouble("bmi"));
                    }
                } else {
                    data.init(method, bleUser, 0);
                }
                QNScaleData scaleData = new QNScaleData();
                scaleData.convertData(device, data, user);
                result = scaleData;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.log("QNBleApi-qnsdkX-2.21.2", "culateScaleDataByHmac" + "出错" + e);
        }
        return result;
    }

    public void applyOta(byte[] output, QNResultCallback callback) {
        // Both user and device must be set beforehand, or the call reports ERROR_DEVICE_TYPE
        // without touching the scale.
        if (this.user == null || this.device == null) {
            SdkLog.log("QNBleApi-qnsdkX-2.21.2", "调用applyData " + "分支2");
            CheckStatus checkResult = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkResult.getCode(), checkResult.getMsg());
            return;
        }
        SdkLog.log("QNBleApi-qnsdkX-2.21.2", "调用applyData " + "分支1");
        boolean b = false;
        // Only VA scales are handed to the OTA service. Every other device type falls through with
        // b false and also reports ERROR_DEVICE_TYPE.
        if (this.device.isVaScale()) {
            b = ScaleVAManagerService.getInstance(context).applyOta(output, otaListener);
        }
        if (b) {
            CheckStatus checkResult = CheckStatus.OK;
            callback.onResult(checkResult.getCode(), checkResult.getMsg());
        } else {
            CheckStatus checkResult = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkResult.getCode(), checkResult.getMsg());
        }
    }

    /**
     * The holder keeps a Context in a static field for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void createInstance(Context context) {
            // Only the first call builds the instance. Later calls ignore their context.
            if (instance == null)
                instance = new QNBleApi(context);
        }
    }

    private static class InitSdkTask extends WeakAsyncTask<QNBleApi, String, Void> {
        public InitSdkTask(QNBleApi qnBleApi) {
            super(qnBleApi);
        }

        @Override
        protected void onPreExecute(QNBleApi api) {

        }

        @Override
        protected Void doInBackground(QNBleApi api, String... params) {
            // Runs initSdk2 only with a non-empty first param and a set callback; otherwise it
            // just logs.
            if (!TextUtils.isEmpty(params[0]) && api.resultCallback != null) {
                api.initSdk2(params[0], false, api.resultCallback);
            } else {
                SdkLog.log("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi api, Void aVoid) {
            // The callback is cleared after each run, so each task start needs a new one.
            api.resultCallback = null;
        }
    }

    private static class CallbackHandler extends Handler {
        /**
         * A weak reference keeps the handler from holding its Context alive.
         */
        private final WeakReference<Context> contextRef;

        public CallbackHandler(Context cxt) {
            this.contextRef = new WeakReference<>(cxt);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
        }
    }
}
