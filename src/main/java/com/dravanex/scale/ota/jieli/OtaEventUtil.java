/*
 * Holds OTA session state in static fields shared with the manager, and turns SDK events into
 * calls on a single OtaListener. Progress, step and reconnect flags update as events arrive. A
 * failure or end reports to the listener, drops it and resets the session through release. ctx
 * must be set before any service lookup, and reconnect tasks run on the main thread.
 */
package com.dravanex.scale.ota.jieli;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;

public class OtaEventUtil {

    private static final String TAG = "OtaEventUtil";

    private static final QNOtaLogger otaLogger = new QNOtaLogger(null);

    public static Context ctx;
    public static boolean otaNeedReconnect;
    public static JieLiOtaStep otaStep = JieLiOtaStep.NONE;
    public static int firstStepProgress;
    public static int secondStepProgress;

    public static boolean hasSendNeedOta;
    public static byte[] otaData;
    public static boolean isInOta;

    public static OtaListener otaListener;

    private static Runnable reConnectRunnable;
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static void removeReConnectTask() {
        otaNeedReconnect = false;
        otaLogger.e(TAG, "removeReConnectTask otaNeedReconnect "+ otaNeedReconnect);
        mHandler.removeCallbacks(reConnectRunnable);
    }

    /**
     * Only one reconnect task is pending at a time: the previous one is removed before the new one
     * is posted, 700 ms later, on the main looper.
     */
    public static void startReConnect(Runnable runnable) {
        mHandler.removeCallbacks(reConnectRunnable);
        reConnectRunnable = runnable;
        otaLogger.e(TAG, "添加重连任务!");
        mHandler.postDelayed(reConnectRunnable, 700);
    }


    private static ScaleVAManagerService getVaService() {
        return ScaleVAManagerService.getInstance(ctx);
    }

    public static void onOtaStart() {
        otaLogger.e(TAG, "onOtaStart");
        isInOta = true;
        if (otaListener != null) {
            otaListener.onOtaStart(getVaService().getScale());
        }
        otaNeedReconnect = false;
    }

    public static void onOtaUpgrading() {
        otaLogger.e(TAG, "onOtaUpgrading");
        isInOta = true;
        if (otaListener != null) {

            // Once step one has reported any progress, another start belongs to the stage after
            // reconnect and is not passed on. This return also leaves otaNeedReconnect unchanged.
            if (firstStepProgress > 0) {
                otaLogger.e(TAG, "onOtaUpgrading 重连二阶段 屏蔽"); //重连后的二阶段不再通知
                return;
            }

            otaListener.onOtaUpgrading(getVaService().getScale());
        }
        otaNeedReconnect = false;
    }

    static void onOtaProgress(int progress, JieLiOtaStep step) {
        otaLogger.e(TAG, "onOtaProgress " + step + " " + progress);
        isInOta = true;
        // Step one at 99 or above means the link will drop and must be reconnected. The flag is
        // recomputed on every step-one update.
        if (step == JieLiOtaStep.FIRST) {
            firstStepProgress = progress;
            //步骤一 99 表示断连 到时需要重连
            otaNeedReconnect = progress >= 99;
        } else {
            secondStepProgress = progress;
        }
        otaStep = step;
        if (otaListener != null) {
            otaListener.onOtaProgress(getVaService().getScale(), progress, step);
        }
    }

    static void noticeStepOne100() {
        try {
            if (otaListener != null) {
                otaLogger.e(TAG, "noticeStepOne100");
                otaListener.onOtaProgress(getVaService().getScale(), 100, JieLiOtaStep.FIRST);
            }
        } catch (Exception e) {
            otaLogger.e(TAG, "noticeStepOne100 error " + e);
        }
    }


    static void noticeStepTwo100() {
        try {
            if (otaListener != null) {
                otaLogger.e(TAG, "noticeStepTwo100");
                otaListener.onOtaProgress(getVaService().getScale(), 100, JieLiOtaStep.SECOND);
            }
        } catch (Exception e) {
            otaLogger.e(TAG, "noticeStepTwo100 error " + e);
        }
    }

    public static void onOtaFail(Integer errorCode) {
        otaLogger.e(TAG, "onOtaFail  errorCode " + errorCode);

        otaNeedReconnect = false;
        if (otaListener != null) {
            // A null code, as from a cancel, is reported as 5006.
            otaListener.onOtaFail(getVaService().getScale(), errorCode == null ? 5006 : errorCode);
            // The listener is dropped after the final event, so any later callback of this session
            // reaches no one.
            otaListener = null;
        }
        release();
    }

    static void onOtaEnd() {
        otaLogger.e(TAG, "onOtaEnd");
        otaNeedReconnect = false;
        if (otaListener != null) {
            // Reports step two as 100 before the end event.
            noticeStepTwo100();
            otaListener.onOtaEnd(getVaService().getScale());
            otaListener = null;
        }
        release();
    }


    /**
     * 检测当前是否处于步骤一到99后的自动重连状态，此时不通知上层需要ota文件
     */
    public static boolean shouldCheckIfNeedReconnect() {
        // True from the moment step one reaches exactly 99 until a step-two progress update or
        // release. The manager drops later step-one values, so firstStepProgress stays at 99 in
        // between.
        return firstStepProgress == 99 && otaStep == JieLiOtaStep.FIRST;
    }


    public static void noticeNeedOTAFile() {
        if (shouldCheckIfNeedReconnect()) {
            otaLogger.e(TAG, "自动重连 不发送 noticeNeedOTAFile");
            return;
        }


        // The request broadcast goes out at most once per session; release clears hasSendNeedOta
        // so the next session can send it again.
        if (!hasSendNeedOta) {
            otaLogger.e(TAG, "发送 noticeNeedOTAFile");
            hasSendNeedOta = true;
        } else {
            otaLogger.e(TAG, "已经发送过 noticeNeedOTAFile");
            return;
        }


        //通知去ota
        Intent intent = new Intent("com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA");
        BleScale target = getVaService().getScale();
        // When no scale is known, the address extra is an empty string.
        String mac = target != null ? target.getMac() : "";
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Resets the session fields to their initial values but leaves ctx, the listener and any
     * pending reconnect task untouched.
     */
    static void release() {
        isInOta = false;
        otaData = null;

        otaStep = JieLiOtaStep.NONE;
        otaNeedReconnect = false;

        firstStepProgress = 0;
        secondStepProgress = 0;
        hasSendNeedOta = false;
    }

}
