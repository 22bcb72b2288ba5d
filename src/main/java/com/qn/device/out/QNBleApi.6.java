package com.qn.device.out;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dravanex.qnble.utils.BleUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import java.util.Date;

import sdk.internal.core.ble.BleStateReceiver;
import sdk.internal.core.ble.DeviceEventListener;
import sdk.internal.core.config.ScaleUnitConverter;
import sdk.internal.core.config.SdkConfigHolder;
import app.filedata.AlgorithmSelector;
import sdk.internal.core.util.DateHelper;
import sdk.internal.core.util.SdkLogger;
import sdk.internal.core.util.WeightConverter;

public class QNBleApi implements QNUnit {
    private final Context context;
    private OtaEventReceiver otaEventReceiver;
    private KitchenDataReceiver kitchenReceiver;
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private BleStateReceiver adapterStateReceiver;
    private DeviceEventListener deviceEventListener;
    private QNBleDevice device;
    private QNUser user;
    /**
     * Both flags are static, so every QNBleApi instance shares them. currentStatus holds whichever
     * check failed last, and a successful call never resets it.
     */
    static boolean sdkInitialized = false;
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // A missing callback cannot be told about the error, so the call is only logged. The init
        // and argument checks after it report through the callback.
        if (null == callback) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "disconnectDevice--未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (null == device) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        // Both overloads funnel into disconnectDevice2 by MAC once their own checks pass.
        disconnectDevice2(device.getMac(), callback);
    }

    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        if (null == callback) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        // TextUtils.isEmpty rejects both null and "" for the MAC.
        if (TextUtils.isEmpty(mac)) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "设置断开的设备mac为Null");
            return;
        }

        disconnectDevice2(mac, callback);
    }

    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (null == listener) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "setBleConnectionChangeListener--listener==null");
            return;
        }
        SdkLogger.info("QNBleApi-qnsdkX-2.21.2", "setBleConnectionChangeListener--设置连接状态监听");
        // If no deviceEventListener exists, the listener is dropped without a log. A null listener
        // returns early and leaves any earlier listener in place.
        if (deviceEventListener != null) {
            deviceEventListener.setConnectionChangeListener(listener);
            deviceEventListener.setDevice(device);
        }
    }

    public void setBleStateListener(QNBleStateListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasBlePermission(context)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        // The unsupported and permission checks come before the null check, so a non-null listener
        // still hears those states. A null listener unregisters the system receiver instead of
        // only the local one.
        if (null == listener) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "setBleStateListener--listener==null");
            if (adapterStateReceiver != null) {
                context.unregisterReceiver(adapterStateReceiver);
                adapterStateReceiver = null;
            }
            return;
        }
        adapterStateReceiver.setStateListener(listener);
    }

    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Both old receivers are unregistered first, so repeated calls never leave duplicate
        // receivers. A null listener therefore just clears them.
        if (null != dataEventReceiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataEventReceiver);
            dataEventReceiver = null;
        }
        if (null != scaleEventReceiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
            scaleEventReceiver = null;
        }
        if (null == listener) {
            SdkLogger.info("QNBleApi-qnsdkX-2.21.2", "setDataListener--listener==null");
            return;
        }

        SdkLogger.info("QNBleApi-qnsdkX-2.21.2", "setDataListener--设置蓝牙数据监听");
        // Each receiver gets the device and user fields as they are at this moment. Reassigning
        // those fields later does not reach receivers that already exist.
        dataEventReceiver = new DataEventReceiver(device, user, listener);
        registerScaleReceivers();


        SdkLogger.info("QNBleApi-qnsdkX-2.21.2", "setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(device, user, listener);
        registerUserReceivers();
    }

    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (null == listener) {
            SdkLogger.info("QNBleApi-qnsdkX-2.21.2", "setKitchenDataListener--listener==null");
            // Only a null listener unregisters the existing kitchen receiver.
            if (null != kitchenReceiver) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }

        SdkLogger.info("QNBleApi-qnsdkX-2.21.2", "setKitchenDataListener--设置蓝牙数据监听");
        kitchenReceiver = new KitchenDataReceiver(listener);
        // Besides food-scale data, this receiver also takes the shared connection-state and error
        // broadcasts.
        IntentFilter zlgFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        zlgFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        zlgFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenReceiver, zlgFilter);
    }

    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (null == listener) {
            SdkLogger.info("QNBleApi-qnsdkX-2.21.2", "setQNBleOTAListener--listener==null");
            // Only a null listener unregisters the existing OTA receiver.
            if (null != otaEventReceiver) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaEventReceiver);
                otaEventReceiver = null;
            }
            return;
        }

        SdkLogger.info("QNBleApi-qnsdkX-2.21.2", "setQNBleOTAListener--设置蓝牙数据监听");
        otaEventReceiver = new OtaEventReceiver(listener);
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        // The shared error broadcast is added to the five OTA actions, so failures outside the OTA
        // flow also reach the OTA listener.
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaEventReceiver, intentFilter);
    }

    public QNConfig getConfig() {
        QNConfig qnConfig =  SdkConfigHolder.getInstance().getConfig();
        // Never returns null. The fallback is a new QNConfig that this method does not store in
        // SdkConfigHolder.
        if (qnConfig == null){
            qnConfig = new QNConfig();
        }
        return qnConfig;
    }

    /**
     * 将体重值换算成目标单位值
     *
     * @param targetUnit 目标单位
     * @param weight     体重
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int targetUnit) {
        // The targetUnit code is mapped through ScaleUnitConverter.fromCode before formatting.
        return WeightConverter.formatWeight(weight, ScaleUnitConverter.fromCode(targetUnit));
    }

    /**
     * 将体重值换算成目标单位值
     *
     * @param targetUnit 目标单位
     * @param weight     体重
     */
    public double convertWeight(double weight, int targetUnit) {
        return WeightConverter.convertWeight(weight, ScaleUnitConverter.fromCode(targetUnit));
    }

    /**
     * 创建用户
     *
     * @param userId   用户id
     * @param height   身高
     * @param gender   性别，male or female
     * @param birthDay 出生日期
     * @param callback 回调，用户创建结果
     * @return QNUser 用户
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        // Defaults: athleteType 0, SHAPE_NONE, GOAL_NONE, clothesWeight 0, vipGrade 0, tag 0.
        // Every overload ends in the full version with a null indicateConfig.
        return buildUser(userId, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, 0, userShape, userGoal, 0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, 0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, int vipGrade,
                            int tag, @NonNull QNResultCallback callback) {
        // indicateConfig is the only argument that the full version never checks, so null is
        // passed straight to QNUser.init.
        return buildUser(userId,height,gender,birthDay,athleteType,userShape,userGoal,clothesWeight,vipGrade,tag,null,callback);
    }
    /**
     * 创建用户
     *
     * @param userId   用户id
     * @param height   身高
     * @param gender   性别，male or female
     * @param birthDay 出生日期
     * @param callback 回调，用户创建结果
     * @return QNUser 用户
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, int vipGrade,
                            int tag, QNIndicateConfig indicateConfig,
                            @NonNull QNResultCallback callback) {
        // With no callback there is nowhere to report, so the method returns null after only
        // logging. All later failures report through the callback and then return null.
        if (null == callback) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--还未初始化SDK就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (null == userShape) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--userShape==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (null == userGoal) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--userGoal==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // The gender match is exact and case-sensitive, so only "male" or "female" passes; "Male"
        // fails. It is checked before userId, so a call with both wrong reports the gender error.
        if (null == gender || !(gender.equals("male") || gender.equals("female"))) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--设置gender异常;gender:" + gender);
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // Only null is rejected here. An empty userId passes, and height is never range-checked.
        if (null == userId) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--userId==null");
            currentStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (null == birthDay) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--birthDay==null");
            currentStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        int intbirth = DateHelper.getAge(birthDay);
        // A negative age from the birthday is rejected with the same status as a null birthday.
        if (intbirth < 0) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--设置birthDay异常;birthDay:" + DateHelper.format(birthDay));
            currentStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // Only 0 and 1 are accepted. 0 is the value the shorter overloads pass.
        if (athleteType != 0 && athleteType != 1) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--模式设置参数异常");
            currentStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // -1 means no algorithm fits this shape and goal pair. SHAPE_NONE with GOAL_NONE is the
        // pair every overload without shape and goal sends.
        int algIndx = AlgorithmSelector.selectAlgorithm(userShape, userGoal);
        if (algIndx == -1) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        // Zero passes, and so do vipGrade 0 and tag 0 below. That keeps the defaults used by the
        // shorter overloads valid.
        if (clothesWeight < 0) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--clothesWeight小于0:" + clothesWeight);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (vipGrade < 0) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--index:" + vipGrade);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (tag < 0) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildUser--secret:" + tag);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        // Only reached after every check has passed. OK goes to the callback through a local
        // status, so currentStatus still shows the last failure.
        QNUser user = new QNUser().init(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, vipGrade, tag, indicateConfig);
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return user;
    }

    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (null == callback) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildDevice--还未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (bluetoothDevice == null || scanRecord == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildDevice--参数为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        // This local device shadows the field, so building a device never changes the device that
        // the receivers are given.
        QNBleDevice device = new QNBleDevice();
        QNBleDevice qnBleDevice = device.initFromScan(bluetoothDevice, rssi, scanRecord);
        // A null result means the scan record could not be turned into a device. It is reported as
        // an illegal argument, just like a null input.
        if (qnBleDevice == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.21.2", "buildDevice--广播数据异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // On success the callback is never called, unlike buildUser. Callers learn of success only
        // from the non-null return.
        return qnBleDevice;
    }

    @Deprecated
    public QNBleDevice buildFlutterDevice(String mac, String name) {
        return new QNBleDevice().initFromMac(mac, name);
    }

}
