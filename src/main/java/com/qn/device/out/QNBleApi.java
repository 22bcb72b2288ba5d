/*
 * Singleton entry point that an app uses to check an authorization file and then scan for, connect
 * to and exchange data with Bluetooth scales and a tape ruler. initSdk unpacks and parses the
 * file, checks appId and package name, and sets the static sdkInitialized flag that many public
 * methods test before doing anything. Listener setters create and register the broadcast
 * receivers. The connect methods require those receivers, store the chosen device and user in
 * fields the receivers and OTA callbacks read, choose an algorithm, build BleScale and BleUser,
 * and start the matching service. Results go to a QNResultCallback and, in most paths, into the
 * static currentStatus. Several hmac helpers rebuild measurements offline without any connection.
 */
package com.qn.device.out;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.ScaleUnitConverter;
import app.config.SdkConfigHolder;
import app.device.DeviceEventListener;
import app.discovery.BleDiscoveryReceiver;
import app.filedata.AlgorithmSelector;
import app.filedata.FileDataParser;
import app.filedata.FileDataUtils;
import app.filedata.QNLogger;
import app.filedata.ReferenceAsyncTask;
import app.filedata.ScanValidator;
import app.ruler.RulerReceiver;
import qnsdk.core.impl.util.CoordinateUtils;
import sdk.core.base.receiver.BluetoothStateReceiver;
import sdk.core.base.util.FileStorage;
import sdk.core.base.util.RemoteFileLoader;
import sdk.core.base.util.TimeStore;
import sdk.internal.core.util.DateHelper;
import sdk.internal.core.util.WeightConverter;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ConnectionNotification;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspCustomConfig;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import com.dravanex.scale.ota.jieli.JieLiOtaStep;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.model.TapeUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.yl.pack.YLPacker;
import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * SDK 的全局方法操作类
 * <p>
 * <b>使用流程</b>
 * <br>
 * 1--初始化SDK<br>
 * 2--监听能扫描到的设备<br>
 * 3--连接设备<br>
 * 4--结束或者释放连接<br>
 * <p>
 * 所有的蓝牙相关的处理逻辑api
 * <p>
 * Entry point for building device objects and protocol handlers. Most methods report their outcome
 * through the callback and also store it in the static currentStatus, so the last call's result is
 * visible to every instance.
 */
@SuppressWarnings({"unused"})
public class QNBleApi implements QNUnit {

    // ==================== 单例 ====================

    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        /**
         * The single instance. It keeps the application context, which is why the StaticFieldLeak
         * lint warning is suppressed on the holder.
         */
        private static QNBleApi instance;

        /**
         * Builds the instance only on the first call. Later calls ignore their context, so the
         * first caller decides both the application context and the thread whose Looper the
         * handler uses.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    // Handler that receives the delayed disconnect results and that BleDiscoveryReceiver is given.
    // Its Context is held only through a weak reference.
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

    private static final String TAG = "QNBleApi-qnsdkX-2.21.2";

    /**
     * Sdk是否初始化成功
     * Shared by all callers. The status starts as ERROR_NOT_INIT_SDK until a verification runs.
     */
    static boolean sdkInitialized = false;
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    // ==================== 成员变量 ====================

    private final Context context;
    // CallbackHandler calls the Handler constructor that takes no Looper, so it binds to the
    // Looper of the thread that first calls getInstance. The postDelayed runnables in
    // disconnectDeviceByMac run on that thread, and that thread must have a Looper.
    private final CallbackHandler handler;
    // Per-appId store of the millisecond time of the last accepted server response.
    // refreshDataFromNet reads it to keep server requests at least 30 minutes apart.
    private final TimeStore preferences;

    // 包名列表（内部缓存）
    private final List<String> packageNames = new ArrayList<>();

    // 当前状态
    private String appId;
    // Callback of the pending initSdk file task. InitTask reads it on the worker thread, and
    // onPostExecute sets it back to null once the work ends.
    private QNResultCallback resultCallback;
    // The BleUser last handed to a VA scale connection. getOtaBackUpUser returns it, and it is
    // null until such a connection has been started.
    private BleUser bleUser;
    /**
     * 当前测量的user
     */
    private QNUser qnUser;
    // Scale descriptor of the last VA connection. getOtaBackUpBleScale returns it, and onOtaFail
    // uses its MAC when the failing scale arrives as null.
    private BleScale bleScale;

    // 秤设备相关
    /**
     * 当前选择的设备
     */
    private QNBleDevice device;
    // Kitchen scale set by connectBleKitchenDevice. disconnectDeviceByMac compares against its MAC
    // before the ruler and the main device, and clears it after the delay.
    private QNBleKitchenDevice kitchenDevice;
    // Ruler set by connectRulerDevice. disconnectDeviceByMac matches against it second, stops the
    // tape service and clears the field 200 ms later.
    private QNBleRulerDevice rulerDevice;

    // WSP 相关
    private WSPWiFIInfo wifiInfo;

    // 待处理数据
    private String pendingFilePath = "";
    // Title passed to setNotificationInfo. It is stored here and also handed to
    // ConnectionNotification.setInfo.
    private String notificationTitle = "";
    // Second argument of setNotificationInfo, stored together with the title.
    private String lastAppId = "";
    // MACs that registerWiFiBleDevice treats as already registered. The same list object is passed
    // to each DeviceRegisterTask.
    private final List<String> pendingNames = new ArrayList<>();

    // ==================== 回调实例 ====================

    /** 设备发现监听器 */
    private QNBleDeviceDiscoveryListener discoveryListener;

    // ==================== 广播接收器 ====================

    private BleDiscoveryReceiver deviceReceiver;

    // Exists only while a ruler listener is set. connectRulerDevice fails with
    // ERROR_MISS_DATA_LISTENER when this field is null.
    private RulerReceiver rulerReceiver;

    /** 设备事件监听 */
    private DeviceEventListener deviceEventListener;

    /** 适配器状态监听 */
    private BluetoothStateReceiver adapterStateReceiver;

    /** 数据事件收集 */
    private DataEventReceiver dataEventReceiver;

    /** OTA 接收器 */
    private OtaEventReceiver otaEventReceiver;

    /** 用户相关接收器 */
    private ScaleEventReceiver scaleEventReceiver;

    // Created by setKitchenDataListener. connectBleKitchenDevice requires it and gives it the
    // kitchen device it connects.
    private KitchenEventReceiver kitchenEventReceiver;

    // ==================== OTA 监听 ====================

    private final OtaListener otaListener = new OtaListener() {
        @Override
        public void onOtaStart(BleScale scale) {
            // OTA events are forwarded only when the scale's MAC matches device, so events
            // from other scales are dropped.
            if (device != null && scale != null && device.getMac().equals(scale.getMac())
                    && otaEventReceiver != null && otaEventReceiver.getOtaListener() != null) {
                otaEventReceiver.getOtaListener().onOTAStart(device);
            }
        }

        @Override
        public void onOtaUpgrading(BleScale scale) {
            // Unlike the other OTA callbacks, this one forwards without a MAC check, so
            // device may be null here.
            if (otaEventReceiver != null && otaEventReceiver.getOtaListener() != null) {
                otaEventReceiver.getOtaListener().onOTAUpgrading(device);
            }
        }

        // Progress is forwarded only when the reporting scale's MAC equals the current device's
        // MAC. Updates from any other scale are dropped.
        @Override
        public void onOtaProgress(BleScale scale, int progress, JieLiOtaStep step) {
            if (device != null && scale != null && device.getMac().equals(scale.getMac())
                    && otaEventReceiver != null && otaEventReceiver.getOtaListener() != null) {
                QNBleOTAListener listener = otaEventReceiver.getOtaListener();
                // The step is folded into two stages: FIRST becomes 1 and any other step becomes
                // 2. Progress passes through unchanged. Example: progress 40 in a later step
                // reaches the listener as (device, 40, 2).
                int stage;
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
            // scale may be null on failure, so the MAC of bleScale is used instead. With neither
            // present the MAC stays empty.
            String mac = "";
            if (scale != null) {
                mac = scale.getMac();
            } else if (bleScale != null) {
                mac = bleScale.getMac();
            }
            if (device != null && device.getMac().equals(mac) && otaEventReceiver != null
                    && otaEventReceiver.getOtaListener() != null) {
                otaEventReceiver.getOtaListener().onOTAFailed(device, errorCode);
            }
        }

        // Completion reaches the app only when both MACs are present and equal. A null scale is
        // dropped here, unlike the failure path above, which falls back to the MAC of bleScale.
        @Override
        public void onOtaEnd(BleScale scale) {
            if (device != null && scale != null && device.getMac().equals(scale.getMac())
                    && otaEventReceiver != null && otaEventReceiver.getOtaListener() != null) {
                otaEventReceiver.getOtaListener().onOTACompleted(device);
            }
        }
    };

    // ==================== 构造函数 ====================

    private QNBleApi(Context context) {
        // Only the application context is stored, so the long-lived singleton does not hold on to
        // an Activity that a caller passed in.
        this.context = context.getApplicationContext();
        this.handler = new CallbackHandler(context.getApplicationContext());
        // The preferences store is also built from the application context. It keeps the refresh
        // timestamps across app restarts.
        this.preferences = TimeStore.getInstance(context.getApplicationContext());
        // Each new instance installs a default QNConfig, so SdkConfigHolder holds a config before
        // the app sets its own. Callers still null-check the config because it can be replaced
        // later.
        SdkConfigHolder.getInstance().setConfig(new QNConfig());
    }

    // Every call returns the same instance. The context matters only on the very first call.
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }


    // ==================== Register 系列 ====================

    private void registerBleReceivers() {
        // Called by each initSdk form once its early checks pass. Each call creates and registers
        // a fresh DeviceEventListener and BluetoothStateReceiver and overwrites the field
        // references.
        deviceEventListener = new DeviceEventListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        filter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        filter.addAction("com.dravanex.ble.DEVICE_READY");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        // Connection, error, discovery, ready and timeout events come from the SDK's own services
        // as in-process broadcasts, so LocalBroadcastManager carries them.
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceEventListener, filter);

