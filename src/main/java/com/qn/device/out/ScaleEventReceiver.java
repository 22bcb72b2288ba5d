/*
 * Turns scale broadcasts into listener callbacks for the devices this receiver has been given.
 * Devices sit in a map keyed by MAC. Each action branch looks up the device by the intent's
 * address extra, and callbacks fire only when that lookup finds a device, so events for other
 * scales are dropped. Most results become a numeric event code passed to onScaleEventChange. Some
 * are routed instead to QNWspScaleDataListener or QNUserScaleDataListener callbacks when the
 * listener implements them. The bound user is shared state: a successful registration writes the
 * scale's user index into it before the callback fires.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.listener.QNUserScaleDataListener;
import com.qn.device.listener.QNWspScaleDataListener;

import app.filedata.QNLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ScaleEventReceiver extends BroadcastReceiver {

    /**
     * Keyed by getMac(), while lookups use the address extra string, so the two must be equal
     * strings for HashMap to find the device. Entries are added or replaced but never removed by
     * this class, so one receiver can serve several scales.
     */
    private Map<String,QNBleDevice> deviceMap = new HashMap<>();
    /**
     * User whose index is overwritten on a successful registration; while it is null, onReceive
     * ignores every broadcast.
     */
    private QNUser user;

    /**
     * May be null. Each branch that calls it checks for null first, and the support-function
     * branch works without it.
     */
    private QNScaleDataListener listener;

    /**
     * A null device is skipped, leaving the map empty, so broadcasts are ignored until setDevice
     * supplies one; user and listener are stored as given.
     */
    public ScaleEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {
        if (device != null ) {
            deviceMap.put(device.getMac(),device);
        }
        this.user = user;
        this.listener = listener;
    }

    /**
     * Adds the device under its MAC, replacing any earlier device with the same MAC; null is
     * ignored.
     */
    public void setDevice(QNBleDevice device) {
        if (device != null ) {
            deviceMap.put(device.getMac(),device);
        }
    }

    /**
     * Replaces the user that registration results write into; setting null makes onReceive drop
     * all broadcasts.
     */
    public void setUser(QNUser user) {
        this.user = user;
    }

    /**
     * Model ids whose devices receive the BLE version and OTA-state callbacks. contains uses
     * String.equals, so getModeId must match exactly, e.g. "0A3D" matches but "0a3d" does not.
     */
    ArrayList<String> modelIds = new ArrayList<>(Arrays.asList("0981", "0996", "0997", "0998", "099A", "099B", "09F3", "0A3D","0A40", "0A41", "0A44"));

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent) return;

        // Both checks run before the action switch, so with no device or no user, even battery and
        // SN broadcasts are dropped after one error log.
        if ( deviceMap.isEmpty() ) {
            QNLogger.error("ScaleEventReceiver","当前绑定的设备为null");
            return;
        }

        if ( user == null ) {
            QNLogger.error("ScaleEventReceiver","当前绑定的用户为null");
            return;
        }
        String action = intent.getAction();
        // A String switch compares with equals; an action not listed below matches no case and has
        // no effect.
        switch (action) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing extra yields 0, which matches no case below, so nothing is reported.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // States 20, 21 and 22 map to event codes 1, 3 and 2 in that order, so 21 gives 3
                // and 22 gives 2. The log line is written even when the address is unknown.
                switch (connectionState) {
                    case 20:
                        if (listener != null && deviceMap.get(address) != null) {
                            listener.onScaleEventChange(deviceMap.get(address), 1);
                        }
                        QNLogger.info("ScaleEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    case 21:
                        if (listener != null && deviceMap.get(address) != null) {
                            listener.onScaleEventChange(deviceMap.get(address), 3);
                        }
                        QNLogger.info("ScaleEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    case 22:
                        if (listener != null && deviceMap.get(address) != null) {
                            listener.onScaleEventChange(deviceMap.get(address), 2);
                        }
                        QNLogger.info("ScaleEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE":
                String syncAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && deviceMap.get(syncAddress) != null) {
                    // A missing result extra defaults to false, so it is reported as code 11
                    // rather than skipped.
                    boolean isSyncSuccess = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false);
                    if (isSyncSuccess) {
                        listener.onScaleEventChange(deviceMap.get(syncAddress), 10);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(syncAddress), 11);
                    }
                }
                break;
            // Both register actions share one handler and read the same extra keys.
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA":
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA":
                String registerAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserRegisterResult userRegisterResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");

                // Returning here exits onReceive entirely, so the result log at the end of this
                // branch is skipped for a null payload.
                if (null == userRegisterResult) {
                    QNLogger.info("ScaleEventReceiver", "用户管理秤注册用户结果: userRegisterResult对象为null");
                    return;
                }

                if (listener != null && deviceMap.get(registerAddress) != null) {
                    // Codes 4 and 5 go to every listener type; the typed callbacks below come in
                    // addition.
                    if (userRegisterResult.isSuccess()) {
                        listener.onScaleEventChange(deviceMap.get(registerAddress), 4);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(registerAddress), 5);
                    }

                    // The Wsp interface is tested first, so a listener implementing both
                    // interfaces gets only wspRegisterUserComplete. The index is set on the shared
                    // user before the callback, so the callback and any later use of that user see
                    // the index the scale assigned.
                    if (listener instanceof QNWspScaleDataListener) {
                        if (userRegisterResult.isSuccess() && deviceMap != null && user != null ) {
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            // wsp协议 注册用户成功
                            ((QNWspScaleDataListener)listener).wspRegisterUserComplete(deviceMap.get(registerAddress),user);
                        }
                    } else if (listener instanceof QNUserScaleDataListener) {
                        if (userRegisterResult.isSuccess() && deviceMap != null && user != null ) {
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            // 用户管理秤 注册用户成功
                            ((QNUserScaleDataListener)listener).registerUserComplete(deviceMap.get(registerAddress),user);
                        }
                    }

                }
                // Logged whenever the payload is non-null, even if no callback fired because the
                // address was unknown.
                QNLogger.info("ScaleEventReceiver", "用户管理秤注册用户结果: " + userRegisterResult.isSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA":
                UserDeleteResult userDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");
                String deleteAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (null == userDeleteResult) {
                    QNLogger.error("ScaleEventReceiver", "WSP秤删除用户结果: UserDeleteResult 对象为null");
                    return;
                }

                if (listener != null && deviceMap.get(deleteAddress) != null) {

                    // Only a result of exactly 1 counts as success; for example, 0 or 2 both give
                    // code 9.
                    if (userDeleteResult.getDeleteResult() == 1) {
                        listener.onScaleEventChange(deviceMap.get(deleteAddress), 8);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(deleteAddress), 9);
                    }

                }
                // Logs the raw delete result, so values other than 1 can be told apart here even
                // though the listener sees only code 9.
                QNLogger.info("ScaleEventReceiver", "WSP秤删除用户结果: " + userDeleteResult.getDeleteResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA":
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA":
                String visitAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserVisitResult userVisitResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");

                if (null == userVisitResult) {
                    QNLogger.error("ScaleEventReceiver", "用户管理秤访问用户结果: userVisitResult 对象为null");
                    return;
                }

                if (listener != null && deviceMap.get(visitAddress) != null) {

                    // Same rule as deletion: 1 gives code 6, and any other value gives code 7.
                    if (userVisitResult.getVisitResult() == 1) {
                        listener.onScaleEventChange(deviceMap.get(visitAddress), 6);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(visitAddress), 7);
                    }

                }
                QNLogger.info("ScaleEventReceiver", "用户管理秤用户访问结果: " + userVisitResult.getVisitResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA":
            // Reports with codes 8 and 9, the same as the plain delete branch above, so listeners
            // cannot tell the two sources apart by code.
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA":
                String definedDeleteAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserDefinedDeleteResult userDefinedDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA");

                // A null payload logs an error and leaves onReceive, skipping both the callback
                // and the result log.
                if (null == userDefinedDeleteResult) {
                    QNLogger.error("ScaleEventReceiver", "用户管理秤自定义删除用户结果: UserDefinedDeleteResult 对象为null");
                    return;
                }

                if (listener != null && deviceMap.get(definedDeleteAddress) != null) {

                    if (userDefinedDeleteResult.isDeleteSuccess()) {
                        listener.onScaleEventChange(deviceMap.get(definedDeleteAddress), 8);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(definedDeleteAddress), 9);
                    }

                }
                QNLogger.info("ScaleEventReceiver", "用户管理秤自定义删除用户结果: " + userDefinedDeleteResult.isDeleteSuccess());
                break;
            // The braces give result its own scope, so the reset branch below can declare another
            // variable named result in the same switch. This branch reports 14 or 15, the same
            // codes as the user-scale config branch.
            case "com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT": {
                String fatAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                boolean result = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT", false);
                if (listener != null && deviceMap.get(fatAddress) != null) {
                    if (result) {
                        listener.onScaleEventChange(deviceMap.get(fatAddress), 14);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(fatAddress), 15);
                    }
                }
            }
            break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION":
                // Defaults to false when absent. The status reaches only a QNWspScaleDataListener;
                // other listener types get nothing but the log.
                boolean isSuccess = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
                String locationAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (listener != null && deviceMap.get(locationAddress) != null) {
                    if (listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspLocationSyncStatus(deviceMap.get(locationAddress), isSuccess);
                    }
                }
                QNLogger.info("ScaleEventReceiver", "WSP秤同步地理位置结果: " + isSuccess);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_SN":
                // sn is null if the extra is absent and is passed on as is. readSnComplete is on
                // the base listener, so every listener type receives it.
                String sn = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_SN");
                String snAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (listener != null && deviceMap.get(snAddress) != null) {
                    listener.readSnComplete(deviceMap.get(snAddress), sn);
                }
                QNLogger.info("ScaleEventReceiver", "公版蓝牙秤获取SN结果: " + sn);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN":
                // Unlike the plain SN branch, this value reaches only a QNWspScaleDataListener,
                // though the log is written for all.
                String wspBowSn = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN");
                String bowSnAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (listener != null && deviceMap.get(bowSnAddress) != null) {
                    if (listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspReadSnComplete(deviceMap.get(bowSnAddress), wspBowSn);
                    }
                }
                QNLogger.info("ScaleEventReceiver", "WSP秤获取SN结果: " + wspBowSn);
                break;
            case "com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT":
                // Code 12 means updated and 13 means otherwise; an absent extra counts as not
                // updated.
                boolean isUpdate = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", false);
                String identifyWeightAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && deviceMap.get(identifyWeightAddress) != null) {
                    if (isUpdate) {
                        listener.onScaleEventChange(deviceMap.get(identifyWeightAddress), 12);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(identifyWeightAddress), 13);
                    }
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT":
                // Only a QNWspScaleDataListener hears the reset outcome; no event code or log is
                // produced for other listeners.
                boolean result = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT", false);
                String resetAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (listener != null && deviceMap.get(resetAddress) != null) {
                    if (listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspRestoreFactorySettings(deviceMap.get(resetAddress), result);
                    }
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT":
                // Shares codes 14 and 15 with the fat-measurement branch, so the code alone does
                // not show which setting was applied.
                boolean userConfigResult = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT", false);
                String userConfigAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && deviceMap.get(userConfigAddress) != null) {
                    if (userConfigResult) {
                        listener.onScaleEventChange(deviceMap.get(userConfigAddress), 14);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(userConfigAddress), 15);
                    }
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_INFO":
                // A missing version extra yields 0, which is passed to onGetBleVer unchanged.
                int bleVer = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", 0);
                String versionAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && deviceMap.get(versionAddress) != null) {
                    // Filtered by modelIds: a known device whose model id is not in the list gets
                    // no version callback.
                    if (modelIds.contains(deviceMap.get(versionAddress).getModeId())) {
                        listener.onGetBleVer(deviceMap.get(versionAddress), bleVer);
                    }
                }
                break;
            // The braces scope this branch's locals to it, as in the fat-measurement case.
            case "com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION": {

                boolean measureFat = intent.getBooleanExtra("extra_is_support_control_fat_measurement", false);
                boolean updateWeight = intent.getBooleanExtra("extra_is_support_identify_weight", false);
                String functionAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                // Needs no listener. It stores the capability flags on the device object itself,
                // so later reads from the same instance see the update. Absent extras set both
                // flags to false.
                QNBleDevice qnBleDevice = deviceMap.get(functionAddress);
                if (qnBleDevice != null) {
                    qnBleDevice.setSupportControlFatMeasurement(measureFat);
                    qnBleDevice.setSupportUpdateIdentifyWeight(updateWeight);
                    QNLogger.info("设置 isSupportControlFatMeasurement " + measureFat);
                    QNLogger.info("设置 isSupportIdentifyWeight " + updateWeight);
                }
            }
            break;
            case "com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW":
                String batteryAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Missing extras give level 0 and isLow false, which are reported as though the
                // scale sent them.
                int batteryLevel = intent.getIntExtra("extra_battery_level_new", 0);
                boolean isLow = intent.getBooleanExtra("extra_battery_is_low_level_new", false);
                if (listener != null && deviceMap.get(batteryAddress) != null) {
                    listener.onGetBatteryLevel(deviceMap.get(batteryAddress), batteryLevel, isLow);
                }
                break;

            // Reads only the address; the state change is reported with fixed code 15.
            case "com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA":
                String otaAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (listener != null && deviceMap.get(otaAddress) != null) {
                    // Only model ids in modelIds trigger onScaleStateChange; other known devices
                    // are ignored here.
                    if (modelIds.contains(deviceMap.get(otaAddress).getModeId())) {
                        listener.onScaleStateChange(deviceMap.get(otaAddress), 15);
                    }
                }
                break;
        }
    }

}
