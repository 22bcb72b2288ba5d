package com.qn.device.out;

import android.content.Context;
import android.text.TextUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import qnsdk.core.impl.config.ScaleUnitConverter;
import qnsdk.core.impl.config.SdkConfigHolder;
import qnsdk.core.impl.event.DeviceEventListener;
import app.filedata.AlgorithmSelector;
import qnsdk.core.impl.util.CoordinateUtils;
import qnsdk.core.impl.util.QNLogger;
import qnsdk.core.impl.util.SdkEnvironment;

/**
 * 所有的蓝牙相关的处理逻辑api
 *
 */
public class QNBleApi implements QNUnit {
    /**
     * These static fields are shared by all instances. currentStatus holds the most recent status
     * that was written by any call.
     */
    static boolean sdkInitialized;
    private final Context context;
    private QNUser currentUser;
    private QNBleDevice device;
    private WSPWiFIInfo wifiInfo;
    private DeviceEventListener deviceEventListener;
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private OtaEventReceiver otaEventReceiver;

    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * 连接WSP双模秤的接口
     *
     * @param device   wsp体脂秤
     * @param config   连接配置
     * @param callback 检查返回
     */
    public void connectWspDevice(final QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        // With no callback there is nowhere to report a result, so this only logs.
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            String errMsg = "connectWspDevice--\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5";
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            String errMsg = "connectWspDevice--device==null";
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (config == null) {
            String errMsg = "QNWspConfig--config==null";
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 140) {
            String errMsg = "connectWspDevice--\u8bbe\u5907\u5f02\u5e38\uff0c\u8be5\u65b9\u6cd5\u53ea\u652f\u6301wsp\u53cc\u6a21\u79e4\uff1a" + CheckStatus.ERROR_DEVICE_TYPE.getMsg();
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
            return;
        }

        // Change and regist cannot both be true. This rule is skipped in visitor mode, where the
        // visitor branch below takes precedence anyway.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            String errMsg = "connectWspDevice-isChange\u5c5e\u6027\u548cisRegist\u5c5e\u6027\uff0c\u53ea\u5141\u8bb8\u5176\u4e2d\u4e00\u4e2a\u4e3atrue";
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                    CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

        if (dataEventReceiver == null) {
            String errMsg = "connectWspDevice--mDataEventReceiver==null";
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            String errMsg = "connectWspDevice--mScaleEventReceiver==null";
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        QNBleOTAConfig qnBleOtaConfig = config.getOtaConfig();
        // A receiver for OTA events is required only when an OTA config is supplied.
        if (qnBleOtaConfig != null) {
            if (otaEventReceiver == null) {
                String errMsg = "connectWspDevice--mQNBleOTAEventReceiver==null";
                QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
                currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }

        // When the check fails this returns without reporting anything here, so any report is left
        // to checkBle.
        if (!checkBle(callback)) {
            return;
        }

        QNUser user = config.getCurUser();
        BleUser bleUser;
        if (user == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user = new QNUser();
            user.initFromBleUser(bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.21.2", "connectWspDevice--\u672a\u8bbe\u7f6e\u7528\u6237\u4fe1\u606f\u76f4\u63a5\u8fdb\u884c\u914d\u7f51");
        } else {
            bleUser = user.toBleUser(user, device.isUserScale());
        }
        // These flags are inverted on purpose. A user who measures fat gets closeMeasureBodyFat
        // false, and a user who shows the indicator gets hideIndicator false.
        bleUser.setCloseMeasureBodyFat(!user.isMeasureFat());
        bleUser.setHideIndicator(!user.isIndicateDis());
        bleUser.setHideWeight(config.isHideWeight());
        bleUser.setCloseHeartRate(config.isCloseHeartRate());
        bleUser.setBleTransfer(config.isBleTransfer());

        if (device.isBowScale()) {//连接bow秤
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            // Coordinates are normalised only when both are present. The formatted values are
            // written back into config, and those are the values the scale receives further down.
            // If either one is missing, this only logs and the connection goes ahead.
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if (CoordinateUtils.isValidCoordinate(longitude) && CoordinateUtils.isValidCoordinate(latitude)) {
                    config.setLongitude(CoordinateUtils.formatCoordinate(longitude));
                    config.setLatitude(CoordinateUtils.formatCoordinate(latitude));
                } else {
                    String errMsg = "connectWspDevice--bow\u79e4QNWspConfig\u8bbe\u7f6e\u7684\u7ecf\u7eac\u5ea6\u683c\u5f0f\u4e0d\u5339\u914d";
                    QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
                    currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                }
            } else {
                String errMsg = "connectWspDevice--bow\u79e4QNWspConfig\u6ca1\u6709\u540c\u65f6\u8bbe\u7f6e\u7ecf\u7eac\u5ea6";
                QNLogger.info("QNBleApi-qnsdkX-2.21.2", errMsg);
            }
        }

        // The device and user are bound to every receiver that exists before the service is
        // started below.
        this.device = device;
        currentUser = user;
        if (deviceEventListener != null) {
            deviceEventListener.setDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }

        if (otaEventReceiver != null) {
            otaEventReceiver.setDevice(device);
        }

        //启动蓝牙连接服务
        QNConfig qnConfig = SdkConfigHolder.getInstance().getConfig();
        // Without an sdk config, unit 0 is used. The unit is written into the shared scale config
        // before either service starts, because this method passes only bleScale and bleUser to
        // the services.
        int unit = qnConfig == null ? 0 : qnConfig.getUnit();
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(ScaleUnitConverter.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale bleScale = new BleScale();
        int algEnum = AlgorithmSelector.selectAlgorithm(user.getUserShape(), user.getUserGoal());
        // A result of -1 means the user's shape and goal pair has no algorithm, so the connection
        // is refused before any service starts.
        if (algEnum == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            String errMsg = "connectWspDevice--\u5339\u914d\u7b97\u6cd5\u5931\u8d25:" + currentStatus.getMsg();
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
            return;
        }
        // The algorithm is chosen in a fixed order, and each later rule overrides the earlier
        // ones. A selector result of 0 or 10 is replaced by the device default. A valid selfhood
        // replaces that result. A device default of 1 wins over everything. For example, a
        // selector result of 0 with device default 3 and no valid selfhood gives 3; the same
        // inputs with device default 1 give 1.
        if (algEnum == 0 || algEnum == 10) {
            algEnum = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algEnum = user.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algEnum = 1;
        }
        QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "selfhood:" + user.getSelfhood() + " fmf: " + SdkEnvironment.fmfFlag);
        bleScale.setAlgorithm(algEnum);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isBowScale());
        // The Qardio flag is set only on an exact, case-sensitive match of the Bluetooth name.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());//设置是否支持wsp读取sn
        if (qnBleOtaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(qnBleOtaConfig.getOTAData());
            wspOTAInfo.setOTAVer(qnBleOtaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());//设置是否支持wsp读取设备信息

        QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "connectWspDevice--\u79e4\u7c7b\u578b:" + device.getDeviceType());
        QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "connectWspDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleScale.setScaleCategory(device.getDecoderDeviceType());
        //根据原始算法获取wsp对应使用的算法
        bleUser.setAlgorithm(AlgorithmSelector.toWspAlgorithm(bleUser.getAthleteType(), algEnum));
        QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "connectWspDevice--\u4f7f\u7528\u7b97\u6cd5:" + algEnum + ", \u8f6c\u5316\u540e\u7684wsp\u7b97\u6cd5\uff1a" + bleUser.getAlgorithm());
        //WSP-8电极体脂秤设置wsp算法7
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        //设置需要删除的用户
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        // These checks use the caller's own user only. When no user was given, bleUser keeps the
        // defaults set above: not a visitor, no sync, index and key -1.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                // Registration sends index -1. The secret must be in the range 1 to 9999
                // inclusive, so 0 and 10000 are rejected.
                bleUser.setUserIndex(-1);
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    String errMsg = "connectWspDevice--\u4f20\u5165\u7684\u7528\u6237secret\u9519\u8bef\uff1a" + config.getCurUser().getSecret();
                    QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
                    callback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(),
                            CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                // A user who is neither a visitor nor registering must have an index from 1 to 8
                // inclusive.
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    String errMsg = "connectWspDevice--QNWspConfig\u4e2d\u4f20\u5165\u7684\u7528\u6237index\u9519\u8bef\uff1a" + config.
                            getCurUser().getIndex();
                    QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
                    callback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(),
                            CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                    return;
                }
                // The user info is synced only when the caller asks for a change. Otherwise the
                // scale keeps what it already has stored for this index.
                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        QNWiFiConfig qnWiFiConfig = config.getWifiConfig();
        if (qnWiFiConfig != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                String errMsg = "connectWspDevice-wifi \u914d\u7f6e\u540d\u79f0\u4e3anull";
                QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            // At least one of serveUrl and dataUrl is required. When serveUrl is empty, dataUrl is
            // copied into the caller's wifi config object, so the caller sees that change
            // afterwards.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())) {
                String errMsg = "connectWspDevice-dataUrl\u548cServeUrl \u5747\u4e3a\u7a7a";
                QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(config.getDataUrl())) {
                String errMsg = "connectWspDevice-\u5c06dataUrl\u8d4b\u503c\u7ed9ServeUrl";
                QNLogger.info("QNBleApi-qnsdkX-2.21.2", errMsg);
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }

