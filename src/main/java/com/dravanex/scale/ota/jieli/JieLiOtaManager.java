/*
 * Bridges an OTA SDK onto a BLE link owned by ScaleVAManagerService. The SDK never connects or
 * disconnects by itself: it borrows the service's device and GATT, writes through the service's
 * executor in MTU-sized chunks, and receives device replies through onGetReceiveDeviceData.
 * notifyMtuChange configures the SDK and signals a connection, and the SDK's connection callback
 * then starts the upgrade with the firmware bytes held in OtaEventUtil. SDK callbacks are
 * forwarded to OtaEventUtil only while this is the newest instance.
 */
package com.dravanex.scale.ota.jieli;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.impl.RcspAuth;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.dravanex.scale.measure.ble.va.ScaleVAManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;

public class JieLiOtaManager extends BluetoothOTAManager {

    /**
     * Set once step-one progress reaches 99 and the synthetic 100 has been sent; after that,
     * further step-one progress is dropped. It is never reset, so a new upgrade needs a new
     * instance.
     */
    private boolean hasNoticeStepOne100;

    /**
     * Payload bytes per write: the negotiated MTU minus 3, or 20. It stays zero until
     * notifyMtuChange runs, and sendDataToDevice then falls back to 20.
     */
    private int useMtu;

    private final QNOtaLogger otaLogger;

    private final Context mContext;

    /**
     * Identity hash of the newest instance, shared by all instances; checkIfShouldNotice compares
     * against it so that a superseded manager's callbacks are ignored.
     */
    public static int NOW_HASH_CODE;


    public JieLiOtaManager(String tag) {
        // OtaEventUtil.ctx must be assigned before construction, because it is handed to the
        // superclass here.
        super(OtaEventUtil.ctx);
        NOW_HASH_CODE = System.identityHashCode(this);
        mContext = context;

        otaLogger = new QNOtaLogger(tag);
        registerBluetoothCallback(new BtEventCallback() {
            @Override
            public void onConnection(BluetoothDevice device, int status) {
                if (!checkIfShouldNotice()) {
                    return;
                }
                otaLogger.e("杰理SDK回调 onConnection " + status);
                super.onConnection(device, status);
                // The connection event follows notifyMtuChange's onBtDeviceConnection call, so the
                // upgrade starts only after the MTU and the configuration are set.
                realStartOTA();
            }
        });
    }

    /**
     * 获取杰理ota相关sdk执行器
     */
    private ScaleVAManager getJieLiBleOtaExecutor() {
        return ScaleVAManagerService.getInstance(mContext).getVAManager();
    }


    /**
     * 因为有一些静态变量 要做校验 当创建了新的实例后 旧实例停止所有的内部调用
     */
    private boolean checkIfShouldNotice() {

        int thisHashCode = System.identityHashCode(this);
        if (thisHashCode != NOW_HASH_CODE) {
            otaLogger.e("JieLiOtaManager thisHashCode " + thisHashCode + " NOW_HASH_CODE " + NOW_HASH_CODE);
            otaLogger.e("JieLiOtaManager 有差异，不处理！");
            return false;
        }
        return true;
    }


    /**
     * 蓝牙连接 onConnection 回调后， 可以设置相关配置参数进行ota
     */
    public void realStartOTA() {
        otaLogger.e("JieLiOtaManager realStartOTA");

        // A repeated connection callback must not start a second upgrade while the SDK still
        // reports one in progress.
        if (isOTA()) {
            otaLogger.e("JieLiOtaManager 已在流程，提前返回");
            return;
        }

        //设置杰理ota文件数据
        getBluetoothOption().setFirmwareFileData(OtaEventUtil.otaData);

        // Each callback first checks that this is still the current instance and then forwards to
        // OtaEventUtil. Cancel and error both end as a failure; cancel passes null, so the default
        // code is used.
        startOTA(new IUpgradeCallback() {
            @Override
            public void onStartOTA() {
                if (!checkIfShouldNotice()) {
                    return;
                }
                otaLogger.e("杰理SDK回调 onStartOTA");
                OtaEventUtil.onOtaUpgrading();
            }

            @Override
            public void onProgress(int type, float progressValue) {
                if (!checkIfShouldNotice()) {
                    return;
                }
                otaLogger.e("杰理SDK回调 onProgress type" + type + "  progress " + progressValue);
                int progress = (int) progressValue;

                // Once the synthetic 100 for step one has been sent, later step-one values are
                // dropped so the listener never sees step one again.
                if (type == 0 && hasNoticeStepOne100) return;

                OtaEventUtil.onOtaProgress(progress, JieLiOtaStep.createByValue(type));
                // Example: type 0 with 99.6 truncates to 99. It is reported as 99, which also sets
                // OtaEventUtil's reconnect flag, and then a single 100 follows.
                if (type == 0 && progress == 99) {
                    hasNoticeStepOne100 = true;
                    OtaEventUtil.noticeStepOne100();
                }
            }

            @Override
            public void onStopOTA() {
                if (!checkIfShouldNotice()) {
                    return;
                }
                otaLogger.e("杰理SDK回调 onStopOTA");
                OtaEventUtil.onOtaEnd();
            }

            @Override
            public void onNeedReconnect(String address, boolean isNewReconnectWay) {

            }

            @Override
            public void onCancelOTA() {
                if (!checkIfShouldNotice()) {
                    return;
                }
                otaLogger.e("杰理SDK回调 onCancelOTA");
                OtaEventUtil.onOtaFail(null);
            }

            @Override
            public void onError(BaseError baseError) {

                if(!checkIfShouldNotice()) {
                    return;
                }

                otaLogger.e("杰理SDK回调 onError " + baseError);
                OtaEventUtil.onOtaFail(baseError.getCode());
            }
        });
    }


