package com.qn.device.out;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNResultCallback;
import java.util.Calendar;

import sdk.core.internal.config.ScaleUnitConverter;
import sdk.core.internal.config.SdkConfigHolder;
import sdk.core.internal.receiver.BleDiscoveryReceiver;
import sdk.core.internal.receiver.DeviceEventListener;
import sdk.core.internal.receiver.RulerReceiver;
import app.filedata.AlgorithmSelector;
import app.filedata.FileDataUtils;
import sdk.core.internal.util.QNLogger;

/**
 * 蓝牙api
 *
 */

public class QNBleApi implements QNUnit {
	private final Context context;
	private final CallbackHandler handler;
    private BleDiscoveryReceiver deviceReceiver;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private RulerReceiver rulerReceiver;
    private DeviceEventListener deviceEventListener;
    private DataEventReceiver dataEventReceiver;
    private BleUser bleUser;
    private BleScale bleScale;
    private ScaleEventReceiver scaleEventReceiver;
    /**
     * 当前选择的设备
     */
    private QNBleDevice device;
    /**
     * 当前测量的user
     */
    private QNUser qnUser;
    /**
     * Static, so all instances share the last reported status.
     */
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    static boolean sdkInitialized = false;

	
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
		if (listener == null) {
			if (deviceReceiver != null) {
				deviceReceiver.stop();
				try {
					LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				deviceReceiver = null;
			}
            QNLogger.debug("QNBleApi-qnsdkX-2.21.2","setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
			return;
		}

		// The previous receiver is unregistered before the new one is registered, so events reach
		// only the latest listener.
		if (deviceReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		this.discoveryListener = listener;
		deviceReceiver = new BleDiscoveryReceiver(listener, handler, context);
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_device_appear");
		filter.addAction("action_start_scan");
		filter.addAction("action_stop_scan");
		filter.addAction("action_scan_fail");
		LocalBroadcastManager.getInstance(context).registerReceiver(deviceReceiver, filter);

        QNLogger.debug("QNBleApi-qnsdkX-2.21.2","setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
	}

	public void setBleRulerListener(QNBleRulerListener listener) {
		if (listener == null) {
			if (rulerReceiver != null) {
				rulerReceiver.setListener((QNBleRulerListener) null);
				rulerReceiver.unregister(context);
				rulerReceiver = null;
			}
		} else if (rulerReceiver == null) {
			rulerReceiver = new RulerReceiver();
			rulerReceiver.setListener(listener);
			rulerReceiver.register(context);
		}
	}
	
	/**
	 * 停止扫描
	 * @param callback 回复停止结果
	 */
	public void stopBleDeviceDiscovery(QNResultCallback callback) {
        QNLogger.debug("QNBleApi-qnsdkX-2.21.2","进入stopBleDeviceDiscovery");
        final QNConfig config = SdkConfigHolder.getInstance().getConfig();
        if (null != config && config.isEnhanceBleBroadcast()) {
            stopAdvertising();
        }
        // 广播秤不走蓝牙扫描停止流程
        if (device != null && discoveryListener != null &&
                (device.getDeviceType() == 124
                        || device.getDeviceType() == 121
                        || device.getDeviceType() == 120
                || device.getDeviceType() == 123)) {
            discoveryListener.onStopScan();
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());

            QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "是广播秤 return");
            return;
        }

        if (deviceReceiver != null) {
			deviceReceiver.stop();
            QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "stopBleDeviceDiscovery--停止蓝牙扫描");
		}
		if (callback == null) {
            QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "stopBleDeviceDiscovery--callback==null");
			return;
		}
		callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
	}

    /**
     *
     * 连接目标设备
     * @param device 扫描出的QNBleDevice
     * @param qnUser 当前测量用户(null时采用默认user)
     * @param callback 回复连接结果
     */
	public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser,@NonNull QNResultCallback callback) {
        // With no callback there is nowhere to report, so the call ends before any status is set.
        if (null == callback){
            QNLogger.debug("QNBleApi-qnsdkX-2.21.2","connectDevice--callback==null");
            return;
        }
        // Checks run in a fixed order and the first failure sets currentStatus and reports it.
        // Nothing is stored and no service starts until all checks pass.
        if (!sdkInitialized){
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.warn("QNBleApi-qnsdkX-2.21.2","connectDevice还未初始化就调用了此方法");
            callback.onResult(currentStatus.getCode(),currentStatus.getMsg());
            QNLogger.warn("QNBleApi-qnsdkX-2.21.2","connectDevice--"+currentStatus.getMsg() );
            return;
        }

        if (null == device || TextUtils.isEmpty(device.getMac())){
            QNLogger.warn("QNBleApi-qnsdkX-2.21.2","connectDevice--device==null" );
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(),currentStatus.getMsg());
            return;
        }

        // The default user is 170 cm, male, born exactly 30 years before the current date, with no
        // shape or goal.
        if (null == qnUser){
            QNLogger.warn("QNBleApi-qnsdkX-2.21.2","connectDevice--qnUser==null,构建默认user");
            QNUser user = new QNUser();
            //默认user: 身高170 年龄30岁 男 用户形态为无 健身目标为无
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            qnUser = user.build("123456789", 170, "male",
                    calendar.getTime(), 0,UserShape.SHAPE_NONE,UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogger.warn("QNBleApi-qnsdkX-2.21.2","构建用户:"+qnUser);
        }

        if (null == dataEventReceiver){
            QNLogger.warn("QNBleApi-qnsdkX-2.21.2","connectDevice--mDataEventReceiver==null" );
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(),currentStatus.getMsg());
            return;
        }

        if (null == scaleEventReceiver){
            QNLogger.warn("QNBleApi-qnsdkX-2.21.2","connectDevice--mScaleEventReceiver==null" );
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(),currentStatus.getMsg());
            return;
        }

        if (!checkBle(callback)){
            return;
        }

        BleUser bleUser = qnUser.toBleUser(qnUser,device.isUserScale());
        // A null result is reported as a gender error.
        if (null == bleUser){
            QNLogger.warn("QNUser","connectDevice--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(),currentStatus.getMsg());
            return;
        }

        // The device and user are stored only after validation, so a rejected call leaves the
        // previous selection in place.
        this.device = device;
        this.qnUser = qnUser;
        if (null != deviceEventListener){
            deviceEventListener.setDevice(device);
        }

        if (null != dataEventReceiver){
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(qnUser);
        }

        if (null != scaleEventReceiver){
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }

        final QNConfig config = SdkConfigHolder.getInstance().getConfig();
        // With no config, the unit source value 0 is converted.
        int unit = ScaleUnitConverter.convert(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);

        if (null != config) {
            // Height unit 0 maps to 1 and 1 maps to 2. Any other value leaves the stored height
            // unit as it was.
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }

        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        int selectedAlgorithm = AlgorithmSelector.select(qnUser.getUserShape(), qnUser.getUserGoal());
        // -1 means the shape and goal combination has no algorithm.
        if (selectedAlgorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.warn("QNBleApi-qnsdkX-2.21.2", "connectDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        }
        // The order sets priority. Auto (0 or 10) takes the device category, a valid selfhood then
        // overrides that, and a device category of 1 overrides both. Example: auto, category 3,
        // selfhood 5 gives 5, but category 1 with selfhood 5 still gives 1.
        if (selectedAlgorithm == 0 || selectedAlgorithm == 10) {
            //自动识别时使用设备的算法
            selectedAlgorithm = device.getCategory();
        }
        // 用户的自型配置有效时使用自型算法
        if (qnUser.isSelfhoodValid()) {
            selectedAlgorithm = qnUser.getSelfhood();
        }
        //设备算法为1时固定使用算法1
        if (device.getCategory() == 1) {
            selectedAlgorithm = 1;
        }
        QNLogger.info("QNBleApi-qnsdkX-2.21.2", "传入的用户信息 " + qnUser);
        QNLogger.info("QNBleApi-qnsdkX-2.21.2", "fmf: " + FileDataUtils.fmfFlag);
        QNLogger.info("QNBleApi-qnsdkX-2.21.2", "connectDevice--使用算法:" + selectedAlgorithm);
        bleScale.setAlgorithm(selectedAlgorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogger.info("QNBleApi-qnsdkX-2.21.2", "connectDevice--秤类型:" + device.getDeviceType());
        QNLogger.info("QNBleApi-qnsdkX-2.21.2", "connectDevice--DecoderDeviceType:" + device.getDecoderDeviceType());

        // One-to-one always maps to 124, even for type 120, because the type-120 test excludes it
        // first. The 140, 160 and decoder branches below overwrite this category with the decoder
        // device type.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isBroadcastV2()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            bleScale.setScaleCategory(124);
        } else if (device.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        }else {
            bleScale.setScaleCategory(100); }

        // Type 120 and one-to-one devices take the broadcast path even when the category became
        // 121 or 124.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            //广播操作
            boolean gps = false;
            final QNConfig config1 = SdkConfigHolder.getInstance().getConfig();
            if (null != config1) {
                gps = config1.isNotCheckGPS();
                if (config1.isEnhanceBleBroadcast()) {
                    startAdvertise(config1);
                }
                //将广播时长恢复为默认
                config1.setDuration(0);
            }
            // is run on Android12
            if (BleUtils.isRunOnAndroid12Mode(context)) {
                gps = true;
            }
            // The scale config was saved before this point, so the service sees the unit settings
            // applied above.
            ScaleBroadcastService.start(context, bleScale, bleUser, gps);
            QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            WSPWiFIInfo wspWiFIInfo = null;
            //wsp设备连接,有wifi配置时一并下发
            if (null != deviceEventListener) {
                QNWiFiConfig wifiConfig = deviceEventListener.getWifiConfig();
                if (null != wifiConfig) {
                    QNUserScaleConfig scaleConfig1 = new QNUserScaleConfig();
                    wspWiFIInfo = new WSPWiFIInfo();
                    wspWiFIInfo.setWifiName(wifiConfig.getSsid());
                    wspWiFIInfo.setWifiPassword(wifiConfig.getPwd());
                    wspWiFIInfo.setServerUrl(wifiConfig.getServeUrl());
                    wspWiFIInfo.setFotaUrl(scaleConfig1.getOtaUrl());
                    wspWiFIInfo.setEncryptionKey(scaleConfig1.getEncryption());
                    bleScale.setWspWiFIInfo(wspWiFIInfo);
                }
            }


            bleScale.setScaleCategory(device.getDecoderDeviceType());
            bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            // The WSP user algorithm depends on the athlete type as well as the selected
            // algorithm. Eight-electrode devices then replace it with 7.
            bleUser.setAlgorithm(AlgorithmSelector.convert(bleUser.getAthleteType(),selectedAlgorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
            if (device.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                //8电极设备固定使用算法7
                bleUser.setAlgorithm(7);
            }
            if (device.isVaScale()) {
                bleScale.setSupportVisitorResistanceAdjust(true);
                bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                bleScale.setVaSupportBuzzer(device.isSupportBuzzer());
                ScaleVAManagerService.getInstance(context).startConnect(context, bleScale, bleUser);
                // Only the VA path keeps the scale and user in fields. The other paths hand them
                // to their service only.
                this.bleScale = bleScale;
                this.bleUser = bleUser;
                QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "connectDevice--开启va蓝牙体脂秤连接服务");
            } else if (device.isOldWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportResistanceAdjust());
                ScaleWspBleService.start(context, bleScale, bleUser);
                QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportResistanceAdjust());
                ScaleNewWspService.start(context, bleScale, bleUser);
                QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogger.warn("QNBleApi-qnsdkX-2.21.2", "connectDevice--连接不支持的设备!");
                return;
            }
        } else if (device.isHappyBle()) {
            try {
                QNLogger.warn("QNBleApi-qnsdkX-2.21.2", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogger.warn("QNBleApi-qnsdkX-2.21.2", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            bleScale.setScaleCategory(device.getDecoderDeviceType());
            HeightScaleBleService.start(context, bleScale, bleUser);
            QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "connectDevice--开启身高一体机连接服务");
        } else {
            bleScale.setScaleCategory(device.getDecoderDeviceType());
            //解码类型127固定使用算法7
            if (device.getDecoderDeviceType() == 127) {
                bleScale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
            }
            ScaleBleService.start(context, bleScale, bleUser);
            QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK means a connection service was started, not that the device is connected.
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());

        QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "connectDevice--蓝牙连接服务开启成功,开始连接");
	}
}