            if (TextUtils.isEmpty(config.getOtaUrl())) {
                String errMsg = "connectWspDevice-otaUrl \u4e3a\u7a7a";
                QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getEncryption())) {
                String errMsg = "connectWspDevice-encryption \u4e3a\u7a7a";
                QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            // The key must be exactly 16 characters. The empty check above has already handled
            // null and "", so length() is never called on null.
            if (config.getEncryption().length() != 16) {
                String errMsg = "connectWspDevice-encryption\u5bc6\u94a5\u957f\u5ea6\u9519\u8bef\uff0c\u957f\u5ea6\u5e94\u8be5\u4e3a16";
                QNLogger.error("QNBleApi-qnsdkX-2.21.2", errMsg);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // wifiInfo is kept in a field, so it is replaced on each connect that carries a wifi
            // config. A connect without one leaves the previous value in the field but sends null
            // to the scale.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "connectWspDevice-\u8bbe\u7f6e\u7684WiFi\u4fe1\u606f\u4e3a\uff1a" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "connectWspDevice-\u914d\u7f51\u4fe1\u606f\u4e3a\u7a7a");
        }


        // The old wsp check comes first, so a device that reports both old and new goes to
        // ScaleWspBleService.
        if (device.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());//设置是否支持更新识别重：老WSP秤设置属性
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(context, bleScale, bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.21.2", "connectWspDevice--\u5f00\u542fwsp\u84dd\u7259\u4f53\u8102\u79e4\u8fde\u63a5\u670d\u52a1");
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());//设置是否支持更新识别重：新WSP秤设置属性
            //新WSP秤设置访客阻抗调节属性
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(context, bleScale, bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.21.2", "connectWspDevice--\u5f00\u542f\u65b0\u7248wsp\u84dd\u7259\u4f53\u8102\u79e4\u8fde\u63a5\u670d\u52a1");
        } else {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "connectWspDevice--\u8fde\u63a5\u4e0d\u652f\u6301\u7684\u8bbe\u5907!");
            return;
        }
        // OK is reported only after one of the two services has been started.
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogger.info("QNBleApi-qnsdkX-2.21.2", "connectWspDevice--\u84dd\u7259\u8fde\u63a5\u670d\u52a1\u5f00\u542f\u6210\u529f,\u5f00\u59cb\u8fde\u63a5");
    }

}