    /**
     * 从服务获取目标设备
     */
    @Override
    public BluetoothDevice getConnectedDevice() {
        return ScaleVAManagerService.getInstance(mContext).getTargetDevice();
    }


    @Override
    public BluetoothGatt getConnectedBluetoothGatt() {
        ScaleVAManager vaManager = getJieLiBleOtaExecutor();
        return vaManager.getBluetoothGatt();
    }

    /**
     * 杰理 不执行连接
     *
     * @param device
     */
    @Override
    public void connectBluetoothDevice(BluetoothDevice device) {

    }

    /**
     * 杰理 不执行断开
     *
     * @param device
     */
    @Override
    public void disconnectBluetoothDevice(BluetoothDevice device) {

    }


    /**
     * 按 mtu 分包写入数据
     *
     * @param device
     * @param data
     * @return 是否有执行器可以写入
     */
    @Override
    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        // Returns false without writing when the service has no executor. Empty data writes
        // nothing but still returns true.
        boolean canExecuteWrite = getJieLiBleOtaExecutor() != null;
        if (canExecuteWrite) {

            int chunkSize = useMtu > 0 ? useMtu : 20;

            int length = data.length;
            // Example: a useMtu of 182 and 400 bytes give 2 full chunks of 182 and a 36-byte tail
            // copied from offset 364.
            int chunkCount = length / chunkSize;
            int leftLength = length % chunkSize;

            for (int i = 0; i < chunkCount; i++) {
                byte[] chunk = new byte[chunkSize];
                System.arraycopy(data, i * chunkSize, chunk, 0, chunkSize);
                getJieLiBleOtaExecutor().writeOtaData(chunk);
            }

            if (leftLength != 0) {
                byte[] chunk = new byte[leftLength];
                System.arraycopy(data, length - leftLength, chunk, 0, leftLength);
                getJieLiBleOtaExecutor().writeOtaData(chunk);
            }

        }

        return canExecuteWrite;
    }


    /**
     * 把设备回复的数据交给杰理sdk
     *
     * @param data
     */
    public void onGetReceiveDeviceData(byte[] data) {
        // Passes device replies to the superclass, tagged with the service's current target
        // device.
        onReceiveDeviceData(getConnectedDevice(), data);
    }


    /**
     * 配置杰理ota参数
     */
    public void setJieLiOtaConfig() {
        BluetoothOTAConfigure config = new BluetoothOTAConfigure();
        config.setPriority(0);//ota优先级为0
        config.setUseReconnect(true);//使用回连
        config.setUseAuthDevice(true);//使用身份认证
        config.setUseJLServer(false);//不使用杰理服务
        config.setTimeoutMs(10000);//执行ota 的超时 目前传10秒
        configure(config);
        // The operation timeout and the RcspAuth authentication timeout are both 10 seconds.
        RcspAuth.setAuthTimeout(10000L);
    }


    public void notifyMtuChange(BluetoothGatt gatt, int mtu, int gattStatus) {
        // Subtracts the 3-byte ATT header, so a negotiated 185 gives 182 bytes per write; a failed
        // negotiation falls back to 20. Configuration is applied before the connection signal that
        // leads to realStartOTA.
        int useMtu = (gattStatus == BluetoothGatt.GATT_SUCCESS) ? mtu - 3 : 20;
        otaLogger.d("useMtu: " + useMtu);
        this.useMtu = useMtu;
        //先配置对应的相关参数
        setJieLiOtaConfig();
        // 通知杰理sdk 设备已连接 可以开始ota了
        onBtDeviceConnection(getConnectedDevice(), 1);
        //把 mtu 变化告知杰理sdk
        onMtuChanged(gatt, useMtu, gattStatus);
    }
}
