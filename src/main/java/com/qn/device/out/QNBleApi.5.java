package com.qn.device.out;
import android.content.Context;
import android.text.TextUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspCustomConfig;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import qnsdk.core.internal.config.SdkConfigHolder;
import qnsdk.core.internal.config.UnitConverter;
import qnsdk.core.internal.event.DeviceEventListener;
import app.filedata.AlgorithmSelector;
import qnsdk.core.internal.util.QNLogger;
import qnsdk.core.internal.util.SdkState;

public class QNBleApi implements QNUnit {

    private static final String TAG = "QNBleApi-qnsdkX-2.21.2";
    /**
     * Both fields are static, so they are shared by every instance. currentStatus holds the result
     * of the most recent check from any call.
     */
    static boolean sdkInitialized = false;
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    private final Context context;

    private DataEventReceiver mDataEventReceiver;
    private DeviceEventListener mDeviceEventListener;
    private ScaleEventReceiver mScaleEventReceiver;
    private OtaEventReceiver mOtaEventReceiver;

    private QNBleDevice device;
    private QNUser qnUser;
    private BleScale bleScale;
    private BleUser bleUser;
    private WSPWiFIInfo wifiInfo;

    /**
     * 连接指定的用户管理秤
     * @param device 蓝牙设备
     * @param config 用户管理秤的连接配置
     * @param callback 回传信息
     */
    public void connectUserScaleDevice(final QNBleDevice device,final QNUserScaleConfig config,final QNResultCallback callback) {
        // With no callback there is nowhere to report errors, so this only logs.
        if (callback == null) {
            QNLogger.error(TAG,"connectWspDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG,"connectWspDevice--" + "还未初始化就调"
                    + "用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.error(TAG,"connectWspDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (config == null) {
            QNLogger.error(TAG,"QNWspConfig--config==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //140：用户管理秤
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }

        // Visitor mode is exempt because the visitor branch below ignores both isChange and
        // isRegist.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogger.error(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                    CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

        if (mDataEventReceiver == null) {
            QNLogger.error(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (mScaleEventReceiver == null) {
            QNLogger.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        final QNBleOTAConfig otaConfig = config.getOtaConfig();

        // An OTA receiver is required only when the config carries OTA data.
        if (otaConfig != null) {
            if (mOtaEventReceiver == null) {
                QNLogger.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }

        }

        if (!checkBle(callback)) {
            return;
        }

        QNUser initUser = config.getCurUser();
        BleUser user;
        // With no current user, a placeholder with index and key -1 and today's birthday is sent,
        // so the connection can proceed without user data.
        if (initUser == null) {
            user = new BleUser();
            user.setVisitorMode(false);
            user.setNeedSyncUserInfo(false);
            user.setUserIndex(-1);
            user.setUserKey(-1);
            user.setBirthday(new Date());
            initUser = new QNUser();
            initUser.fromBleUser(user);
            QNLogger.info(TAG,"connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            user = initUser.toBleUser(initUser,device.isUserScale());
        }

        // These fields and the receivers are updated before the algorithm, secret, index and Wi-Fi
        // checks. A later error return leaves them pointing at this device and user.
        this.device = device;
        this.qnUser = initUser;

        if (mDeviceEventListener != null) {
            mDeviceEventListener.setDevice(device);
        }
        if (mDataEventReceiver != null) {
            mDataEventReceiver.setDevice(device);
            mDataEventReceiver.setUser(initUser);
        }

        if (mScaleEventReceiver != null) {
            mScaleEventReceiver.setDevice(device);
            mScaleEventReceiver.setUser(initUser);
        }

        if (mOtaEventReceiver != null) {
            mOtaEventReceiver.setDevice(device);
        }

        QNConfig sdkConfig = SdkConfigHolder.getInstance().getConfig();

        int unit = UnitConverter.toScaleUnit(sdkConfig == null ? 0 : sdkConfig.getUnit());

        // The unit is written into the shared scale config before any service starts, so the
        // connection uses the current SDK unit. A missing SDK config converts unit 0.
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();
        int algorithm = AlgorithmSelector.selectAlgorithm(initUser.getUserShape(), initUser.getUserGoal());
        // -1 means the user's shape and goal combination has no matching algorithm, and the
        // connection is refused.
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "connectUserScaleDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (initUser.isSelfhoodValid()) {
            algorithm = initUser.getSelfhood();
        }
        // Order matters in the algorithm choice. The selector result is applied first, then 0 or
        // 10 fall back to the device default, then a valid selfhood overrides both. A device
        // default of 1 overrides everything, including selfhood.
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }

        QNLogger.debug(TAG, "传入的用户信息 " + initUser);
        QNLogger.debug(TAG, "fmf: " + SdkState.fmf);
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setSupportBow(device.isSupportBow());
        // This must be an exact, case-sensitive match on the Bluetooth name.
        if ("QardioBase X".equals(device.getBluetoothName())){
            scale.setQardioScale(true);
        }
        scale.setDelayScreenOff(config.isDelayScreenOff());
        scale.setReadSN(config.isReadSN());
        scale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            scale.setWspOTAInfo(wspOTAInfo);
        }

        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogger.debug(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        QNLogger.debug(TAG, "connectUserScaleDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        scale.setScaleCategory(device.getDecoderDeviceType());
        // The user-scale algorithm depends on the athlete type as well as the chosen algorithm.
        user.setAlgorithm(AlgorithmSelector.convertForUserScale(user.getAthleteType(), algorithm));
        QNLogger.debug(TAG, "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + user.getAlgorithm());

        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            // This runs after the conversion above, so eight-electrode devices always send user
            // algorithm 7, whatever the converted value was.
            user.setAlgorithm(7);
        }

        if (config.getUserlist() != null) {
            List<Integer> indexList = new ArrayList<>();
            for (QNUser u : config.getUserlist()) {
                indexList.add(u.getIndex());
                QNLogger.debug(TAG, "传入当前已注册用户坑位" + u.getIndex());
            }
            //未注册的坑位都需要删除
            List<Integer> unRegistIndexList = new ArrayList<>();
            // Slots are 1 to 8, and every slot not in the user list is marked for deletion. For
            // example, registered indices 2 and 5 give deletions 1, 3, 4, 6, 7 and 8. An empty
            // user list deletes all eight.
            for (Integer index : Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)) {
                if (!indexList.contains(index)) {
                    unRegistIndexList.add(index);
                }
            }

            List<VisitUser> visitUserList = new ArrayList<>();
            for (Integer index : unRegistIndexList) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                visitUserList.add(visitUser);
                QNLogger.debug(TAG, "传入当前需删除的用户坑位" + index);
            }

            WspUserDeleteConfig.getInstance().setDeleteUser(visitUserList);

        }
        // The explicit delete list is written to the same singleton after the user-list result, so
        // when both are given this one replaces the slots computed above.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> visitUserList = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                visitUserList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUserList);
        }

        // This checks the user from the config, not initUser. With no current user, the
        // placeholder built above skips the secret and index checks.
        if(config.getCurUser()!=null) {
            if (config.isVisitor()) {
                // Visitor mode always syncs user info to the scale.
                user.setVisitorMode(true);
                user.setNeedSyncUserInfo(true);
            } else {
                if (config.isRegist()) {
                    // Registration always sends index -1, whatever index the current user carries.
                    // The secret must be in 1 to 9999.
                    user.setUserIndex(-1);
                    if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                        QNLogger.error(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                        callback.onResult(CheckStatus.ERROR_USER_SECRET.getCode(), CheckStatus.ERROR_USER_SECRET.getMsg());
                        return;
                    }
                } else {
                    // This is skipped when toBleUser already produced a visitor-mode user, so that
                    // user needs no slot index.
                    if (!user.isVisitorMode()) {
                        // The index must be one of the eight slots, 1 to 8. isChange only asks for
                        // a user info sync on this non-visitor, non-registering path.
                        if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                            QNLogger.error(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                            callback.onResult(CheckStatus.ERROR_USER_INDEX.getCode(), CheckStatus.ERROR_USER_INDEX.getMsg());
                            return;
                        }
                        if (config.isChange()) {
                            user.setNeedSyncUserInfo(true);
                        }
                    }
                }
            }
        }
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogger.error(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogger.error(TAG, "connectUserScaleDevice-dataUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            // The OTA URL and encryption key are required only when a Wi-Fi config is given.
            // Without one, the scale gets no Wi-Fi info.
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogger.error(TAG, "connectUserScaleDevice-otaUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogger.error(TAG, "connectUserScaleDevice-encryption 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            // The key must be exactly 16 characters, counted as String length.
            if (config.getEncryption().length() != 16) {
                QNLogger.error(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            //不输出WiFi密码和加密密钥
            QNLogger.debug(TAG, "connectUserScaleDevice-设置的WiFi信息为：ssid=" + config.getWifiConfig().getSsid()
                    + ", serverUrl=" + config.getWifiConfig().getServeUrl() + ", otaUrl=" + config.getOtaUrl());
            scale.setWspWiFIInfo(wifiInfo);
        } else {
            scale.setWspWiFIInfo(null);
            QNLogger.info(TAG,"connectUserScaleDevice-配网信息为空");
        }

        scale.setUseResistanceEncrypt(device.isSupportEncryptRes());

        if (device.isSupportBuzzer()) {
            QNLogger.info(TAG,"connectUserScaleDevice-秤端支持蜂鸣器 " + config.getBuzzerMode());
            // DEFAULT leaves the buzzer setting unsent. Any mode other than CLOSE or OPEN sends
            // NO_SET.
            if (config.getBuzzerMode() != QNBuzzerMode.DEFAULT) {
                VaScaleConfig vaScaleConfig = new VaScaleConfig();
                vaScaleConfig.setBuzzerSetting(config.getBuzzerMode() == QNBuzzerMode.CLOSE ? Buzzer.DISABLE :
                        (config.getBuzzerMode() == QNBuzzerMode.OPEN ? Buzzer.ENABLE : Buzzer.NO_SET));
                user.setVaScaleConfig(vaScaleConfig);
            }
        }

        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(config.isLongTimeValid());
            vaCustomConfig.setBabyMeasure(config.isBabyCarryingModel());
            user.setVaCustomConfig(vaCustomConfig);

            //fat_grade 　亚洲地区为1，其他地区为2
            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                user.setFatGrade(2);
            } else {
                user.setFatGrade(1);
            }
            user.setChangeScaleBodyAge(initUser.isAdjustBodyAge());
            scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            scale.setVaSupportBuzzer(device.isSupportBuzzer());
            // VA scales always enable visitor resistance adjustment. WSP scales take the value
            // from the device.
            scale.setSupportVisitorResistanceAdjust(true);
            // Only the VA path keeps the scale and user in these fields. The WSP paths below do
            // not.
            ScaleVAManagerService.getInstance(context).startConnect(context, scale, user);
            bleScale = scale;
            bleUser = user;
            QNLogger.info(TAG,"connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(config.isLongTimeValid());
            user.setWspCustomConfig(wspCustomConfig);
            if (device.isOldWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(context, scale, user);
                QNLogger.info(TAG,"connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(context, scale, user);
                QNLogger.info(TAG,"connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogger.error(TAG, "connectUserScaleDevice--连接不支持的设备!");
                return;
            }
        }

        // OK is reported only after one of the connection services has been started.
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogger.info(TAG,"connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

}
