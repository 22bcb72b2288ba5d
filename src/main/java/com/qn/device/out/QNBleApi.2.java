package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.tape.ble.TapeBleService;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;

import java.io.File;
import java.net.URI;
import app.config.SdkConfigHolder;
import app.discovery.BleDiscoveryReceiver;
import app.filedata.FileDataParser;
import app.filedata.FileDataUtils;
import app.filedata.Logger;
import app.filedata.ReferenceAsyncTask;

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
 */
public class QNBleApi implements QNUnit {
    private final Context context;
    private final CallbackHandler handler;
    /**
     * Sdk是否初始化成功
     */
    static boolean sdkInitialized;

    /**
     * Shared by every instance and overwritten by each call that reports a result, so it holds
     * only the most recent outcome. It reads ERROR_NOT_INIT_SDK until the first result is
     * reported.
     */
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private BleDiscoveryReceiver deviceReceiver;
    private QNBleDevice device;
    private String appId;
    private QNResultCallback resultCallback;
    private BleScale backUpBleScale;
    private BleUser backUpUser;
    private QNBleRulerDevice rulerDevice;
    private QNBleKitchenDevice kitchenDevice;

    private void stopAdvertising() {
        // Advertising is stopped only on API 21 (LOLLIPOP) and above. Its callbacks are empty, so
        // start results are ignored.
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

    private static class InitTask extends ReferenceAsyncTask<QNBleApi, String, Void> {
        public InitTask(QNBleApi reference) {
            super(reference);
        }

        @Override
        protected void onPreExecute(QNBleApi reference) {

        }

        @Override
        protected Void doInBackground(QNBleApi reference, String... strings) {
            // Init runs only when the path is non-empty and a callback is stored. Otherwise it
            // just logs, and the caller's callback is never invoked for this attempt.
            if(!TextUtils.isEmpty(strings[0]) && reference.resultCallback!=null){
                reference.initSdk2(strings[0],false, reference.resultCallback);
            }else{
                Logger.e("QNAsyncTask", "doInBackground中数据异常:" + strings[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi reference, Void aVoid) {
            // Runs whether or not init ran, so any later init call must store its callback again.
            reference.resultCallback = null;
        }

    }

    /**
     * 检查蓝牙及定位条件是否满足扫描
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(context)) {
            this.currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(this.currentStatus.getCode(), this.currentStatus.getMsg());
            Logger.e("QNBleApi-qnsdkX-2.21.2", "checkBle--不支持蓝牙BLE");
            return false;
        }
        //判断是否打开蓝牙
        if (!BleUtils.isEnable(context)) {
            this.currentStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(this.currentStatus.getCode(), this.currentStatus.getMsg());
            Logger.e("QNBleApi-qnsdkX-2.21.2", "checkBle--没有开启蓝牙");
            return false;
        }
        //判断GPS模块是否打开,GPS打开了才能扫描到周边设备
        QNConfig config = SdkConfigHolder.getInstance().getConfig();
        boolean gpsEnableIsTrue;
        if (config != null) {
            // When the config says not to check GPS, the location checks are skipped. With no
            // config at all, they run.
            gpsEnableIsTrue = config.isNotCheckGPS();
        } else {
            gpsEnableIsTrue = false;
        }
        // Android 12 mode always skips the location checks, whatever the config says.
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            gpsEnableIsTrue = true;
        }
        if (!gpsEnableIsTrue) {
            if (!BleUtils.hasLocationPermission(context)) {
                this.currentStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(this.currentStatus.getCode(), this.currentStatus.getMsg());
                Logger.e("QNBleApi-qnsdkX-2.21.2", "checkBle--没有定位权限");
                return false;
            }
            // Location being switched off only logs. Scanning is still allowed to proceed.
            if (!BleUtils.isLocationOpen(context)) {
                Logger.i("QNBleApi-qnsdkX-2.21.2", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    private void disconnectDevice2(final String mac, final QNResultCallback callback) {

        // mac must be non-null because it is dereferenced before any check. The kitchen and ruler
        // devices are matched first, so a mac equal to one of them never reaches the main-device
        // branch.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            //断开蓝牙连接
            Logger.i("QNBleApi-qnsdkX-2.21.2", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
            // The field is cleared and OK is reported only 200 ms later, on the handler. Until
            // then, a repeated call with the same mac takes this branch again and stops the
            // connection a second time.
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
            Logger.i("QNBleApi-qnsdkX-2.21.2", "disconnectDevice--断开围度尺的连接");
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
            // With no main device set, this still reports OK rather than an error, so
            // disconnecting twice is harmless.
            if (device == null) {
                Logger.e("QNBleApi-qnsdkX-2.21.2", "disconnectDevice--还没有设置连接设备就调用断开连接");
                currentStatus = CheckStatus.OK;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
            // A mismatched mac stops nothing and leaves the current device in place.
            if (!mac.equals(device.getMac())) {
                currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                Logger.e("QNBleApi-qnsdkX-2.21.2", "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            // A type-120 device with oneToOne set falls through to the final branch, which stops
            // all three services. A type-140 device that is none of VA, old WSP or new WSP stops
            // nothing, but it is still cleared after the delay.
            if (device.getDeviceType() == 120 && !device.getOneToOne()) {
                ScaleBroadcastService.stop(context);
            } else if (device.getDeviceType() == 140) {
                if (device.isVaScale()) {
                    // A running OTA is failed before its connection is dropped.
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
                // Every service is stopped here, because the device type does not single one out.
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
            Logger.i("QNBleApi-qnsdkX-2.21.2", "disconnectDevice方法调用");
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

    public BleScale getOtaBackUpBleScale() {
        return backUpBleScale;
    }

    public BleUser getOtaBackUpUser() {
        return backUpUser;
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

        // With a null callback there is nothing to report to, so the call returns silently and no
        // status changes.
        if (callback == null) {
            Logger.e("QNBleApi-qnsdkX-2.21.2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            Logger.e("QNBleApi-qnsdkX-2.21.2", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            Logger.e("QNBleApi-qnsdkX-2.21.2", "initSdk--firstDataFile为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //判断是否支持蓝牙
        if (!BleUtils.isSupportBLE(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            Logger.e("QNBleApi-qnsdkX-2.21.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        // Only this overload sets BleScaleData.NOW_APP_ID. The URI and content overloads set only
        // this.appId.
        BleScaleData.NOW_APP_ID = appId;
        try {
            this.resultCallback = callback;
            // Init finishes asynchronously and reports through resultCallback. The callback is
            // stored before execute so the background task can read it.
            new InitTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("QNBleApi-qnsdkX-2.21.2", "读取文件数据异常：" + e);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());

        }
        // Receivers are registered even when the task failed to start and ERROR_ILLEGAL_ARGUMENT
        // was already reported.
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
            Logger.e("QNBleApi-qnsdkX-2.21.2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            Logger.e("QNBleApi-qnsdkX-2.21.2", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (uri == null) {
            Logger.e("QNBleApi-qnsdkX-2.21.2", "initSdk--uri为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //判断是否支持蓝牙
        if (!BleUtils.isSupportBLE(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            Logger.e("QNBleApi-qnsdkX-2.21.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute
            // file-scheme URI. The catch below reports that as ERROR_ILLEGAL_ARGUMENT.
            String filePath = new File(uri).getAbsolutePath();
            this.resultCallback = callback;
            new InitTask(this).execute(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("QNBleApi-qnsdkX-2.21.2", "uri异常：" + e);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        }
        registerBleReceivers();
    }

    /**
     * Unlike the path and URI overloads, this one parses the content synchronously on the caller's
     * thread.
     */
    public void initSdk(String appId, String fileContent,boolean b,  QNResultCallback callback) {
        if (callback == null) {
            Logger.e("QNBleApi-qnsdkX-2.21.2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            Logger.e("QNBleApi-qnsdkX-2.21.2", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileContent)) {
            Logger.e("QNBleApi-qnsdkX-2.21.2", "initSdk--fileContent为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //判断是否支持蓝牙
        if (!BleUtils.isSupportBLE(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            Logger.e("QNBleApi-qnsdkX-2.21.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.resultCallback = callback;
        //去掉换行后解包授权文件内容
        String password = YLPacker.unpack(fileContent.replaceAll("\\n", "").trim());
        Logger.e("QNBleApi-qnsdkX-2.21.2", "decodeFileData：");
        FileData fileData = FileDataParser.findModel(password);
        if (fileData == null) {
            Logger.e("QNBleApi-qnsdkX-2.21.2", "decodeFileData--解析出来的数据异常：");
            currentStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //验证appid正确性
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            Logger.e("QNBleApi-qnsdkX-2.21.2", "decodeFileData--APPID异常："+fileData.getAppId());
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //包名列表不为空时才校验
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            //验证包名的正确性
            if (!fileData.getPackageNameArray().contains(context.getPackageName())) {
                currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
                Logger.e("QNBleApi-qnsdkX-2.21.2", "decodeFileData--包名异常：");
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }
        // The file data is loaded only after both the appId and package checks pass.
        FileDataUtils.loadFileData(fileData);
        verifyPackageName(callback);


        registerBleReceivers();
    }

    /**
     * 开启蓝牙设备扫描
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            Logger.e("QNBleApi-qnsdkX-2.21.2", "startBleDeviceDiscovery--callback为null");
            return;
        }
        // sdkInitialized is static, so initialising any instance satisfies this check for all of
        // them.
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            Logger.e("QNBleApi-qnsdkX-2.21.2", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // Both the listener and the receiver must be set. If either is missing, no Bluetooth check
        // runs and ERROR_MISS_DISCOVERY_LISTENER is reported.
        if (discoveryListener != null && deviceReceiver != null) {
            boolean bleState = checkBle(callback);
            if (!bleState) {
                Logger.e("QNBleApi-qnsdkX-2.21.2", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
                return;
            }
            boolean gpsEnableIsTrue;
            QNConfig config = SdkConfigHolder.getInstance().getConfig();
            if (config != null) {
                gpsEnableIsTrue = config.isNotCheckGPS();
                // Advertising starts only when a config exists with the enhance flag on, and only
                // after checkBle has passed.
                if (config.isEnhanceBleBroadcast()) {
                    startAdvertise(config);
                }
            } else {
                gpsEnableIsTrue = false;
            }
            // This is the same GPS decision checkBle makes, and it is handed to the scanner.
            if (BleUtils.isRunOnAndroid12Mode(context)) {
                gpsEnableIsTrue = true;
            }
            BleScanService.startScan(context, "qn-sdk-scan", gpsEnableIsTrue);
            Logger.i("QNBleApi-qnsdkX-2.21.2", "startBleDeviceDiscovery--开始蓝牙扫描");
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        } else {
            currentStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            Logger.e("QNBleApi-qnsdkX-2.21.2", "startBleDeviceDiscovery--但是没有设置扫描监听");
        }

    }

    /**
     * The holder keeps the instance, and with it its Context, in a static field.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;


        /**
         * Only the first call creates the instance. Contexts passed in later calls are ignored.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }

    }

}
