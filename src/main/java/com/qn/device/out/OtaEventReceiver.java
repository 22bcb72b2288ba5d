package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qn.device.listener.QNBleOTAListener;

import app.filedata.QNLogger;

/**
 * Turns the firmware-update broadcasts (action_ota_*) and the connection error broadcast into
 * {@link QNBleOTAListener} callbacks for the device being updated.
 */
public class OtaEventReceiver extends BroadcastReceiver {

    private static final String TAG = "OtaEventReceiver";

    /**
     * Progress broadcasts carry no stage, so they are reported as stage 1 (the transfer stage);
     * the two-stage updates report through the connection's own OTA listener instead.
     */
    private static final int PROGRESS_STAGE = 1;

    private final QNBleOTAListener otaListener;
    private QNBleDevice device;

    public OtaEventReceiver(QNBleOTAListener otaListener) {
        this.otaListener = otaListener;
    }

    /** The device being updated; broadcasts for any other address are ignored. */
    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public QNBleOTAListener getOtaListener() {
        return otaListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || null == intent.getAction()) return;

        if (device == null) {
            QNLogger.error(TAG, "no device set, broadcast dropped: " + intent.getAction());
            return;
        }
        if (otaListener == null) {
            QNLogger.error(TAG, "no OTA listener, broadcast dropped: " + intent.getAction());
            return;
        }
        String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        if (address == null || !address.equals(device.getMac())) {
            return;
        }

        switch (intent.getAction()) {
            case "action_ota_start":
                QNLogger.info(TAG, "OTA started for " + address);
                otaListener.onOTAStart(device);
                break;
            case "action_ota_upgrading":
                QNLogger.info(TAG, "OTA upgrading " + address);
                otaListener.onOTAUpgrading(device);
                break;
            case "action_ota_progress": {
                int progress = intent.getIntExtra("extra_ota_progress", 0);
                otaListener.onOTAProgress(device, progress, PROGRESS_STAGE);
            }
            break;
            case "action_ota_completed":
                QNLogger.info(TAG, "OTA completed for " + address);
                otaListener.onOTACompleted(device);
                break;
            case "action_ota_failed": {
                int errorCode = intent.getIntExtra("extra_ota_error_code", 0);
                QNLogger.error(TAG, "OTA failed for " + address + ", code " + errorCode);
                otaListener.onOTAFailed(device, errorCode);
            }
            break;
            case "com.dravanex.ble.BROADCAST_ERROR": {
                // A connection error of the device being updated ends any update, so it is
                // reported as a failed update with the connection's error code.
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                QNLogger.error(TAG, "connection error during OTA for " + address + ", code " + errorCode);
                otaListener.onOTAFailed(device, errorCode);
            }
            break;
            default:
                break;
        }
    }
}
