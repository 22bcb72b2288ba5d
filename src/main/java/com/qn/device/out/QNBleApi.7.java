package com.qn.device.out;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.config.ScaleUnitConverter;
import app.config.SdkConfigHolder;
import app.device.DeviceEventListener;
import app.filedata.AlgorithmSelector;
import app.filedata.FileDataUtils;
import app.filedata.ScanValidator;
import app.filedata.SdkLogger;

/**
 * Entry point for building device objects and protocol handlers. Most methods report their outcome
 * through the callback and also store it in the static currentStatus, so the last call's result is
 * visible to every instance.
 */
public class QNBleApi implements QNUnit {
    private final Context context;
    /**
     * MACs treated as already registered. The same list object is handed to DeviceRegisterTask.
     */
    private final List<String> pendingNames = new ArrayList<>();
    static boolean sdkInitialized = false;
    /**
     * Static, so it is shared by all instances and overwritten by every guarded call.
     * setNotificationInfo reports whatever this holds when sdkInitialized is false.
     */
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private QNUser user;
    private QNBleDevice device;
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private DeviceEventListener deviceEventListener;
    private String notificationTitle = "";
    private String lastAppId = "";
    private String appId;


    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device,
                                                     int rssi, @NonNull byte[] scanRecord,
                                                     @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildDevice--还未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // The raw advertisement bytes are parsed here, so a malformed record shows up as a failed
        // isQNScale or isValid check below.
        ScanResult scanResult = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, null);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        // Both checks must pass before the type is looked at. A failure here reports
        // ERROR_ILLEGAL_ARGUMENT, not ERROR_DEVICE_TYPE, even if the type would also be wrong.
        if (ScaleBleUtils.isQNScale(scanResult) && ScanValidator.isValid(scanResult)) {
            // 121 and 120 are the broadcast scale types
            if (type == 121 || type == 120) {
                QNBleBroadcastDevice qnBleDevice = new QNBleBroadcastDevice();
                qnBleDevice.buildData(context, scanResult);
                currentStatus = CheckStatus.OK;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return qnBleDevice;
            } else {
                SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildBroadcastDevice--不是广播秤");
                currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return null;
            }
        } else {
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildBroadcastDevice--参数异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
    }


    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device,
                                                 int rssi, @NonNull byte[] scanRecord,
                                                 @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanResult scanResult = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, null);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanValidator.isValid(scanResult)) {
            // 123: general kitchen scale, 101: kitchen scale that also supports ml
            if (type == 123) {
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                qnBleKitchenDevice.buildData(scanResult, false);
                currentStatus = CheckStatus.OK;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return qnBleKitchenDevice;
            } else if (type == 101) {
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                qnBleKitchenDevice.buildData(scanResult, true);
                currentStatus = CheckStatus.OK;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return qnBleKitchenDevice;
            } else {
                SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildKitchenDevice--不是厨房秤");
                currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return null;
            }
        } else {
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildKitchenDevice--参数异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
    }


    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Type 140 is rejected before the Wi-Fi check, even if it reports Wi-Fi support.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2",
                    "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // already registered
            if (pendingNames.size() > 0 && pendingNames.contains(device.getMac())) {
                currentStatus = CheckStatus.OK;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
            try {
                // The request runs asynchronously. On this path the callback is not called here;
                // the task receives it.
                AsyncTask task = new DeviceRegisterTask(this, callback, pendingNames);
                // Positional parameters: appId, MAC, model id. The task's reading order must
                // match.
                String[] params = new String[3];
                params[0] = appId;
                params[1] = device.getMac();
                params[2] = device.getModeId();
                task.execute(params);
            } catch (Exception e) {
                e.printStackTrace();
                SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "registerWiFiBleDevice--注册请求异常：" + e);
                currentStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
            return;
        }
        // Reached for any type other than 100, and for type 100 without Wi-Fi support.
        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(status.getCode(), status.getMsg());
        SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "registerWiFiBleDevice--设备异常，非双模秤：" + status.getMsg());
    }

    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig config, QNResultCallback callback) {
        if (device.getDeviceType() == 140 && config.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2",
                    "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对："
                            + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl："
                            + config.getServeUrl());
            return;
        }
        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }
        //设置wifi
        if (config.checkPWDVail() && config.checkSSIDVail()) {//密码和SSID都有效
            // The Wi-Fi config is stored on the listener before connecting, so it is already in
            // place when the connection starts.
            deviceEventListener.setWiFiConfig(config);
            connectDevice(device, user, callback);
        } else {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
        }
    }


    public void setLogListener(QNLogListener listener) {
        // A null listener still installs this wrapper, which then drops every message.
        QNExternalLogManager.getInstance().setQnExternalLogListener(s -> {
            if (listener != null) {
                listener.onLog(s);
            }
        });
    }


    /**
     * Validates in a fixed order, and the first failure returns null with its own status: init,
     * device/MAC, user, delegate, both receivers, gender, then algorithm. On success the callback
     * gets OK before the handler is constructed.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user,
                                                     QNBleProtocolDelegate protocolDelegate,
                                                     @NonNull QNResultCallback callback) {
        SdkLogger.d("QNBleApi-qnsdkX-2.21.2", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        QNBleProtocolHandler qnBleProtocolHandler = null;
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildProtocolHandler--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (user == null) {
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildProtocolHandler--user==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (protocolDelegate == null) {
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildProtocolHandler--delegate==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (dataEventReceiver == null) {
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildProtocolHandler--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildProtocolHandler--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // A null result is reported as ERROR_USER_GENDER. No instance state has been changed yet
        // at this point.
        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        if (bleUser == null) {
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildProtocolHandler--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        // From here on, device, user, both receivers and the shared scale config are updated. A
        // later algorithm failure still returns null, but these changes stay in place.
        this.device = device;
        this.user = user;
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }
        QNConfig config = SdkConfigHolder.getInstance().getConfig();
        // With no config, unit code 0 is passed to the converter.
        int scaleUnit =
                ScaleUnitConverter.toScaleUnit(config == null ?
                        0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        if (config != null) {
            // Height unit mapping: config 0 becomes scale 1, and config 1 becomes scale 2. Any
            // other value leaves the scale config's previous height unit untouched.
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        // ScaleConfigManager is a singleton, so this unit setting applies beyond this handler.
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int algorithmType;
        algorithmType = AlgorithmSelector.selectAlgorithm(user.getUserShape(), user.getUserGoal());
        // -1 means no algorithm matches the shape/goal pair.
        if (algorithmType == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "buildProtocolHandler--匹配算法失败:" + currentStatus.getMsg());
            return null;
        }
        // 0 and 10 defer to the device's own default algorithm.
        if (algorithmType == 0 || algorithmType == 10) {
            algorithmType = device.getDefaultAlgorithm();
        }
        // Applied last, so a valid selfhood wins over both the selector and the device default.
        // For example, selector 0 with device default 3 and a valid selfhood of 5 gives 5.
        if (user.isSelfhoodValid()) {
            algorithmType = user.getSelfhood();
        }
        bleScale.setAlgorithm(algorithmType);
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(device.getScaleCategory());
        bleScale.setModelId(device.getModeId());
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        qnBleProtocolHandler = new QNBleProtocolHandler(bleScale, bleUser, device, protocolDelegate, context);
        return qnBleProtocolHandler;
    }


    public void setNotificationInfo(@NonNull String title, @NonNull String lastAppName,
                                    @NonNull QNResultCallback callback) {
        // The @NonNull annotation is not enforced at runtime, so null is still checked here.
        if (callback == null) {
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            // currentStatus is not reset here; the caller sees whatever the last call stored.
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "setNotificationInfo--" + currentStatus.getMsg());
            return;
        }
        // Stored only after the init check, so calls made before init leave the old values.
        notificationTitle = title;
        lastAppId = lastAppName;
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
    }


    /**
     * Not gated on sdkInitialized; only the physique feature flag is checked. Returns null when
     * that flag is off.
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date date) {
        if (!FileDataUtils.isPhysiqueEnabled()) {
            SdkLogger.e("QNBleApi-qnsdkX-2.21.2", "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user, false);
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(date);
        // Mode 1 by default and 8 for the Asia area type; no other area value changes it.
        int mode = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            mode = 8;
        }
        bleScaleData.initWithSecAthlete(mode,
                bleUser.getHeight(),
                bleUser.calcAge(),
                bleUser.getGender(),
                bleUser.getAthleteType(),
                BleScaleData.getAdjustProtein());
        QNScaleData data = new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
        return data;
    }
}