        adapterStateReceiver = new BluetoothStateReceiver();
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // Adapter STATE_CHANGED is a system broadcast, which LocalBroadcastManager never delivers.
        // This receiver is therefore registered on the Context, and setBleStateListener
        // unregisters it the same way.
        context.registerReceiver(adapterStateReceiver, stateFilter);
    }

    // Subscribes dataEventReceiver to connection state, real-time weight and data, stored data,
    // battery and height-failure actions. setDataListener assigns dataEventReceiver just before
    // calling this, so this method must not run before that assignment.
    private void registerScaleReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        filter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataEventReceiver, filter);
    }

    // Subscribes scaleEventReceiver to the user-management actions: SN, register, delete, visit,
    // sync complete, location, reset, identify weight, config and fat-measure results, supported
    // functions, VA info, OTA state and battery.
    private void registerUserReceivers() {
        IntentFilter filter = new IntentFilter();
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
        // Same requirement as above: scaleEventReceiver must be assigned before this runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleEventReceiver, filter);
    }

    // ==================== 内部辅助方法 ====================

    private void initSdkFromFile(@NonNull String firstDataFilePath, boolean isLocalLoad, QNResultCallback callback) {
        // Runs on the InitTask worker thread, so every callback from here on is delivered off the
        // main thread. A path that FileStorage cannot find ends with ERROR_FIRST_DATA_FILE_URI.
        if (!FileStorage.fileExists(context, firstDataFilePath)) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--初始化文件地址错误," +
                    "firstDataFilePath:" + firstDataFilePath);
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // Line breaks are removed before unpacking, so content split over several lines is
        // unpacked as one string. A file that holds only whitespace becomes empty and is rejected
        // below.
        String fileContent = FileStorage.readFile(context, firstDataFilePath).replaceAll("\\n", "").trim();
        QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--初始化文件读取数据:" + fileContent
                + "；isLocal：" + isLocalLoad);
        if (null == fileContent) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--初始化文件地址错误");
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        } else if (fileContent.isEmpty()) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--初始化文件读取数据异常,数据为空");
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // InitTask passes isLocalLoad false, so on that path decodeFileData never takes its
        // shortcut of keeping already loaded data.
        decodeFileData(fileContent, isLocalLoad, callback);
    }

    // Quiet counterpart of initSdkFromFile, used after a server refresh or in place of one. Every
    // failure just returns and leaves the loaded data, sdkInitialized and currentStatus as they
    // were.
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

    // Unpacks and parses the file, checks it against appId and this app's package, hands it to
    // FileDataUtils, fills packageNames and runs verifyPackageName. For a file with server type 0
    // that was not a local load, it then also tries a server refresh.
    private void decodeFileData(String fileContent, boolean isLocalLoad, QNResultCallback callback) {
        String data = YLPacker.unpack(fileContent);
        FileData fileData = FileDataParser.parse(data);
        if (null == fileData) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "decodeFileData--解析出来的数据异常：" + data);
            currentStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "decodeFileData--fileData：" + fileData);

        // On a local load, data already in FileDataUtils wins when its timestamp is newer or its
        // appId differs. The file is then ignored and only verification runs. Example: loaded
        // stamp 200 and file stamp 150 lead straight to verifyPackageName.
        if (isLocalLoad && (FileDataUtils.updateTimeStamp > fileData.getUpdateTimeStamp()
                || !FileDataUtils.appId.equals(fileData.getAppId()))) {
            verifyPackageName(callback);
            return;
        }

        // The appId test ignores case. The package test looks for the package name as a substring
        // of the comma-separated text, while checkAppId later compares whole entries of
        // packageNames.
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

        // Only server type 0 combined with a non-local load contacts the server. Every other
        // combination verifies offline only.
        boolean checkNet = fileData.getServerType() == 0 && !isLocalLoad;
        // packageNames is rebuilt from the file on every decode. Example: "a.b,c.d" gives two
        // entries. An empty or missing list leaves it empty, and checkAppId then accepts any
        // package.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }

        if (checkNet) {
            QNLogger.info("decodeFileData--联网检查配置文件合法性");
            // The callback gets the offline verification result first. refreshDataFromNet then
            // runs on the same worker thread and may reload the data and re-verify through
            // decodeFileDataNet without calling the callback again.
            verifyPackageName(callback);
            refreshDataFromNet(appId);
        } else {
            verifyPackageName(callback);
            QNLogger.info("decodeFileData--离线检查配置文件合法性");
        }
    }

    // Same checks as decodeFileData, but a failure sets no status and calls no callback.
    // Verification passes a null callback, so the app is not notified again, although
    // sdkInitialized and currentStatus can still change.
    private void decodeFileDataNet(String fileContent) {
        QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "decodeFileDataNet");
        String data = YLPacker.unpack(fileContent);
        FileData fileData = FileDataParser.parse(data);

        if (null == fileData) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "decodeFileData--解析出来的数据异常：" + data);
            return;
        }

        QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "decodeFileData--fileData：" + fileData);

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

    // Turns the outcome of checkAppId into sdkInitialized and reports it when a callback is given.
    // On success it also installs a scan configuration built with default builder values.
    private void verifyPackageName(QNResultCallback callback) {
        checkAppId(appId);
        if (currentStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (null != callback) {
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
            QNLogger.info("QNBleApi-qnsdkX-2.21.2", "包名校验成功");
        } else {
            sdkInitialized = false;
            if (null != callback) {
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "包名校验失败：" + currentStatus.getMsg());
        }
    }

    // Downloads fresh authorization data at most once per 30 minutes per appId: 60000 × 30 =
    // 1,800,000 ms. It runs on the InitTask worker thread, so the blocking download stays off the
    // main thread.
    private void refreshDataFromNet(final String appId) {
        final long updateInterval = 60000 * 30;
        long lastCheckTime = preferences.getLong(appId, 0);
        long timeSinceLastCheck = System.currentTimeMillis() - lastCheckTime;

        // Example: a check 10 minutes ago gives 600,000 ms, which is less than 1,800,000 ms, so
        // only the stored copy is applied again. A first run reads the default 0 and therefore
        // always downloads.
        if (timeSinceLastCheck < updateInterval) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "距离上次更新不足 30min");
            loadLocalData(FileStorage.defaultFilePath(context));
            return;
        }

        try {
            String responseData = RemoteFileLoader.download(appId);
            String jsonStr = YLPacker.unpack(responseData);
            QNLogger.debug("QNBleApi-qnsdkX-2.21.2", "请求结果:" + jsonStr);
            JSONObject jsonObject = new JSONObject(jsonStr);
            String code = jsonObject.getString("code");
            // Code 50000 marks the appId invalid in currentStatus without changing sdkInitialized.
            // Neither 50000 nor 20001 records the check time, so the next init asks the server
            // again.
            if (code.equalsIgnoreCase("50000")) {
                currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                return;
            }
            if (code.equalsIgnoreCase("20001")) {
                QNLogger.error("QNBleApi-qnsdkX-2.21.2", "请求服务器数据时，服务器提示频繁");
                return;
            }
            // The time is recorded before the write. A write that fails therefore still counts as
            // a check for the next 30 minutes.
            preferences.putLong(appId, System.currentTimeMillis());
            boolean writeSuccess = FileStorage.writeFile(context, responseData);
            if (writeSuccess) {
                loadLocalData(FileStorage.defaultFilePath(context));
            } else {
                QNLogger.error("QNBleApi-qnsdkX-2.21.2", "写文件到本地时出错");
                // Thrown only to reach the catch below. That catch, like any download or JSON
                // failure, falls back to the copy already stored on disk.
                throw new Exception("写文件到本地时出错");
            }
        } catch (Exception ex) {
            loadLocalData(FileStorage.defaultFilePath(context));
        }
    }

    // Leaves currentStatus at OK, ERROR_PACKAGE_NAME or ERROR_INVALIDATE_APP_ID. sdkInitialized is
    // cleared first, and only verifyPackageName sets it again. A null appId gives
    // ERROR_INVALIDATE_APP_ID.
    private void checkAppId(String appId2) {
        sdkInitialized = false;
        String saveAppId = FileDataUtils.appId;
        if ((appId2 != null && appId2.equals(saveAppId))) {
            if (packageNames.isEmpty()) {
                currentStatus = CheckStatus.OK;
            } else {
                String packageName = context.getPackageName();
                boolean hasPackageName = false;
                // Whole-entry match. Example: the list [com.a, com.b] accepts package com.b but
                // rejects com.b.debug.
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

    // Starts the enhanced advertisement only on API 21 or later, with the configured unit
    // converted by UnitTransform.bleToBroadcast. Both status callbacks are empty, so a failed
    // start is never passed on to the app.
    private void startAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogger.info(TAG, "发送增强广播");
            final AdvertiseStatusCallback advertiseStatusCallback = new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            };
            QNAdvertiseManager.getInstance(advertiseStatusCallback).advertise(
                    context,
                    "00:00:00:00:00:00",
                    "0000",
                    UnitTransform.bleToBroadcast(config.getUnit())
            );
        }
    }


    // Stops that advertisement, again only on API 21 or later. The status callback given to
    // getInstance here is empty.
    private void stopAdvertising() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).stop(context);
        }
    }

    // Keeps QNBleApi through ReferenceAsyncTask and runs initSdkFromFile on the worker thread for
    // the single path passed to execute.
    private static class InitTask extends ReferenceAsyncTask<QNBleApi, String, Void> {
        public InitTask(QNBleApi reference) {
            super(reference);
        }

        @Override
        protected void onPreExecute(QNBleApi reference) {

        }

        @Override
        protected Void doInBackground(QNBleApi reference, String... strings) {
            // An empty path, or a resultCallback that is already null, only logs. In that case the
            // app's callback never fires for this init.
            if(!TextUtils.isEmpty(strings[0]) && reference.resultCallback!=null){
                reference.initSdkFromFile(strings[0],false, reference.resultCallback);
            }else{
                QNLogger.error("QNAsyncTask", "doInBackground中数据异常:" + strings[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi reference, Void aVoid) {
            // Runs on the main thread after the background work and drops the callback reference,
            // so each initSdk call needs its own callback.
            reference.resultCallback = null;
        }

    }

    /**
     * 检查蓝牙及定位条件是否满足扫描
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        // On failure it sets currentStatus, calls the callback and returns false. On success it
        // calls nothing, and the caller reports the result.
        if (!BleUtils.isSupportBLE(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        //判断是否打开蓝牙
        if (!BleUtils.isEnable(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "checkBle--没有开启蓝牙");
            return false;
        }
        //判断GPS模块是否打开,GPS打开了才能扫描到周边设备
        QNConfig config = SdkConfigHolder.getInstance().getConfig();
        boolean notCheckGPS;
        if (config != null) {
            notCheckGPS = config.isNotCheckGPS();
        } else {
            notCheckGPS = false;
        }
        // In Android 12 mode location is never checked, whatever the config's notCheckGPS flag
        // says.
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            notCheckGPS = true;
        }
        if (!notCheckGPS) {
            if (!BleUtils.hasLocationPermission(context)) {
                currentStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                QNLogger.error(TAG, "checkBle--没有定位权限");
                return false;
            }
            // Location switched off only logs a warning. The check still passes and scanning or
            // connecting goes ahead.
            if (!BleUtils.isLocationOpen(context)) {
                QNLogger.info(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    // Chooses what to stop by comparing mac with the kitchen scale, then the ruler, then the main
    // device. Each path clears its field and reports OK 200 ms later on handler, so until then the
    // field still holds the old device.
    private void disconnectDeviceByMac(final String mac, final QNResultCallback callback) {

        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            //断开蓝牙连接
            QNLogger.info(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    kitchenDevice = null;
                    currentStatus = CheckStatus.OK;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                }
            }, 200);
        } else if (rulerDevice != null && mac.equals(rulerDevice.getMac())) {
            //断开蓝牙连接
            QNLogger.info(TAG, "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(context);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    rulerDevice = null;
                    currentStatus = CheckStatus.OK;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                }
            }, 200);

        } else {
            // Having no main device is still reported as OK, so calling disconnect twice does not
            // fail.
            if (device == null) {
                QNLogger.error(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
                currentStatus = CheckStatus.OK;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
            // A mac that matches neither the kitchen scale, the ruler nor the main device gives
            // ERROR_ILLEGAL_ARGUMENT.
            if (!mac.equals(device.getMac())) {
                currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                QNLogger.error(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            // Type 120 without one-to-one stops only the broadcast service. Type 140 stops the VA,
            // old WSP or new WSP service, and 160 stops the height service. Every other type stops
            // the normal, broadcast and kitchen services together.
            if (device.getDeviceType() == 120 && !device.getOneToOne()) {
                ScaleBroadcastService.stop(context);
            } else if (device.getDeviceType() == 140) {
                if (device.isVaScale()) {
                    // An OTA still flagged as running is marked failed before the VA connection is
                    // stopped.
                    if (OtaEventUtil.isInOta) {
                        OtaEventUtil.onOtaFail(null);
                    }
                    ScaleVAManagerService.getInstance(context).stopConnect();
                } else if (device.isOldWspScale()) {
                    //旧的调用停止连接的方法
                    ScaleWspBleService.stop(context);
                } else if (device.isNewWspScale()) {
                    //新的wsp秤调用停止连接的方法
                    ScaleNewWspService.stop(context);
                }

            } else if (device.getDeviceType() == 160) {
                //身高尺的连接关闭
                HeightScaleBleService.stop(context);
            } else {
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
            QNLogger.info(TAG, "disconnectDevice方法调用");
            // The field and the status change only when the runnable runs, so a new connect call
            // within those 200 ms can be overwritten by this clear.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    device = null;
                    currentStatus = CheckStatus.OK;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                }
            }, 200);
        }
    }

    // Returns bleScale, which only the VA branches of connectDevice and connectUserScaleDevice
    // set. It is null before any such connection.
    public BleScale getOtaBackUpBleScale() {
        return bleScale;
    }

    // Returns bleUser, which is filled together with bleScale by the VA connection branches.
    public BleUser getOtaBackUpUser() {
        return bleUser;
    }

    /**
     * <p>
     * 初始化SDK,如果没有初始化SDK是无法进行后期所有操作
     *
     * @param appId         申请的APPID
     * @param firstDataFile 授权文件的路径
     * @param callback      实时返回数据
     *                      <p>
     *                      <br>实时返回状态
     *                      <br>{@link CheckStatus#ERROR_INVALIDATE_APP_ID}: appId为null
     *                      <br>{@link CheckStatus#ERROR_BLUETOOTH_UNSUPPORTED}: 蓝牙不支持
     *                      <br>{@link CheckStatus#ERROR_ILLEGAL_ARGUMENT}: 传参错误,null
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull final QNResultCallback callback) {

        // Fails at once without a callback, with a null appId or path, or without BLE. The file
        // itself is checked later by InitTask, so returning here only means the check was queued.
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--firstDataFile为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //判断是否支持蓝牙
        if (!BleUtils.isSupportBLE(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        // The appId is also published statically on BleScaleData for code outside this class.
        BleScaleData.NOW_APP_ID = appId;
        try {
            this.resultCallback = callback;
            // Any exception while the task is being queued is reported as ERROR_ILLEGAL_ARGUMENT.
            new InitTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "读取文件数据异常：" + e);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());

        }
        // Reached even when queuing failed, so the device and adapter receivers exist whenever the
        // early checks passed.
        registerBleReceivers();
    }

    /**
     * <p>
     * 初始化SDK,如果没有初始化SDK是无法进行后期所有操作
     *
     * @param appId    申请的APPID
     * @param uri      授权文件的存放路径
     * @param callback 实时返回数据
     *                 <p>
     *                 <br>实时返回状态
     *                 <br>{@link CheckStatus#ERROR_INVALIDATE_APP_ID}: appId为null
     *                 <br>{@link CheckStatus#ERROR_BLUETOOTH_UNSUPPORTED}: 蓝牙不支持
     *                 <br>{@link CheckStatus#ERROR_ILLEGAL_ARGUMENT}: 传参错误,null
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull final QNResultCallback callback) {

        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (uri == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--uri为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //判断是否支持蓝牙
        if (!BleUtils.isSupportBLE(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // java.io.File(URI) accepts only absolute, hierarchical file: URIs. A content: URI,
            // for example, throws IllegalArgumentException here and ends as
            // ERROR_ILLEGAL_ARGUMENT.
            String filePath = new File(uri).getAbsolutePath();
            this.resultCallback = callback;
            new InitTask(this).execute(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "uri异常：" + e);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        }
        // As in the path variant, the receivers are registered here regardless of the task's later
        // result.
        registerBleReceivers();
    }

    // Synchronous form that takes the packed file text itself. Parsing, both checks and the
    // callback all happen on the caller's thread, and no server refresh is attempted.
    public void initSdk(String appId, String fileContent,boolean b,  QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileContent)) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--fileContent为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //判断是否支持蓝牙
        if (!BleUtils.isSupportBLE(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.resultCallback = callback;
        //去掉换行后解包授权文件内容
        String password = YLPacker.unpack(fileContent.replaceAll("\\n", "").trim());
        QNLogger.error("QNBleApi-qnsdkX-2.21.2", "decodeFileData：");
        FileData fileData = FileDataParser.parse(password);
        if (fileData == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "decodeFileData--解析出来的数据异常：");
            currentStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //验证appid正确性
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogger.error("QNBleApi-qnsdkX-2.21.2", "decodeFileData--APPID异常："+fileData.getAppId());
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //包名列表不为空时才校验
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            //验证包名的正确性
            if (!fileData.getPackageNameArray().contains(context.getPackageName())) {
                currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
                QNLogger.error("QNBleApi-qnsdkX-2.21.2", "decodeFileData--包名异常：");
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }
        // The parsed data is handed to FileDataUtils only after the appId and package checks have
        // passed.
        FileDataUtils.loadFileData(fileData);
        // verifyPackageName sends the final result. Every earlier failure returns before
        // registerBleReceivers, so in this form the receivers are registered only once parsing and
        // both checks pass.
        verifyPackageName(callback);


        registerBleReceivers();
    }

    /**
     * 开启蓝牙设备扫描
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Requires a successful initSdk and a prior setBleDeviceDiscoveryListener. Discovered
        // devices then arrive through the discovery receiver, not through this callback.
        if (callback == null) {
            QNLogger.error(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.error(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // Both the listener and its receiver must exist. setBleDeviceDiscoveryListener(null)
        // removes both, after which this method reports ERROR_MISS_DATA_LISTENER's discovery
        // counterpart, ERROR_MISS_DISCOVERY_LISTENER.
        if (discoveryListener != null && deviceReceiver != null) {
            boolean bleState = checkBle(callback);
            if (!bleState) {
                QNLogger.error(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
                return;
            }
            boolean notCheckGPS;
            QNConfig config = SdkConfigHolder.getInstance().getConfig();
            if (config != null) {
                notCheckGPS = config.isNotCheckGPS();
                // The enhanced advertisement starts together with the scan when the config asks
                // for it. stopBleDeviceDiscovery stops it again under the same flag.
                if (config.isEnhanceBleBroadcast()) {
                    startAdvertise(config);
                }
            } else {
                notCheckGPS = false;
            }
            if (BleUtils.isRunOnAndroid12Mode(context)) {
                notCheckGPS = true;
            }
            // The scan is tagged with SCAN_ID. OK is reported as soon as the scan is requested,
            // before any device is seen.
            BleScanService.startScan(context, SCAN_ID, notCheckGPS);
            QNLogger.info(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        } else {
            currentStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
        }

    }
	
    // A null listener stops and unregisters the current receiver and clears both fields. A
    // non-null listener unregisters any earlier receiver and registers a new BleDiscoveryReceiver
    // for the device-appear, scan-start, scan-stop and scan-failure actions.
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
		if (listener == null) {
			if (deviceReceiver != null) {
				deviceReceiver.stop();
				try {
					// A failure to unregister is printed and ignored, so clearing the listener
					// always finishes.
					LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				deviceReceiver = null;
			}
			discoveryListener = null;
            QNLogger.debug(TAG,"setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
			return;
		}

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

        QNLogger.debug(TAG,"setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
	}

	// A null listener unregisters and drops the receiver. The first non-null listener creates and
	// registers one, and later listeners are only swapped in on the existing receiver.
	public void setBleRulerListener(QNBleRulerListener listener) {
		if (listener == null) {
			if (rulerReceiver != null) {
				rulerReceiver.setListener(null);
				rulerReceiver.unregister(context);
				rulerReceiver = null;
			}
		} else if (rulerReceiver == null) {
			rulerReceiver = new RulerReceiver();
			rulerReceiver.setListener(listener);
			rulerReceiver.register(context);
		} else {
			rulerReceiver.setListener(listener);
		}
	}
	
	/**
	 * 停止扫描
	 * @param callback 回复停止结果
	 */
	public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Needs neither initSdk nor a callback. A null callback only skips the report.
        QNLogger.debug(TAG,"进入stopBleDeviceDiscovery");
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
            // For device types 124, 121, 120 and 123 only onStopScan is raised. The receiver is
            // not stopped, and the callback gets whatever currentStatus an earlier call left.
            discoveryListener.onStopScan();
            if (callback != null) {
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }

            QNLogger.debug(TAG, "是广播秤 return");
            return;
        }

        // Stopping goes through the discovery receiver. Without one, nothing is stopped but the
        // callback is still answered.
        if (deviceReceiver != null) {
			deviceReceiver.stop();
            QNLogger.debug(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
		}
		if (callback == null) {
            QNLogger.debug(TAG, "stopBleDeviceDiscovery--callback==null");
			return;
		}
		// Reports currentStatus as it stands, not a fresh OK. Example: after a failed connect the
		// stop reply carries that failure code.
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
        // Checks run in this order: callback, init, device MAC, user (a default is built if
        // missing), data and scale receivers, Bluetooth, then gender. Device and user are stored
        // only after all of these pass.
        if (null == callback){
            QNLogger.debug(TAG,"connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized){
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.warn(TAG,"connectDevice还未初始化就调用了此方法");
            callback.onResult(currentStatus.getCode(),currentStatus.getMsg());
            QNLogger.warn(TAG,"connectDevice--"+currentStatus.getMsg() );
            return;
        }

        if (null == device || TextUtils.isEmpty(device.getMac())){
            QNLogger.warn(TAG,"connectDevice--device==null" );
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(),currentStatus.getMsg());
            return;
        }

        if (null == qnUser){
            QNLogger.warn(TAG,"connectDevice--qnUser==null,构建默认user");
            QNUser user = new QNUser();
            //默认user: 身高170 年龄30岁 男 用户形态为无 健身目标为无
            Calendar calendar = Calendar.getInstance();
            // The default birthday is the current moment moved back 30 years, so the age stays at
            // 30 whenever this runs.
            calendar.add(Calendar.YEAR, -30);
            qnUser = user.init("123456789", 170, "male",
                    calendar.getTime(), 0,UserShape.SHAPE_NONE,UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogger.warn(TAG,"构建用户:"+qnUser);
        }

        // setDataListener must have been called first, since it creates both receivers that are
        // checked here.
        if (null == dataEventReceiver){
            QNLogger.warn(TAG,"connectDevice--mDataEventReceiver==null" );
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(),currentStatus.getMsg());
            return;
        }

        if (null == scaleEventReceiver){
            QNLogger.warn(TAG,"connectDevice--mScaleEventReceiver==null" );
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(),currentStatus.getMsg());
            return;
        }

        if (!checkBle(callback)){
            return;
        }

        // toBleUser returns null when the user's gender cannot be used, and that is reported as
        // ERROR_USER_GENDER.
        BleUser bleUser = qnUser.toBleUser(qnUser,device.isUserScale());
        if (null == bleUser){
            QNLogger.warn("QNUser","connectDevice--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(),currentStatus.getMsg());
            return;
        }

        // From here on the fields and receivers point at the new device and user, even if
        // algorithm selection below fails.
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
        // A null config is treated as unit code 0.
        int unit = ScaleUnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);

        if (null != config) {
            // Config height unit 0 becomes scale value 1, and 1 becomes 2. Any other value keeps
            // the height unit already stored in the shared scale config.
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }

        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        // Order of rules: -1 fails; 0 or 10 fall back to the device default; a valid selfhood
        // replaces that; a device default of 1 wins last. Example: result 10, device default 3 and
        // no selfhood give 3; device default 1 gives 1 even with a valid selfhood.
        int selectedAlgorithm = AlgorithmSelector.selectAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (selectedAlgorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.warn(TAG, "connectDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        }
        if (selectedAlgorithm == 0 || selectedAlgorithm == 10) {
            //自动识别时使用设备的算法
            selectedAlgorithm = device.getDefaultAlgorithm();
        }
        // 用户的自型配置有效时使用自型算法
        if (qnUser.isSelfhoodValid()) {
            selectedAlgorithm = qnUser.getSelfhood();
        }
        //设备算法为1时固定使用算法1
        if (device.getDefaultAlgorithm() == 1) {
            selectedAlgorithm = 1;
        }
        QNLogger.info(TAG, "传入的用户信息 " + qnUser);
        QNLogger.info(TAG, "fmf: " + FileDataUtils.followMethodFlag);
        QNLogger.info(TAG, "connectDevice--使用算法:" + selectedAlgorithm);
        bleScale.setAlgorithm(selectedAlgorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogger.info(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        QNLogger.info(TAG, "connectDevice--DecoderDeviceType:" + device.getDecoderDeviceType());

        // The category set here stands only on the broadcast path below. Every other branch that
        // continues replaces it with the decoder device type.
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

        // Type 120 and one-to-one devices are handed to ScaleBroadcastService with the
        // advertisement settings from the config.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            //广播操作
            boolean notCheckGPS = false;
            if (null != config) {
                notCheckGPS = config.isNotCheckGPS();
                if (config.isEnhanceBleBroadcast()) {
                    startAdvertise(config);
                }
                //将广播时长恢复为默认
                config.setDuration(0);
            }
            // is run on Android12
            if (BleUtils.isRunOnAndroid12Mode(context)) {
                notCheckGPS = true;
            }
            // notCheckGPS follows the same rule as in checkBle: config value, forced true in
            // Android 12 mode.
            ScaleBroadcastService.start(context, bleScale, bleUser, notCheckGPS);
            QNLogger.debug(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            // For type 140 the Wi-Fi settings saved by connectDeviceSetWiFi are sent too. OTA URL
            // and key come from a freshly built QNUserScaleConfig, so they are that class's
            // default values.
            WSPWiFIInfo wspWiFIInfo = null;
            //wsp设备连接,有wifi配置时一并下发
            if (null != deviceEventListener) {
                QNWiFiConfig wifiConfig = deviceEventListener.getWifiConfig();
                if (null != wifiConfig) {
                    QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                    wspWiFIInfo = new WSPWiFIInfo();
                    wspWiFIInfo.setWifiName(wifiConfig.getSsid());
                    wspWiFIInfo.setWifiPassword(wifiConfig.getPwd());
                    wspWiFIInfo.setServerUrl(wifiConfig.getServeUrl());
                    wspWiFIInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                    wspWiFIInfo.setEncryptionKey(userScaleConfig.getEncryption());
                    bleScale.setWspWiFIInfo(wspWiFIInfo);
                }
            }


            bleScale.setScaleCategory(device.getDecoderDeviceType());
            bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            // The chosen algorithm is first converted for user-management scales using the athlete
            // type. Eight-electrode devices then override it.
            bleUser.setAlgorithm(AlgorithmSelector.toUserScaleAlgorithm(bleUser.getAthleteType(),selectedAlgorithm));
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
                // Only VA connections store bleScale and bleUser, the backup read by the
                // getOtaBackUp methods and by onOtaFail.
                this.bleScale = bleScale;
                this.bleUser = bleUser;
                QNLogger.debug(TAG, "connectDevice--开启va蓝牙体脂秤连接服务");
            } else if (device.isOldWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(context, bleScale, bleUser);
                QNLogger.debug(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(context, bleScale, bleUser);
                QNLogger.debug(TAG, "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                // A type 140 device that is neither VA nor old or new WSP fails here, after the
                // fields and receivers were already updated.
                QNLogger.warn(TAG, "connectDevice--连接不支持的设备!");
                currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        } else if (device.isHappyBle()) {
            try {
                QNLogger.warn(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogger.warn(TAG, "connectDevice--乐福秤连接服务不存在");
            }
            // This branch always ends with ERROR_DEVICE_TYPE; the try only logs.
            currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        } else if (device.getDeviceType() == 160) {
            bleScale.setScaleCategory(device.getDecoderDeviceType());
            // The height device gets its decoder device type as category and otherwise the same
            // scale and user as the other paths.
            HeightScaleBleService.start(context, bleScale, bleUser);
            QNLogger.debug(TAG, "connectDevice--开启身高一体机连接服务");
        } else {
            bleScale.setScaleCategory(device.getDecoderDeviceType());
            bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
            //解码类型127固定使用算法7
            if (device.getDecoderDeviceType() == 127) {
                bleScale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
            }
            // A dual-mode scale gets the Wi-Fi settings of connectDeviceSetWiFi once it is ready.
            QNWiFiConfig wifi = device.isSupportWifi() && deviceEventListener != null
                    ? deviceEventListener.getWifiConfig() : null;
            if (wifi != null) {
                WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                wifiInfo.setWifiName(wifi.getSsid());
                wifiInfo.setWifiPassword(wifi.getPwd());
                wifiInfo.setServerUrl(wifi.getServeUrl());
                bleScale.setWspWiFIInfo(wifiInfo);
            }
            ScaleBleService.start(context, bleScale, bleUser);
            QNLogger.debug(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK means the service was started. Connection progress and data arrive later through the
        // receivers.
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());

        QNLogger.debug(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
	}

    /**
     * 连接WSP双模秤的接口
     *
     * @param device   wsp体脂秤
     * @param config   连接配置
     * @param callback 检查返回
     */
    public void connectWspDevice(final QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        // Connects a type 140 scale using a QNWspConfig. It validates the input, binds device and
        // user to the receivers, chooses the algorithm as connectDevice does, fills BleScale and
        // BleUser with location, OTA, user-slot and Wi-Fi settings, and starts the old or new WSP
        // service.
        if (callback == null) {
            QNLogger.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            String errMsg = "connectWspDevice--\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5";
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, errMsg);
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            String errMsg = "connectWspDevice--device==null";
            QNLogger.error(TAG, errMsg);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (config == null) {
            String errMsg = "QNWspConfig--config==null";
            QNLogger.error(TAG, errMsg);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // This device-type failure and the change/register conflict below report through the
        // callback directly and leave currentStatus unchanged.
        if (device.getDeviceType() != 140) {
            String errMsg = "connectWspDevice--\u8bbe\u5907\u5f02\u5e38\uff0c\u8be5\u65b9\u6cd5\u53ea\u652f\u6301wsp\u53cc\u6a21\u79e4\uff1a" + CheckStatus.ERROR_DEVICE_TYPE.getMsg();
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogger.error(TAG, errMsg);
            return;
        }

        // Outside visitor mode, change and register may not both be true. Example: visitor true
        // with both flags true is still accepted.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            String errMsg = "connectWspDevice-isChange\u5c5e\u6027\u548cisRegist\u5c5e\u6027\uff0c\u53ea\u5141\u8bb8\u5176\u4e2d\u4e00\u4e2a\u4e3atrue";
            QNLogger.error(TAG, errMsg);
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                    CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

        if (dataEventReceiver == null) {
            String errMsg = "connectWspDevice--mDataEventReceiver==null";
            QNLogger.error(TAG, errMsg);
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            String errMsg = "connectWspDevice--mScaleEventReceiver==null";
            QNLogger.error(TAG, errMsg);
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        QNBleOTAConfig qnBleOtaConfig = config.getOtaConfig();
        // An OTA config needs an OTA listener, because otaEventReceiver is given the device
        // further down.
        if (qnBleOtaConfig != null) {
            if (otaEventReceiver == null) {
                String errMsg = "connectWspDevice--mQNBleOTAEventReceiver==null";
                QNLogger.error(TAG, errMsg);
                currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }

        if (!checkBle(callback)) {
            return;
        }

        QNUser user = config.getCurUser();
        BleUser bleUser;
        // Without a current user, a placeholder with index and key -1 is built. Only settings such
        // as Wi-Fi go to the scale, and the user-slot checks below are skipped.
        if (user == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user = new QNUser();
            user.initFromBleUser(bleUser);
            QNLogger.info(TAG, "connectWspDevice--\u672a\u8bbe\u7f6e\u7528\u6237\u4fe1\u606f\u76f4\u63a5\u8fdb\u884c\u914d\u7f51");
        } else {
            bleUser = user.toBleUser(user, device.isUserScale());
            if (null == bleUser) {
                currentStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }
        // These flags are inverted: measureFat false sets closeMeasureBodyFat, and indicateDis
        // false hides the indicator.
        bleUser.setCloseMeasureBodyFat(!user.isMeasureFat());
        bleUser.setHideIndicator(!user.isIndicateDis());
        bleUser.setHideWeight(config.isHideWeight());
        bleUser.setCloseHeartRate(config.isCloseHeartRate());
        bleUser.setBleTransfer(config.isBleTransfer());

        // Bow scales need both coordinates in a valid format, and valid ones are rewritten through
        // CoordinateUtils.formatCoordinate into the config. An invalid value fails. One or both
        // missing only logs and continues.
        if (device.isSupportBow()) {//连接bow秤
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if (CoordinateUtils.isValidCoordinate(longitude) && CoordinateUtils.isValidCoordinate(latitude)) {
                    config.setLongitude(CoordinateUtils.formatCoordinate(longitude));
                    config.setLatitude(CoordinateUtils.formatCoordinate(latitude));
                } else {
                    String errMsg = "connectWspDevice--bow\u79e4QNWspConfig\u8bbe\u7f6e\u7684\u7ecf\u7eac\u5ea6\u683c\u5f0f\u4e0d\u5339\u914d";
                    QNLogger.error(TAG, errMsg);
                    currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                    return;
                }
            } else {
                String errMsg = "connectWspDevice--bow\u79e4QNWspConfig\u6ca1\u6709\u540c\u65f6\u8bbe\u7f6e\u7ecf\u7eac\u5ea6";
                QNLogger.info(TAG, errMsg);
            }
        }

        // Device, user and receivers are updated here, before the algorithm, secret, index and
        // Wi-Fi checks that can still fail below.
        this.device = device;
        qnUser = user;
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
        int unit = qnConfig == null ? 0 : qnConfig.getUnit();
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(ScaleUnitConverter.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmSelector.selectAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            String errMsg = "connectWspDevice--\u5339\u914d\u7b97\u6cd5\u5931\u8d25:" + currentStatus.getMsg();
            QNLogger.error(TAG, errMsg);
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        QNLogger.debug(TAG, "selfhood:" + user.getSelfhood() + " fmf: " + FileDataUtils.followMethodFlag);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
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

        QNLogger.debug(TAG, "connectWspDevice--\u79e4\u7c7b\u578b:" + device.getDeviceType());
        QNLogger.debug(TAG, "connectWspDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleScale.setScaleCategory(device.getDecoderDeviceType());
        //根据原始算法获取wsp对应使用的算法
        bleUser.setAlgorithm(AlgorithmSelector.toUserScaleAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogger.debug(TAG, "connectWspDevice--\u4f7f\u7528\u7b97\u6cd5:" + algorithm + ", \u8f6c\u5316\u540e\u7684wsp\u7b97\u6cd5\uff1a" + bleUser.getAlgorithm());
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

        if (config.getCurUser() != null) {
            // Visitor mode asks for a user-info sync. Register clears the index and needs a secret
            // of 1 to 9999; for example 0 or 10000 gives ERROR_WSP_USER_SECRET. Otherwise the
            // index must be 1 to 8, and change asks for a sync.
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                bleUser.setUserIndex(-1);
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    String errMsg = "connectWspDevice--\u4f20\u5165\u7684\u7528\u6237secret\u9519\u8bef\uff1a" + config.getCurUser().getSecret();
                    QNLogger.error(TAG, errMsg);
                    callback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(),
                            CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    String errMsg = "connectWspDevice--QNWspConfig\u4e2d\u4f20\u5165\u7684\u7528\u6237index\u9519\u8bef\uff1a" + config.
                            getCurUser().getIndex();
                    QNLogger.error(TAG, errMsg);
                    callback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(),
                            CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                    return;
                }
                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // Wi-Fi checks run in order: SSID, a server URL or data URL, OTA URL, encryption key
        // present, then exactly 16 characters. Example: a 15-character key fails with
        // ERROR_ILLEGAL_ARGUMENT.
        QNWiFiConfig qnWiFiConfig = config.getWifiConfig();
        if (qnWiFiConfig != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                String errMsg = "connectWspDevice-wifi \u914d\u7f6e\u540d\u79f0\u4e3anull";
                QNLogger.error(TAG, errMsg);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())) {
                String errMsg = "connectWspDevice-dataUrl\u548cServeUrl \u5747\u4e3a\u7a7a";
                QNLogger.error(TAG, errMsg);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            // The data URL stands in for an empty server URL and is written back into the caller's
            // QNWiFiConfig object.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(config.getDataUrl())) {
                String errMsg = "connectWspDevice-\u5c06dataUrl\u8d4b\u503c\u7ed9ServeUrl";
                QNLogger.info(TAG, errMsg);
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }

            if (TextUtils.isEmpty(config.getOtaUrl())) {
                String errMsg = "connectWspDevice-otaUrl \u4e3a\u7a7a";
                QNLogger.error(TAG, errMsg);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getEncryption())) {
                String errMsg = "connectWspDevice-encryption \u4e3a\u7a7a";
                QNLogger.error(TAG, errMsg);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (config.getEncryption().length() != 16) {
                String errMsg = "connectWspDevice-encryption\u5bc6\u94a5\u957f\u5ea6\u9519\u8bef\uff0c\u957f\u5ea6\u5e94\u8be5\u4e3a16";
                QNLogger.error(TAG, errMsg);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // Also kept in the wifiInfo field, replacing any earlier value.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogger.debug(TAG, "connectWspDevice-\u8bbe\u7f6e\u7684WiFi\u4fe1\u606f\u4e3a\uff1a" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // Without a Wi-Fi config the scale is explicitly told there is none, clearing any
            // earlier value on this new BleScale.
            bleScale.setWspWiFIInfo(null);
            QNLogger.debug(TAG, "connectWspDevice-\u914d\u7f51\u4fe1\u606f\u4e3a\u7a7a");
        }


        if (device.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());//设置是否支持更新识别重：老WSP秤设置属性
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(context, bleScale, bleUser);
            QNLogger.info(TAG, "connectWspDevice--\u5f00\u542fwsp\u84dd\u7259\u4f53\u8102\u79e4\u8fde\u63a5\u670d\u52a1");
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());//设置是否支持更新识别重：新WSP秤设置属性
            //新WSP秤设置访客阻抗调节属性
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(context, bleScale, bleUser);
            QNLogger.info(TAG, "connectWspDevice--\u5f00\u542f\u65b0\u7248wsp\u84dd\u7259\u4f53\u8102\u79e4\u8fde\u63a5\u670d\u52a1");
        } else {
            QNLogger.error(TAG, "connectWspDevice--\u8fde\u63a5\u4e0d\u652f\u6301\u7684\u8bbe\u5907!");
            currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // As in connectDevice, OK only means the WSP service was started.
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogger.info(TAG, "connectWspDevice--\u84dd\u7259\u8fde\u63a5\u670d\u52a1\u5f00\u542f\u6210\u529f,\u5f00\u59cb\u8fde\u63a5");
    }

    /**
     * 连接指定的用户管理秤
     * @param device 蓝牙设备
     * @param config 用户管理秤的连接配置
     * @param callback 回传信息
     */
    public void connectUserScaleDevice(final QNBleDevice device,final QNUserScaleConfig config,final QNResultCallback callback) {
        // Connects a type 140 user-management scale with a QNUserScaleConfig. It follows
        // connectWspDevice's validation and algorithm steps, then adds slot cleanup, buzzer, area
        // and custom settings, and starts the VA service or the old or new WSP service.
        if (callback == null) {
            QNLogger.error(TAG,"connectWspDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG,"connectWspDevice--还未初始化就调用了此方法");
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

        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogger.error(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                    CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

        if (dataEventReceiver == null) {
            QNLogger.error(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            QNLogger.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // An OTA config needs an OTA listener for the same reason as in connectWspDevice.
        final QNBleOTAConfig otaConfig = config.getOtaConfig();

        if (otaConfig != null) {
            if (otaEventReceiver == null) {
                QNLogger.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }

        }

        if (!checkBle(callback)) {
            return;
        }

        // A missing current user gets the same index -1 placeholder, so only device settings are
        // sent.
        QNUser initUser = config.getCurUser();
        BleUser user;
        if (initUser == null) {
            user = new BleUser();
            user.setVisitorMode(false);
            user.setNeedSyncUserInfo(false);
            user.setUserIndex(-1);
            user.setUserKey(-1);
            user.setBirthday(new Date());
            initUser = new QNUser();
            initUser.initFromBleUser(user);
            QNLogger.info(TAG,"connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            user = initUser.toBleUser(initUser,device.isUserScale());
            if (null == user) {
                currentStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }

        // Device, user and receivers are updated before the algorithm, slot and Wi-Fi checks
        // below, which can still fail.
        this.device = device;
        this.qnUser = initUser;

        if (deviceEventListener != null) {
            deviceEventListener.setDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(initUser);
        }

        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(initUser);
        }

        if (otaEventReceiver != null) {
            otaEventReceiver.setDevice(device);
        }

        QNConfig sdkConfig = SdkConfigHolder.getInstance().getConfig();

        int unit = ScaleUnitConverter.toScaleUnit(sdkConfig == null ? 0 : sdkConfig.getUnit());

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();
        int algorithm = AlgorithmSelector.selectAlgorithm(initUser.getUserShape(), initUser.getUserGoal());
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
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }

        QNLogger.debug(TAG, "传入的用户信息 " + initUser);
        QNLogger.debug(TAG, "fmf: " + FileDataUtils.followMethodFlag);
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setSupportBow(device.isSupportBow());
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
        user.setAlgorithm(AlgorithmSelector.toUserScaleAlgorithm(user.getAthleteType(), algorithm));
        QNLogger.debug(TAG, "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + user.getAlgorithm());

        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            user.setAlgorithm(7);
        }

        // With a user list, every slot 1 to 8 that is not in it is queued for deletion. Example:
        // registered indices 2 and 5 give deletions 1, 3, 4, 6, 7 and 8. An empty list queues all
        // eight.
        if (config.getUserlist() != null) {
            List<Integer> indexList = new ArrayList<>();
            for (QNUser u : config.getUserlist()) {
                indexList.add(u.getIndex());
                QNLogger.debug(TAG, "传入当前已注册用户坑位" + u.getIndex());
            }
            //未注册的坑位都需要删除
            List<Integer> unRegistIndexList = new ArrayList<>();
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
        // A non-empty explicit delete list replaces the list computed from the user list.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> visitUserList = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                visitUserList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUserList);
        }

        if(config.getCurUser()!=null) {
            if (config.isVisitor()) {
                user.setVisitorMode(true);
                user.setNeedSyncUserInfo(true);
            } else {
                if (config.isRegist()) {
                    user.setUserIndex(-1);
                    // Register needs a secret of 1 to 9999, and the error code here is
                    // ERROR_USER_SECRET rather than the WSP variant.
                    if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                        QNLogger.error(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                        callback.onResult(CheckStatus.ERROR_USER_SECRET.getCode(), CheckStatus.ERROR_USER_SECRET.getMsg());
                        return;
                    }
                } else {
                    if (!user.isVisitorMode()) {
                        // Non-visitor, non-register users need an index of 1 to 8; for example 0
                        // or 9 gives ERROR_USER_INDEX.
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
        // Unlike connectWspDevice, an empty server URL fails here; there is no data URL fallback.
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

        // Buzzer mode DEFAULT sends nothing. CLOSE maps to DISABLE, OPEN to ENABLE, and any other
        // mode to NO_SET.
        if (device.isSupportBuzzer()) {
            QNLogger.info(TAG,"connectUserScaleDevice-秤端支持蜂鸣器 " + config.getBuzzerMode());
            if (config.getBuzzerMode() != QNBuzzerMode.DEFAULT) {
                VaScaleConfig vaScaleConfig = new VaScaleConfig();
                vaScaleConfig.setBuzzerSetting(config.getBuzzerMode() == QNBuzzerMode.CLOSE ? Buzzer.DISABLE :
                        (config.getBuzzerMode() == QNBuzzerMode.OPEN ? Buzzer.ENABLE : Buzzer.NO_SET));
                user.setVaScaleConfig(vaScaleConfig);
            }
        }

        // VA scales get their custom flags, a fat grade and body-age, baby and buzzer support. The
        // connection goes through ScaleVAManagerService and is stored as the OTA backup.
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
            scale.setSupportVisitorResistanceAdjust(true);
            ScaleVAManagerService.getInstance(context).startConnect(context, scale, user);
            bleScale = scale;
            bleUser = user;
            QNLogger.info(TAG,"connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            // Non-VA scales get only the close-fat and durable flags through WspCustomConfig.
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
                currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }

        // OK is reported only after one of the services has been started.
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogger.info(TAG,"connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    // Needs a completed initSdk. The result arrives through disconnectDeviceByMac, in most cases
    // 200 ms later on handler.
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (null == callback) {
            QNLogger.error(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogger.error(TAG, "disconnectDevice--未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (null == device) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        // Both overloads funnel into disconnectDeviceByMac once their own checks pass.
        disconnectDeviceByMac(device.getMac(), callback);
    }

    // Same checks with a MAC string. An empty string is rejected before any matching happens.
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        if (null == callback) {
            QNLogger.error(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "设置断开的设备mac为Null");
            return;
        }

        disconnectDeviceByMac(mac, callback);
    }

    // Ignored before initSdk and for a null listener, so this method cannot clear a listener. The
    // listener is bound to the current device, which may still be null.
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogger.error(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogger.error(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (null == listener) {
            QNLogger.error(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogger.info(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        // deviceEventListener exists only after an initSdk call has reached registerBleReceivers.
        if (deviceEventListener != null) {
            deviceEventListener.setConnectionChangeListener(listener);
            deviceEventListener.setDevice(device);
        }
    }

    // Without BLE or Bluetooth permission, the listener is told Unsupported or Unauthiorized at
    // once and nothing is registered.
    public void setBleStateListener(QNBleStateListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogger.error(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasBlePermission(context)) {
            QNLogger.error(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        if (null == listener) {
            QNLogger.error(TAG, "setBleStateListener--listener==null");
            if (adapterStateReceiver != null) {
                // A null listener unregisters the adapter receiver from the Context it was
                // registered on and drops it.
                context.unregisterReceiver(adapterStateReceiver);
                adapterStateReceiver = null;
            }
            return;
        }
        // A receiver that a null listener unregistered is made and registered again.
        if (adapterStateReceiver == null) {
            adapterStateReceiver = new BluetoothStateReceiver();
            context.registerReceiver(adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        }
        adapterStateReceiver.setStateListener(listener);
    }

    // Both receivers are unregistered and rebuilt on every call, bound to the current device and
    // user. A null listener leaves neither, after which the connect methods fail with
    // ERROR_MISS_DATA_LISTENER.
    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogger.error(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (null != dataEventReceiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataEventReceiver);
            dataEventReceiver = null;
        }
        if (null != scaleEventReceiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
            scaleEventReceiver = null;
        }
        if (null == listener) {
            QNLogger.info(TAG, "setDataListener--listener==null");
            return;
        }

        QNLogger.info(TAG, "setDataListener--设置蓝牙数据监听");
        // dataEventReceiver must be assigned before registerScaleReceivers runs, and
        // scaleEventReceiver before registerUserReceivers.
        dataEventReceiver = new DataEventReceiver(device, qnUser, listener);
        registerScaleReceivers();


        QNLogger.info(TAG, "setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(device, qnUser, listener);
        registerUserReceivers();
    }

    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogger.error(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // The receiver of an earlier listener is unregistered first, so it hears nothing more. A
        // null listener therefore just clears it.
        if (null != kitchenEventReceiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenEventReceiver);
            kitchenEventReceiver = null;
        }
        if (null == listener) {
            QNLogger.info(TAG, "setKitchenDataListener--listener==null");
            return;
        }

        QNLogger.info(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        // The new receiver takes the connected kitchen scale.
        kitchenEventReceiver = new KitchenEventReceiver(listener);
        kitchenEventReceiver.setKitchenDevice(kitchenDevice);
        // The kitchen receiver also hears connection state and error actions, not only food-scale
        // data.
        IntentFilter kitchenFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        kitchenFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        kitchenFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenEventReceiver, kitchenFilter);
    }

    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogger.error(TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        // The receiver of an earlier listener is unregistered first, so it hears nothing more. A
        // null listener therefore just clears it.
        if (null != otaEventReceiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaEventReceiver);
            otaEventReceiver = null;
        }
        if (null == listener) {
            QNLogger.info(TAG, "setQNBleOTAListener--listener==null");
            return;
        }

        QNLogger.info(TAG, "setQNBleOTAListener--设置蓝牙数据监听");
        // The new receiver takes the connected device.
        otaEventReceiver = new OtaEventReceiver(listener);
        otaEventReceiver.setDevice(device);
        // The OTA receiver hears start, upgrading, completed, failed and progress actions, plus
        // the general error action.
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaEventReceiver, intentFilter);
    }

    // A missing config is replaced by a new QNConfig that is not stored in SdkConfigHolder, so
    // changes made to that returned object are lost.
    public QNConfig getConfig() {
        QNConfig qnConfig =  SdkConfigHolder.getInstance().getConfig();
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
        // The targetUnit code is mapped through ScaleUnitConverter.toScaleUnit before formatting.
        return WeightConverter.formatWeight(weight, ScaleUnitConverter.toScaleUnit(targetUnit));
    }

    /**
     * 将体重值换算成目标单位值
     *
     * @param targetUnit 目标单位
     * @param weight     体重
     */
    public double convertWeight(double weight, int targetUnit) {
        // The unit code goes through ScaleUnitConverter.toScaleUnit before WeightConverter uses
        // it.
        return WeightConverter.convertWeight(weight, ScaleUnitConverter.toScaleUnit(targetUnit));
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
        // Each shorter overload fills the missing arguments with 0, SHAPE_NONE, GOAL_NONE or a
        // null indicator config and ends in the full form.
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
        // Each failed check sets currentStatus and returns null. Success reports OK through the
        // callback without writing currentStatus.
        if (null == callback) {
            QNLogger.error(TAG, "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogger.error(TAG, "buildUser--还未初始化SDK就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (null == userShape) {
            QNLogger.error(TAG, "buildUser--userShape==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (null == userGoal) {
            QNLogger.error(TAG, "buildUser--userGoal==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // Gender must be exactly "male" or "female", case included, so "Male" fails with
        // ERROR_USER_GENDER.
        if (null == gender || !(gender.equals("male") || gender.equals("female"))) {
            QNLogger.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // A null or empty userId is rejected; height is never range-checked.
        if (TextUtils.isEmpty(userId)) {
            QNLogger.error(TAG, "buildUser--userId==null");
            currentStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (null == birthDay) {
            QNLogger.error(TAG, "buildUser--birthDay==null");
            currentStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // A negative age from DateHelper.getAge fails with ERROR_USER_BIRTHDAY.
        int age = DateHelper.getAge(birthDay);
        if (age < 0) {
            QNLogger.error(TAG, "buildUser--设置birthDay异常;birthDay:" + DateHelper.format(birthDay));
            currentStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // athleteType accepts only 0 and 1.
        if (athleteType != 0 && athleteType != 1) {
            QNLogger.error(TAG, "buildUser--模式设置参数异常");
            currentStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // Here the algorithm is only checked for -1. The connect methods compute it again from the
        // stored shape and goal.
        int algorithm = AlgorithmSelector.selectAlgorithm(userShape, userGoal);
        if (algorithm == -1) {
            QNLogger.error(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        // Clothes weight, vipGrade and tag must each be zero or more. Zero is the default the
        // shorter overloads pass.
        if (clothesWeight < 0) {
            QNLogger.error(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (vipGrade < 0) {
            QNLogger.error(TAG, "buildUser--index:" + vipGrade);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (tag < 0) {
            QNLogger.error(TAG, "buildUser--secret:" + tag);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        QNUser user = new QNUser().init(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, vipGrade, tag, indicateConfig);
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return user;
    }

    // Wraps a raw scan result into a QNBleDevice. On success the callback is not called and
    // currentStatus is left as it was.
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (null == callback) {
            QNLogger.error(TAG, "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogger.error(TAG, "buildDevice--还未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (bluetoothDevice == null || scanRecord == null) {
            QNLogger.error(TAG, "buildDevice--参数为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        // initFromScan returns null for advertisement data it cannot use, and that is reported as
        // ERROR_ILLEGAL_ARGUMENT.
        QNBleDevice qnBleDevice = new QNBleDevice().initFromScan(bluetoothDevice, rssi, scanRecord);
        if (qnBleDevice == null) {
            QNLogger.error(TAG, "buildDevice--广播数据异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    @Deprecated
    public QNBleDevice buildFlutterDevice(String mac, String name) {
        // Builds a device from MAC and name only, with no init check and no callback.
        return new QNBleDevice().initFromMac(mac, name);
    }


    // Parses the raw advertisement, requires a recognised and valid scale, and then accepts only
    // types 120 and 121.
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device,
                                                     int rssi, @NonNull byte[] scanRecord,
                                                     @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            QNLogger.error(TAG, "buildDevice--还未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // The parsed scan record and the RSSI are wrapped into a ScanResult so that the scale-type
        // helpers can read them.
        ScanResult scanResult = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, null);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanValidator.isValid(scanResult)) {
            // 121 and 120 are the broadcast scale types
            if (type == 121 || type == 120) {
                QNBleBroadcastDevice qnBleDevice = new QNBleBroadcastDevice();
                qnBleDevice.buildData(context, scanResult);
                currentStatus = CheckStatus.OK;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return qnBleDevice;
            } else {
                QNLogger.error(TAG, "buildBroadcastDevice--不是广播秤");
                currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return null;
            }
        } else {
            QNLogger.error(TAG, "buildBroadcastDevice--参数异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
    }


    // Same parsing as buildBroadcastDevice, but only kitchen types 123 and 101 are accepted.
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device,
                                                 int rssi, @NonNull byte[] scanRecord,
                                                 @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanResult scanResult = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, null);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanValidator.isValid(scanResult)) {
            // 123: general kitchen scale, 101: kitchen scale that also supports ml
            if (type == 123) {
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                // The flag is false for type 123 and true for type 101.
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
                QNLogger.error(TAG, "buildKitchenDevice--不是厨房秤");
                currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return null;
            }
        } else {
            QNLogger.error(TAG, "buildKitchenDevice--参数异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
    }


    // Registers dual-mode scales (type 100 with Wi-Fi) through DeviceRegisterTask. Type 140 and
    // every other type are refused with ERROR_DEVICE_TYPE. No init check is made.
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG,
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
                AsyncTask task = new DeviceRegisterTask(this, callback, pendingNames);
                // The task arguments are, in order, appId, MAC and model id.
                String[] params = new String[3];
                params[0] = appId;
                params[1] = device.getMac();
                params[2] = device.getModeId();
                task.execute(params);
            } catch (Exception e) {
                e.printStackTrace();
                QNLogger.error(TAG, "registerWiFiBleDevice--注册请求异常：" + e);
                currentStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
            return;
        }
        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(status.getCode(), status.getMsg());
        QNLogger.error(TAG, "registerWiFiBleDevice--设备异常，非双模秤：" + status.getMsg());
    }

    // Type 140 needs a valid server in the Wi-Fi config. Every device needs Wi-Fi support and a
    // valid SSID and password. The call then continues as connectDevice, whose callback carries
    // the final result.
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig config, QNResultCallback callback) {
        if (device.getDeviceType() == 140 && !config.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG,
                    "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对："
                            + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl："
                            + config.getServeUrl());
            return;
        }
        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }
        //设置wifi
        if (config.checkPWDVail() && config.checkSSIDVail()) {//密码和SSID都有效
            // The Wi-Fi config is stored on the listener before connecting, so it is already in
            // place when the connection starts. Before initSdk there is no listener, and
            // connectDevice reports that.
            if (deviceEventListener != null) {
                deviceEventListener.setWifiConfig(config);
            }
            connectDevice(device, user, callback);
        } else {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "connectDeviceSetWiFi--参数错误：" + status.getMsg());
        }
    }


    public void setLogListener(QNLogListener listener) {
        // A null listener installs a forwarder that drops every message.
        QNExternalLogManager.getInstance().setQnExternalLogListener(s -> {
            if (listener != null) {
                listener.onLog(s);
            }
        });
    }


    // Checks like connectDevice but starts no service; the returned handler gets the prepared
    // BleScale, BleUser, device and delegate. Algorithm order: shape and goal result, device
    // default for 0 or 10, then a valid selfhood.
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user,
                                                     QNBleProtocolDelegate protocolDelegate,
                                                     @NonNull QNResultCallback callback) {
        QNLogger.debug(TAG, "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.error(TAG, "buildProtocolHandler--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (user == null) {
            QNLogger.error(TAG, "buildProtocolHandler--user==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (protocolDelegate == null) {
            QNLogger.error(TAG, "buildProtocolHandler--delegate==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (dataEventReceiver == null) {
            QNLogger.error(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            QNLogger.error(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        if (bleUser == null) {
            QNLogger.error(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        // As in the connect methods, the fields and receivers are updated before algorithm
        // selection can still fail.
        this.device = device;
        this.qnUser = user;
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }
        QNConfig config = SdkConfigHolder.getInstance().getConfig();
        int scaleUnit =
                ScaleUnitConverter.toScaleUnit(config == null ?
                        0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        if (config != null) {
            // Height units map as in connectDevice: 0 becomes 1, 1 becomes 2, and other values
            // keep the stored setting.
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int algorithmType = AlgorithmSelector.selectAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithmType == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "buildProtocolHandler--匹配算法失败:" + currentStatus.getMsg());
            return null;
        }
        if (algorithmType == 0 || algorithmType == 10) {
            algorithmType = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithmType = user.getSelfhood();
        }
        bleScale.setAlgorithm(algorithmType);
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(device.getDecoderDeviceType());
        bleScale.setModelId(device.getModeId());
        bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        // The handler gets the application context kept by this singleton.
        return new QNBleProtocolHandler(bleScale, bleUser, device, protocolDelegate, context);
    }


    // Needs initSdk. The title and the second name are stored and passed to
    // ConnectionNotification.
    public void setNotificationInfo(@NonNull String title, @NonNull String lastAppName,
                                    @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error(TAG, "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "setNotificationInfo--" + currentStatus.getMsg());
            return;
        }
        notificationTitle = title;
        lastAppId = lastAppName;
        ConnectionNotification.setInfo(context, title, lastAppName);
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
    }


    /**
     * Not gated on sdkInitialized; only the physique feature flag is checked. Returns null when
     * that flag is off, or when the user's gender is neither "male" nor "female".
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date date) {
        // Not gated on sdkInitialized, only on the physique flag of the loaded authorization data.
        if (!FileDataUtils.isPhysiqueEnabled()) {
            QNLogger.error(TAG, "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user, false);
        if (bleUser == null) {
            QNLogger.error(TAG, "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(date);
        // mode is 8 for the Asia area code and 1 for any other. Example: AreaTypeAsia's code gives
        // 8.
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
        return new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
    }

    //生成秤数据
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance50, int resistance500,
                                         int heartRate, String hmac, Date measureTime) {
        // Works only while resistance encryption is off. The hmac payload must agree with every
        // passed value, or null is returned.
        if (FileDataUtils.isEncryptResEnabled()) {
            QNLogger.error(TAG, "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();
        String checkRes = YLPacker.unpack(hmac);
        // An hmac that cannot be unpacked gives null before any field is read.
        if (checkRes == null) {
            QNLogger.error(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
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
            // Weight may differ by at most 0.5. Example: 60.3 against 60.7 passes, 60.0 against
            // 60.6 fails.
            if (Math.abs(hWeight - weight) > 0.5) {
                QNLogger.error(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            String mMeasureTime;
            // The payload's type decides the comparison. A string is matched against measureTime
            // formatted as yyyy-MM-dd HH:mm:ss in the default time zone. Otherwise it is matched
            // against whole seconds; for example 12345678 ms becomes "12345".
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
            // Heart rate must match exactly. A missing heart_rate reads as 0 through optInt.
            if (hHeartRate != heartRate) {
                QNLogger.error(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both sides are ints, so the 0.5 tolerance means the resistances must be equal.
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

        // The device is rebuilt from the model id and the payload's MAC, which is empty when the
        // payload has none.
        QNBleDevice device = new QNBleDevice().initWithModel(modelId, hMac);

        scaleStoreData.setUser(user);
        scaleStoreData.setWeight(weight);
        // Inner values come from the pair: r1_5 = r50 × 1.5, inner50 = r500 × 3 − r1_5, inner500 =
        // r1_5 − r500, each rounded half up. Example: r50 501 and r500 450 give r1_5 751.5,
        // inner50 598.5 → 599 and inner500 301.5 → 302.
        double internalResistance_r1_5;
        internalResistance_r1_5 = resistance50 * 1.5;
        double internalResistance_r3_5;
        internalResistance_r3_5 = resistance500 * 3 - internalResistance_r1_5;
        // BigDecimal is built from the decimal string, so HALF_UP acts on the printed value, e.g.
        // 598.5 rounds to 599.
        BigDecimal bigDecimal3_5 = new BigDecimal(String.valueOf(internalResistance_r3_5));
        BigDecimal bigDecimal1_5 = new BigDecimal(String.valueOf(internalResistance_r1_5 - resistance500));
        int innerResistance50 = bigDecimal3_5.setScale(0, RoundingMode.HALF_UP).intValue();
        int innerResistance500 = bigDecimal1_5.setScale(0, RoundingMode.HALF_UP).intValue();
        scaleStoreData.setInnerResistance50(innerResistance50);
        scaleStoreData.setInnerResistance500(innerResistance500);
        scaleStoreData.setHeartRate(heartRate);
        scaleStoreData.setCategory(hCategory);
        scaleStoreData.setMeasureTime(measureTime);
        scaleStoreData.setUserScaleFlag(hUserScaleFlag);

        scaleStoreData.setBleDevice(device);
        return scaleStoreData.generateScaleData();
    }

    // Returns the ordinal of a QNBLEState, not the enum itself.
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(context)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        try {
            // Only STATE_ON and STATE_OFF map directly. Transitional adapter states and any
            // exception fall through to Unknown.
            if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_ON) {
                return QNBLEState.PoweredOn.ordinal();
            } else if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_OFF) {
                return QNBLEState.PoweredOff.ordinal();
            }
        } catch (Exception ignore) {
        }
        return QNBLEState.Unknown.ordinal();
    }

    // Needs initSdk, a MAC, a kitchen listener and passing Bluetooth checks. The device is then
    // bound to the kitchen receiver and handed to ScaleFoodietManager.
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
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
        kitchenDevice = device;
        kitchenEventReceiver.setKitchenDevice(device);
        BleScale bleScale = new BleScale();
        bleScale.setMac(device.getMac());
        // Kitchen scales always start with category 101, whichever kitchen type they were built
        // from.
        bleScale.setScaleCategory(101);

        ScaleFoodietManager.getInstance(context).startConnect(bleScale);
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogger.info(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void setBleKitchenDeviceConfig(QNBleKitchenConfig kitchenConfig) {
        // Stores the config in KitchenConfigHolder for the kitchen code to read.
        KitchenConfigHolder.getInstance().setKitchenConfig(kitchenConfig);
    }

    // Tries only ScaleWspBleService.reset, and a false result becomes ERROR_DEVICE_TYPE. Neither
    // init nor the callback is checked.
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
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

    // Recomputes the algorithm for the connected device as connectUserScaleDevice does and asks
    // the VA service to switch. A refusal from that service becomes ERROR_DEVICE_TYPE.
    public void switchUserScaleUser(QNUser user, QNResultCallback callback) {
        if (device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        BleUser switchUser = user.toBleUser(user, device.isUserScale());
        if (null == switchUser) {
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //计算算法
        int algorithm = AlgorithmSelector.selectAlgorithm(user.getUserShape(), user.getUserGoal());
        // On -1 the callback receives ERROR_USER_SHAPE_GOAL_TYPE.
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogger.error(TAG, "connectUserScaleDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {//如果计算出来的是通用算法，那么就使用该秤的默认算法
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        QNLogger.debug(TAG, "切换到用户 " + user);
        QNLogger.debug(TAG, "fmf: " + FileDataUtils.followMethodFlag);
        QNLogger.debug(TAG, "switchUserScaleUser--秤类型:" + device.getDeviceType());
        QNLogger.debug(TAG, "switchUserScaleUser--DecoderDeviceType:" + device.getDecoderDeviceType());
        switchUser.setAlgorithm(AlgorithmSelector.toUserScaleAlgorithm(switchUser.getAthleteType(), algorithm));

        QNLogger.debug(TAG, "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + switchUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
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

    // Routes by decoder device type: 128, 129, 134 and 143 go to the VA service, 131 to old WSP,
    // and 132 to new WSP. No device or any other type gives ERROR_DEVICE_TYPE.
    public void deleteScaleUsers(List<Integer> deleteUserIds, QNResultCallback callback) {
        boolean flag = false;
        if (device != null) {
            switch (device.getDecoderDeviceType()) {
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

    // Needs a connected user and device. Only VA and old or new WSP scales are asked, and a false
    // answer or any other type gives ERROR_DEVICE_TYPE.
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        if (qnUser != null && device != null) {
            boolean flag = false;
            if (device.isVaScale()) {
                flag = ScaleVAManagerService.getInstance(context).identifyWeight(weight);
            } else if (device.isOldWspScale()) {
                flag = ScaleWspBleService.identifyWeight(context, weight);
            } else if (device.isNewWspScale()) {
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

    // VA and old WSP scales take both switches. A non-new-WSP scale that is a normal pregnant
    // scale takes only the fat switch. Anything else gives ERROR_DEVICE_TYPE.
    public void setFatMeasurementSwitch(boolean openFatSwitch, boolean openMeasureEightBodyPart, QNResultCallback callback) {
        if (qnUser != null && device != null) {
            boolean flag = false;
            if (device.isVaScale()) {
                flag = ScaleVAManagerService.getInstance(context).setFatMeasurementSwitch(openFatSwitch, openMeasureEightBodyPart);
            } else if (device.isOldWspScale()) {
                flag = ScaleWspBleService.setFatMeasurementSwitch(context, openFatSwitch, openMeasureEightBodyPart);
            } else if (!device.isNewWspScale() && device.isNormalPregnantScale()) {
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

    // Only VA scales are asked, so every other type ends with ERROR_DEVICE_TYPE.
    public void setBabyCarryingModelSwitch(boolean openCarryModel, QNResultCallback callback) {
        if (qnUser != null && device != null) {
            boolean flag = false;
            if (device.isVaScale()) {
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
        // Stores the setting statically in BleUtils, so it applies to every later scan.
        BleUtils.setIgnoreAdvertise(isIgnoreAdvertise);
    }

    // Map from internal model to model, taken from the loaded authorization data, plus an
    // update_time_stamp entry. A repeated internal model keeps the last model.
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.error(TAG, "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("update_time_stamp", String.valueOf(FileDataUtils.updateTimeStamp));
        List<FileData.ModelsBean> models = FileDataUtils.models;
        for (int i = 0; i < models.size(); i++) {
            FileData.ModelsBean modelsBean = models.get(i);
            infoMap.put(modelsBean.getInternalModel(), modelsBean.getModel());
        }
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        return infoMap;
    }

    // Needs only a ruler listener. No init or Bluetooth check is made here.
    public void connectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        if (rulerReceiver == null) {
            QNLogger.error(TAG, "connectRulerDevice--BleRulerListener==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        rulerDevice = device;
        rulerReceiver.setRulerDevice(device);
        TapeUser tapeUser = new TapeUser();
        tapeUser.setUserId("");
        tapeUser.setMac(device.getMac());
        tapeUser.setInternalModel(device.getModeId());
        tapeUser.setBluetoothName(device.getBluetoothName());
        TapeBleService.start(context, tapeUser);
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogger.info(TAG, "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void disconnectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        // Goes through disconnectDevice(String), so unlike connectRulerDevice it needs initSdk.
        disconnectDevice(device.getMac(), callback);
    }

    // Works only while resistance encryption is on. Every failure is reported through the callback
    // and returns null.
    public QNScaleData recalculateScaleData(@NonNull QNUser user, int resistance20, int resistance100, String hmac, QNResultCallback resultCallback) {
        if (!FileDataUtils.isEncryptResEnabled()) {
            QNLogger.info(TAG, "未启用阻抗加密时不能使用此方法!");
            CheckStatus checkResult = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
            return null;
        }
        QNScaleData result = null;
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();
        String original = YLPacker.unpack(hmac);
        if (original == null) {
            QNLogger.info(TAG, "hmac 不合法，无法进行解析");
            CheckStatus checkResult = CheckStatus.INVALIDATE_HMAC;
            resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
        } else {
            try {
                JSONObject decodeResult = new JSONObject(original);
                String modelId = decodeResult.getString("model_id");
                double weight = decodeResult.getDouble("weight");
                Object timeObj = decodeResult.get("measure_time");
                int resistance500 = decodeResult.getInt("resistance_500");
                int resistance50 = decodeResult.getInt("resistance_50");
                int heartRate = decodeResult.optInt("heart_rate");
                String mac = "";
                if (decodeResult.has("mac")) {
                    mac = decodeResult.getString("mac");
                }
                int category = 0;
                if (decodeResult.has("category")) {
                    category = decodeResult.getInt("category");
                }
                int userScaleFlag = 0;
                if (decodeResult.has("user_scale_flag")) {
                    userScaleFlag = QNUtils.getIntMaybeBoolean(decodeResult, "user_scale_flag");
                }
                // measure_time may be a yyyy-MM-dd HH:mm:ss string or epoch seconds, which are
                // multiplied by 1000 for Date.
                Date date = timeObj instanceof String
                        ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) timeObj)
                        : new Date(Long.valueOf(timeObj.toString()) * 1000);
                if (TextUtils.isEmpty(modelId)) {
                    QNLogger.info(TAG, "设备型号为空");
                    CheckStatus checkResult = CheckStatus.INVALIDATE_HMAC;
                    resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
                } else {
                    BleScaleData data = new BleScaleData();
                    //检测一下校准电阻是否合法
                    int code20 = data.calcCalibrationPublicResistance(weight, resistance20);
                    if (code20 != 0) {
                        int code100 = data.calcCalibrationPublicResistance(weight, resistance100);
                        if (code100 != 0) {
                            double result20 = data.calcDecryptPublicResistance(weight, resistance20);
                            double result100 = data.calcDecryptPublicResistance(weight, resistance100);
                            // The decrypted values may differ from the payload's resistances by at
                            // most 0.5. Example: 500.3 against 500 passes, 501 fails.
                            if (Math.abs(result20 - resistance50) > 0.5 || Math.abs(result100 - resistance500) > 0.5) {
                                QNLogger.info(TAG, "阻抗不一致");
                                CheckStatus checkResult = CheckStatus.DATA_VALIDATION_FAILED;
                                resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
                            } else {
                                QNBleDevice fakeDevice = new QNBleDevice().initWithModel(modelId, mac);
                                scaleStoreData.setUser(user);
                                scaleStoreData.setWeight(weight);
                                scaleStoreData.setInnerResistance50(resistance50);
                                scaleStoreData.setInnerResistance500(resistance500);
                                scaleStoreData.setHeartRate(heartRate);
                                scaleStoreData.setCategory(category);
                                scaleStoreData.setMeasureTime(date);
                                scaleStoreData.setUserScaleFlag(userScaleFlag);
                                scaleStoreData.setBleDevice(fakeDevice);
                                CheckStatus checkResult = CheckStatus.OK;
                                // OK is reported just before the measurement is generated from the
                                // stored data.
                                resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
                                result = scaleStoreData.generateScaleData();
                            }
                        } else {
                            QNLogger.info(TAG, "校验失败");
                            CheckStatus checkResult = CheckStatus.DATA_VALIDATION_FAILED;
                            resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
                        }
                    } else {
                        QNLogger.info(TAG, "校验失败");
                        CheckStatus checkResult = CheckStatus.DATA_VALIDATION_FAILED;
                        resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
                    }
                }
            } catch (Exception e) {
                // Any JSON, parsing or number error ends as INVALIDATE_HMAC.
                e.printStackTrace();
                QNLogger.info(TAG, "解析hmac出错");
                CheckStatus checkResult = CheckStatus.INVALIDATE_HMAC;
                resultCallback.onResult(checkResult.getCode(), checkResult.getMsg());
            }
        }
        return result;
    }

    // Rebuilds a measurement from an hmac without any callback. Any exception is printed and turns
    // into null.
    public QNScaleData calculateScaleDataByHmac(QNUser user, String hmac, String lastEightHmac) {
        QNScaleData result = null;
        try {
            QNLogger.info(TAG, "culateScaleDataByHmac " + "  传入user " + user);
            QNLogger.info(TAG, "culateScaleDataByHmac " + "  传入hmac " + hmac);
            QNLogger.info(TAG, "culateScaleDataByHmac " + "  传入lastHmac " + lastEightHmac);
            QNBleDevice device = HmacParser.parseDevice(hmac);
            BleUser bleUser = HmacParser.buildBleUser(user, device.isUserScale());
            int method = HmacParser.getMethod(user, device);
            JSONObject decoded = new JSONObject(YLPacker.unpack(hmac));
            // getInt throws when eight_flag is missing, so such a payload ends in the catch and
            // yields null.
            int isEightFlag = decoded.getInt("eight_flag");
            double weight = decoded.getDouble("weight");
            Object timeObj = decoded.get("measure_time");
            Date date = timeObj instanceof String
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) timeObj)
                    : new Date(Long.valueOf(timeObj.toString()) * 1000);
            int resistance500 = decoded.getInt("resistance_500");
            int resistance50 = decoded.getInt("resistance_50");
            int heartRate = decoded.optInt("heart_rate");
            double stature = decoded.optDouble("stature");
            BleScaleData data = new BleScaleData();
            data.setWeight(weight);
            data.setResistance50(resistance50);
            data.setResistance500(resistance500);
            data.setTrueResistance50(resistance50);
            data.setTrueResistance500(resistance500);
            data.setHeartRate(heartRate);
            data.setMethod(method);
            data.setHeight(stature);
            data.setMac(device.getMac());
            data.setMeasureTime(date);
            if (isEightFlag == 1) {
                // For eight-electrode data the previous hmac is optional. When given, it must also
                // be eight-electrode and contain a method key.
                if (!TextUtils.isEmpty(lastEightHmac)) {
                    JSONObject decodeLastEightResult = new JSONObject(YLPacker.unpack(lastEightHmac));
                    int isLastEightFlag = decodeLastEightResult.optInt("eight_flag");
                    if (isLastEightFlag != 1) {
                        QNLogger.info(TAG, "culateScaleDataByHmac " + "八电极数据计算 lastEightHmac必须也是八电极的!");
                        return null;
                    }
                    if (!decodeLastEightResult.has("method")) {
                        QNLogger.info(TAG, "culateScaleDataByHmac " + "八电极数据计算 lastEightHmac必须是测量数据!");
                        return null;
                    }
                }
                data.setMethod(7);
                // Algorithm 0 for Wi-Fi devices, 1 otherwise.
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
                // origin_resistances from the payload is used when present. Otherwise the first
                // set is joined as LH, RH, LF, RF, T at 20, the same at 100, then weight.
                String resistances = decoded.has("origin_resistances") ? decoded.getString("origin_resistances") :
                        firstData.getResistanceLH20() + "," + firstData.getResistanceRH20() + "," + firstData.getResistanceLF20() + "," + firstData.getResistanceRF20()
                                + "," + firstData.getResistanceT20() + "," + firstData.getResistanceLH100() + "," + firstData.getResistanceRH100()
                                + "," + firstData.getResistanceLF100() + "," + firstData.getResistanceRF100() + "," + firstData.getResistanceT100()
                                + "," + firstData.getWeight();
                scaleData.setCur_origin_resistances(resistances);
                scaleData.convertData(device, data, user);
                result = scaleData;
            } else {
                // Four-electrode data takes no previous hmac at all, so even an empty string
                // returns null.
                if (lastEightHmac != null) {
                    QNLogger.info(TAG, "culateScaleDataByHmac " + "四电极数据计算 不允许传入lastEightHmac !");
                    return null;
                }
                // A positive stature from the payload drives the calculation. A payload bmi, when
                // present, then replaces the computed value.
                if (stature > 0) {
                    // measure with the height carried in the payload, then restore the user's own
                    int heightBeforeStature = bleUser.getHeight();
                    bleUser.setHeight((int) stature);
                    data.init(method, bleUser, 0);
                    bleUser.setHeight(heightBeforeStature);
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
            QNLogger.info(TAG, "culateScaleDataByHmac" + "出错" + e);
        }
        return result;
    }

    // Needs a user and device from a connect call, and only VA scales start an OTA.
    public void applyOta(byte[] output, QNResultCallback callback) {
        if (this.qnUser == null || this.device == null) {
            QNLogger.info(TAG, "调用applyData " + "分支2");
            CheckStatus checkResult = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkResult.getCode(), checkResult.getMsg());
            return;
        }
        QNLogger.info(TAG, "调用applyData " + "分支1");
        boolean started = false;
        // Only VA scales are handed to the OTA service. Every other device type falls through with
        // started false and also reports ERROR_DEVICE_TYPE.
        if (this.device.isVaScale()) {
            // otaListener relays the service's events, filtered by MAC against device.
            started = ScaleVAManagerService.getInstance(context).applyOta(output, otaListener);
        }
        if (started) {
            CheckStatus checkResult = CheckStatus.OK;
            callback.onResult(checkResult.getCode(), checkResult.getMsg());
        } else {
            CheckStatus checkResult = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkResult.getCode(), checkResult.getMsg());
        }
    }
}
