package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import sdk.core.base.config.SdkConfigHolder;
import sdk.core.base.receiver.BleDiscoveryReceiver;
import sdk.core.base.receiver.BluetoothStateReceiver;
import sdk.core.base.receiver.DeviceEventListener;
import sdk.core.base.receiver.RulerReceiver;
import sdk.core.base.util.AppLog;
import sdk.core.base.util.FileDataParser;
import app.filedata.FileDataUtils;
import sdk.core.base.util.FileStorage;
import sdk.core.base.util.RemoteFileLoader;
import sdk.core.base.util.TimeStore;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.ota.jieli.JieLiOtaStep;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;

public class QNBleApi implements QNUnit {

    // ==================== 单例 ====================

    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Holds the context weakly, so queued messages do not keep it alive.
     */
    private static class CallbackHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public CallbackHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
        }
    }

    // ==================== 常量 ====================

    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Shared by all callers. The status starts as ERROR_NOT_INIT_SDK until a verification runs.
     */
    static boolean sdkInitialized = false;
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    // ==================== 成员变量 ====================

    private final Context context;
    private final CallbackHandler handler;
    private final TimeStore preferences;

    // 包名列表（内部缓存）
    private final List<String> packageNames = new ArrayList<>();

    // 当前状态
    private String appId;
    private QNResultCallback resultCallback;
    private BleUser currentUser;
    private QNUser qnUser;
    private BleScale lastScale;

    // 秤设备相关
    private QNBleDevice currentDevice;
    private QNBleKitchenDevice kitchenDevice;
    private QNBleRulerDevice rulerDevice;

    // WSP 相关
    private WSPWiFIInfo wifiInfo;

    // 待处理数据
    private String pendingFilePath = "";
    private String lastAppId = "";
    private final List<String> pendingNames = new ArrayList<>();

    // ==================== 回调实例 ====================

    /** 设备发现监听器 */
    private QNBleDeviceDiscoveryListener discoveryListener;

    // ==================== 广播接收器 ====================

    private BleDiscoveryReceiver deviceReceiver;

    private RulerReceiver rulerReceiver;

    /** 设备事件监听 */
    private DeviceEventListener deviceEventListener;

    /** 适配器状态监听 */
    private BluetoothStateReceiver adapterStateReceiver;

    /** 数据事件收集 */
    private DataEventReceiver dataEventReceiver;

    private ScanReceiver scanReceiver;

    /** OTA 接收器 */
    private OtaEventReceiver otaReceiver;

    /** 用户相关接收器 */
    private UserEventReceiver userReceiver;

    // ==================== OTA 监听 ====================

    private final OtaListener otaListener = new OtaListener() {
        @Override
        public void onOtaStart(BleScale scale) {
            // OTA events are forwarded only when the scale's MAC matches currentDevice, so events
            // from other scales are dropped.
            if (currentDevice != null && scale != null && currentDevice.getMac().equals(scale.getMac())
                    && otaReceiver != null && otaReceiver.getOtaListener() != null) {
                otaReceiver.getOtaListener().onOTAStart(currentDevice);
            }
        }

        @Override
        public void onOtaUpgrading(BleScale scale) {
            // Unlike the other OTA callbacks, this one forwards without a MAC check, so
            // currentDevice may be null here.
            if (otaReceiver != null && otaReceiver.getOtaListener() != null) {
                otaReceiver.getOtaListener().onOTAUpgrading(currentDevice);
            }
        }

        @Override
        public void onOtaProgress(BleScale scale, int progress, JieLiOtaStep step) {
            if (currentDevice != null && scale != null && currentDevice.getMac().equals(scale.getMac())
                    && otaReceiver != null && otaReceiver.getOtaListener() != null) {
                QNBleOTAListener listener = otaReceiver.getOtaListener();
                QNBleDevice device = currentDevice;
                int stage;
                // JieLiOtaStep.FIRST maps to stage 1. Every other step maps to stage 2.
                if (step == JieLiOtaStep.FIRST) {
                    stage = 1;
                } else {
                    stage = 2;
                }
                listener.onOTAProgress(device, progress, stage);
            }
        }

        @Override
        public void onOtaFail(BleScale scale, int errorCode) {
            // scale may be null on failure, so the MAC of lastScale is used instead. With neither
            // present the MAC stays empty.
            String mac = "";
            if (scale != null) {
                mac = scale.getMac();
            } else if (lastScale != null) {
                mac = lastScale.getMac();
            }
            if (currentDevice != null && currentDevice.getMac().equals(mac) && otaReceiver != null
                    && otaReceiver.getOtaListener() != null) {
                otaReceiver.getOtaListener().onOTAFailed(currentDevice, errorCode);
            }
        }

        @Override
        public void onOtaEnd(BleScale scale) {
            if (currentDevice != null && scale != null && currentDevice.getMac().equals(scale.getMac())
                    && otaReceiver != null && otaReceiver.getOtaListener() != null) {
                otaReceiver.getOtaListener().onOTACompleted(currentDevice);
            }
        }
    };

    // ==================== 构造函数 ====================

    private QNBleApi(Context context) {
        // Only the application context is kept, because this instance lives in a static field.
        this.context = context.getApplicationContext();
        this.handler = new CallbackHandler(context.getApplicationContext());
        this.preferences = TimeStore.getInstance(context.getApplicationContext());
        // Runs once, when the single instance is built.
        SdkConfigHolder.getInstance().setConfig(new QNConfig());
    }

    /**
     * Only the first call creates the instance. Contexts passed later are used only to reach the
     * existing instance.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }


    // ==================== Register 系列 ====================

    private void registerBleReceivers() {
        deviceEventListener = new DeviceEventListener();
        // filter and filter1 are the same object.
        IntentFilter filter1 = new IntentFilter();
        IntentFilter filter = filter1;
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        filter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        filter.addAction("com.dravanex.ble.DEVICE_READY");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        // Connection events are in-process broadcasts, so they go through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceEventListener, filter1);

        adapterStateReceiver = new BluetoothStateReceiver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // Adapter state changes are system broadcasts and need a context-level receiver.
        context.registerReceiver(adapterStateReceiver, filter2);
    }

    private void registerScaleReceivers() {
        IntentFilter filter1 = new IntentFilter();
        IntentFilter filter = filter1;
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        filter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        // Registers whatever dataEventReceiver holds at call time, so the field must be assigned
        // before this runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(dataEventReceiver, filter1);
    }

    private void registerUserReceivers() {
        IntentFilter filter1 = new IntentFilter();
        IntentFilter filter = filter1;
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_INFO");
        filter.addAction("com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA");
        filter.addAction("com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW");
        // Same requirement as above: userReceiver must be assigned before this runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(userReceiver, filter1);
    }

    // ==================== 内部辅助方法 ====================

    private void initSdkFromFile(@NonNull String firstDataFilePath, boolean isLocalLoad, QNResultCallback callback) {
        // Every failure path here reports through the callback, so callback must be non-null.
        if (!FileStorage.fileExists(context, firstDataFilePath)) {
            AppLog.error("QNBleApi-qnsdkX-2.21.2", "initSdk--初始化文件地址错误," +
                    "firstDataFilePath:" + firstDataFilePath);
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // Newlines are stripped before unpacking. Content that is empty after trimming is reported
        // as a bad file path, not as a bad file.
        String fileContent = FileStorage.readFile(context, firstDataFilePath).replaceAll("\\n", "").trim();
        AppLog.error("QNBleApi-qnsdkX-2.21.2", "initSdk--初始化文件读取数据:" + fileContent
                + "；isLocal：" + isLocalLoad);
        if (null == fileContent) {
            AppLog.error("QNBleApi-qnsdkX-2.21.2", "initSdk--初始化文件地址错误");
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        } else if (fileContent.isEmpty()) {
            AppLog.error("QNBleApi-qnsdkX-2.21.2", "initSdk--初始化文件读取数据异常,数据为空");
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        decodeFileData(fileContent, isLocalLoad, callback);
    }

    /**
     * A missing or empty file is ignored without changing currentStatus.
     */
    private void loadLocalData(@NonNull String firstDataFilePath) {
        if (!FileStorage.fileExists(context, firstDataFilePath)) {
            return;
        }

        String fileContent = FileStorage.readFile(context, firstDataFilePath).replaceAll("\\n", "").trim();
        if (null == fileContent) {
            return;
        } else if (fileContent.isEmpty()) {
            return;
        }

        decodeFileDataNet(fileContent);
    }

    private void decodeFileData(String fileContent, boolean isLocalLoad, QNResultCallback callback) {
        String data = YLPacker.unpack(fileContent);
        FileData fileData = FileDataParser.parse(data);
        if (null == fileData) {
            AppLog.error("QNBleApi-qnsdkX-2.21.2", "decodeFileData--解析出来的数据异常：" + data);
            currentStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        AppLog.debug("QNBleApi-qnsdkX-2.21.2", "decodeFileData--fileData：" + fileData);

        // A local load is skipped when the file is older than the data already loaded or belongs
        // to another appId. The loaded data is then checked again through verifyPackageName.
        if (isLocalLoad && (FileDataUtils.updateTimeLimit > fileData.getUpdateTimeStamp()
                || !FileDataUtils.appId.equals(fileData.getAppId()))) {
            verifyPackageName(callback);
            return;
        }

        // This comparison ignores case, unlike the exact comparison in checkAppId.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        } else if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        FileDataUtils.loadFileData(fileData);

        // The network refresh runs only for serverType 0 on a non-local load. verifyPackageName
        // reports to the callback before the refresh, so the caller gets the result of this file.
        // A later reload through decodeFileDataNet updates the status without calling back.
        boolean checkNet = fileData.getServerType() == 0 && !isLocalLoad;
        // The list is rebuilt from each accepted file. An empty list makes checkAppId accept any
        // package name.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // Entries are kept as split, without trimming, so each one must equal getPackageName()
            // exactly.
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }

        if (checkNet) {
            AppLog.info("decodeFileData--联网检查配置文件合法性");
            verifyPackageName(callback);
            refreshDataFromNet(appId);
        } else {
            verifyPackageName(callback);
            AppLog.info("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Runs the same appId and package checks as decodeFileData but returns silently on failure. On
     * success it re-verifies with a null callback, so only the static state changes.
     */
    private void decodeFileDataNet(String fileContent) {
        AppLog.debug("QNBleApi-qnsdkX-2.21.2", "decodeFileDataNet");
        String data = YLPacker.unpack(fileContent);
        FileData fileData = FileDataParser.parse(data);

        if (null == fileData) {
            AppLog.error("QNBleApi-qnsdkX-2.21.2", "decodeFileData--解析出来的数据异常：" + data);
            return;
        }

        AppLog.debug("QNBleApi-qnsdkX-2.21.2", "decodeFileData--fileData：" + fileData);

        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            return;
        } else if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            return;
        }

        FileDataUtils.loadFileData(fileData);

        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }

        verifyPackageName((QNResultCallback) null);
    }

    /**
     * The callback, when given, is called on both success and failure. Only the OK path installs a
     * default ScanConfig and marks the SDK initialized.
     */
    private void verifyPackageName(QNResultCallback callback) {
        checkAppId(appId);
        if (currentStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (null != callback) {
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
            AppLog.info("QNBleApi-qnsdkX-2.21.2", "包名校验成功");
        } else {
            sdkInitialized = false;
            if (null != callback) {
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
            AppLog.error("QNBleApi-qnsdkX-2.21.2", "包名校验失败：" + currentStatus.getMsg());
        }
    }

    private void refreshDataFromNet(final String appId) {
        // 30 minutes in ms (60000 * 30 = 1,800,000). The last-check time is stored per appId, so
        // each appId has its own cooldown.
        final long updateInterval = 60000 * 30;
        long lastCheckTime = preferences.getLong(appId, 0);
        long timeSinceLastCheck = System.currentTimeMillis() - lastCheckTime;

        if (timeSinceLastCheck < updateInterval) {
            AppLog.error("QNBleApi-qnsdkX-2.21.2", "距离上次更新不足 30min");
            loadLocalData(FileStorage.defaultFilePath(context));
            return;
        }

        try {
            String responseData = RemoteFileLoader.download(appId);
            String jsonStr = YLPacker.unpack(responseData);
            AppLog.debug("QNBleApi-qnsdkX-2.21.2", "请求结果:", jsonStr);
            JSONObject jsonObject = new JSONObject(jsonStr);
            String code = jsonObject.getString("code");
            // Code 50000 changes only currentStatus. No callback runs and sdkInitialized keeps the
            // value set by the earlier verifyPackageName call.
            if (code.equalsIgnoreCase("50000")) {
                currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                return;
            }
            if (code.equalsIgnoreCase("20001")) {
                AppLog.error("QNBleApi-qnsdkX-2.21.2", "请求服务器数据时，服务器提示频繁");
                return;
            }
            // The timestamp is written only after the server code is neither 50000 nor 20001, so
            // those replies do not start the 30-minute cooldown and the next call asks the server
            // again.
            preferences.putLong(appId, System.currentTimeMillis());
            boolean writeSuccess = FileStorage.writeFile(context, responseData);
            if (writeSuccess) {
                loadLocalData(FileStorage.defaultFilePath(context));
            } else {
                AppLog.error("QNBleApi-qnsdkX-2.21.2", "写文件到本地时出错");
                // Thrown so the catch below handles a failed write like any other failure.
                throw new Exception("写文件到本地时出错");
            }
        } catch (Exception ex) {
            loadLocalData(FileStorage.defaultFilePath(context));
        }
    }

    /**
     * Clears sdkInitialized first, so the flag stays false unless verifyPackageName sees OK. The
     * appId must equal FileDataUtils.appId exactly and case-sensitively. A null appId gives
     * ERROR_INVALIDATE_APP_ID.
     */
    private void checkAppId(String appId2) {
        sdkInitialized = false;
        String saveAppId = FileDataUtils.appId;
        if ((appId2 != null && appId2.equals(saveAppId))) {
            if (packageNames.isEmpty()) {
                currentStatus = CheckStatus.OK;
            } else {
                String packageName = context.getPackageName();
                boolean hasPackageName = false;
                for (String name : packageNames) {
                    if (name.equals(packageName)) {
                        hasPackageName = true;
                        break;
                    }
                }
                if (hasPackageName) {
                    currentStatus = CheckStatus.OK;
                } else {
                    currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
                }
            }
        } else {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    private void startAdvertise(QNConfig config) {
        // BLE advertising needs API level 21 or higher. On older devices nothing is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppLog.info("QNBleApi-qnsdkX-2.21.2", "发送增强广播");
            // The start results are ignored.
            final AdvertiseStatusCallback advertiseStatusCallback = new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            };
            // The configured unit is converted to its broadcast form before advertising.
            QNAdvertiseManager.getInstance(advertiseStatusCallback).advertise(
                    context,
                    "00:00:00:00:00:00",
                    "0000",
                    UnitTransform.bleToBroadcast(config.getUnit())
            );
        }
    }

}
