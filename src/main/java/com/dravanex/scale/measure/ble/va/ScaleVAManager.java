package com.dravanex.scale.measure.ble.va;

import android.content.Context;

import app.filedata.QNLogger;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.ota.jieli.JieLiOtaManager;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.wsp.ble.UserScaleBleService;

/**
 * The connection to a VA user scale (decoder types 128/129/134/143), held by
 * {@link ScaleVAManagerService}: the user-scale connection of {@link UserScaleBleService} plus
 * switching the user and the baby-carrying mode, and the OTA data path used by
 * {@link com.dravanex.scale.ota.jieli.JieLiOtaManager} (CMD_JIELI_OTA_DATA and CMD_NEED_FIRMWARE
 * arrive at {@link #onJieLiOtaData} and {@link #onNeedFirmware}).
 */
public class ScaleVAManager extends UserScaleBleService {

    private static final String TAG = "ScaleVAManager";


    ScaleVAManager(Context context, BleScale scale, BleUser user) {
        super(context, scale, user, true);
    }

    void open() {
        connect();
    }

    /** Makes {@code user} the scale's user (CMD_SWITCH_USER [index][u16 key]); the scale answers as to a visit. */
    boolean switchUser(BleUser user) {
        int key = user.getUserKey();
        if (!writeFrame(CMD_SWITCH_USER, (byte) user.getUserIndex(), (byte) key, (byte) (key >> 8))) {
            return false;
        }
        this.user = user;
        return true;
    }

    boolean setBabyCarryingModel(boolean open) {
        return writeFrame(CMD_BABY_SWITCH, (byte) (open ? 1 : 0));
    }

    /** Writes one block of OTA data (at most one MTU payload) to the scale, as a CMD_JIELI_OTA frame. */
    public void writeOtaData(byte[] data) {
        if (!writeFrame(CMD_JIELI_OTA, data)) {
            QNLogger.warn(TAG, "JieLi OTA block of " + data.length + " bytes not written: not connected");
        }
    }

    @Override
    protected void onFrame(int cmd, byte[] payload) {
        if (cmd == CMD_JIELI_OTA_DATA) {
            onJieLiOtaData(payload);
        } else if (cmd == CMD_NEED_FIRMWARE) {
            onNeedFirmware();
        } else {
            super.onFrame(cmd, payload);
        }
    }

    /** JieLi OTA bytes from the scale (CMD_JIELI_OTA_DATA); the VA OTA passes them to its OTA manager. */
    protected void onJieLiOtaData(byte[] data) {
        JieLiOtaManager ota = ScaleVAManagerService.getInstance(context).otaManager;
        if (ota != null) {
            ota.onGetReceiveDeviceData(data);
            return;
        }
        QNLogger.info(TAG, "JieLi OTA data, " + data.length + " bytes, no OTA manager attached");
    }

    /** The scale asks for a firmware (CMD_NEED_FIRMWARE): EVENT_SCALE_NOW_IN_OTA, once until an OTA ends. */
    protected void onNeedFirmware() {
        QNLogger.info(TAG, "scale " + mac + " needs a firmware");
        OtaEventUtil.ctx = context;
        OtaEventUtil.noticeNeedOTAFile();
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        ScaleVAManagerService.getInstance(context).onDisconnected(this);
    }
}
