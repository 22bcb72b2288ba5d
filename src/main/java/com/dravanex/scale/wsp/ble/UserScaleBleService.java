/*
 * Shared connection logic for user-managing scales. The constructor keeps the scale, the user and
 * the VA flag. onReady then writes a fixed series of frames without waiting for any answer.
 * onFrame turns each answer into a broadcast whose action name depends on the VA flag, and it
 * passes unknown commands to the superclass. Delete answers pair with their requests through a
 * FIFO queue. A WSP firmware upgrade advances one block per acknowledgement, and a disconnect
 * empties the queue and reports a running upgrade as failed.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;

import app.filedata.QNLogger;

import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.WspCustomConfig;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * What the user-managing scale connections share (old and new WSP, VA): on ready it sends what
 * QNBleApi put into the BleScale, the BleUser and {@link WspUserDeleteConfig}, and it turns the
 * scale's answers into the broadcasts that ScaleEventReceiver and OtaEventReceiver handle.
 */
public abstract class UserScaleBleService extends ScaleBleService {

    /**
     * Log tag for the OTA warning and error below.
     */
    private static final String TAG = "UserScaleBleService";

    /** Firmware bytes per CMD_OTA_BLOCK, so that a block frame fits a 20-byte write. */
    public static final int OTA_BLOCK_SIZE = 15;

    /** VA scales answer with the VA_USER_* actions, WSP scales with the GET_USER_* ones. */
    private final boolean va;
    /** Per CMD_USER_DELETE awaiting its answer: true = chosen by the app (a "defined" delete). */
    private final Queue<Boolean> pendingDeletes = new ConcurrentLinkedQueue<>();
    /** The firmware being sent; null while no OTA runs. */
    private byte[] ota;
    /**
     * Index of the block last written and awaiting its ack. It equals otaBlocks() once the end
     * frame (block 0xFFFF) has been written, so the next good ack completes the OTA.
     */
    private int otaBlock;

    /**
     * The scale must be non-null because its MAC is read first. The user may be null: every use
     * below checks for that, and sync runs only after such a check.
     */
    protected UserScaleBleService(Context context, BleScale scale, BleUser user, boolean va) {
        super(context, scale.getMac());
        this.scale = scale;
        this.user = user;
        this.va = va;
    }

    @Override
    protected void onReady() {
        // After the superclass's own ready handling, the steps run in this order: queued deletes,
        // user identification, Wi-Fi, location, serial-number read, settings, then OTA. Return
        // values of these writes are ignored.
        super.onReady();
        List<VisitUser> delete = WspUserDeleteConfig.getInstance().getDeleteUser();
        if (!delete.isEmpty()) {
            // The queued deletes are taken only once. The config is cleared before the write, so
            // they are not sent again on a later ready even if this write fails.
            WspUserDeleteConfig.getInstance().setDeleteUser(null);
            // Each user index is narrowed to one byte. For example, indexes 2 and 5 give slots {2,
            // 5}, and sendDelete prefixes the count, making the payload {2, 2, 5}.
            byte[] slots = new byte[delete.size()];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = (byte) delete.get(i).getUserIndex();
            }
            // Passing false marks the delete as not the app's choice. Its answer goes to the
            // GET_USER_DELETE broadcast unless the scale replies with CMD_DEFINED_DELETE_RESULT.
            sendDelete(slots, false);
        }
        if (user != null) {
            int index = user.getUserIndex();
            int key = user.getUserKey();
            // Visitor mode wins. Next, a slot from 1 to 8 means a visit with the key little-endian
            // (slot 3, key 0x1234 gives 3, 0x34, 0x12). Otherwise a key of at least 1 registers
            // the user. With neither, no user frame is sent.
            if (user.isVisitorMode()) {
                writeFrame(CMD_USER_VISITOR);
            } else if (index >= 1 && index <= 8) {
                writeFrame(CMD_USER_VISIT, (byte) index, (byte) key, (byte) (key >> 8));
            } else if (key >= 1) {
                writeFrame(CMD_USER_REGISTER, (byte) key, (byte) (key >> 8));
            }
        }
        sendWifi();
        // Both coordinates must be non-empty; a blank latitude or longitude skips the location
        // frame entirely.
        if (scale.isSupportBow() && notEmpty(scale.getLatitude()) && notEmpty(scale.getLongitude())) {
            writeFrame(CMD_LOCATION, strings(scale.getLatitude(), scale.getLongitude()));
        }
        // The serial number is requested only when the scale both asks for it and supports the WSP
        // read.
        if (scale.isReadSN() && scale.isSupportWSPReadSN()) {
            writeFrame(CMD_READ_SN);
        }
        // The 16-bit flags are split around the other fields. For flags 0x18B the bytes are 0x8B,
        // the fat grade (0 without a user), the buzzer byte, then 0x01.
        int flags = settingsFlags();
        writeFrame(CMD_SCALE_SETTINGS, (byte) flags, (byte) (user == null ? 0 : user.getFatGrade()),
                (byte) buzzer(), (byte) (flags >> 8));
        WspOTAInfo info = scale.getWspOTAInfo();
        // OTA runs only on non-VA scales with a non-empty image. The start broadcast goes out
        // before the first block is written.
        if (!va && info != null && info.getOTAData() != null && info.getOTAData().length > 0) {
            ota = info.getOTAData();
            otaBlock = 0;
            broadcast(new Intent("action_ota_start"));
            sendOtaBlock();
        }
    }

    /**
     * CMD_CONFIG's flags with closeMeasureFat from the WSP/VA custom config when there is one,
     * babyMeasure from the VA custom config (when the scale can) and buzzer = switched on; bit 8
     * effectDurable (CMD_SCALE_SETTINGS' last byte).
     */
    private int settingsFlags() {
        // Mask 0x3E keeps only bits 1 to 5 of the superclass's flags. Bit 0 and bits 6 and up are
        // decided below.
        int flags = configFlags() & 0x3E;
        WspCustomConfig wsp = user == null ? null : user.getWspCustomConfig();
        VaCustomConfig vaConfig = user == null ? null : user.getVaCustomConfig();
        // For closing fat measurement, the VA config overrides the WSP config, which overrides the
        // user's own close-body-fat flag. For durability, the VA config overrides the WSP config,
        // and the default is false.
        boolean closeFat = vaConfig != null ? vaConfig.isCloseMeasureFat()
                : wsp != null ? wsp.isCloseMeasureFat() : user != null && user.isCloseMeasureBodyFat();
        boolean durable = vaConfig != null ? vaConfig.isEffectDurable() : wsp != null && wsp.isEffectDurable();
        // Baby measurement needs both the user's option and the scale's support.
        boolean baby = vaConfig != null && vaConfig.isBabyMeasure() && scale.isVaSupportBabyMeasure();
        // Example: configFlags gives 0x0A, closeFat is true, baby is false, the buzzer is enabled
        // and durable is true. Then 0x0A | 1 | 0x80 | 0x100 = 0x18B. A disabled buzzer leaves 0x80
        // clear and shows only in the buzzer byte, as 1.
        return flags | (closeFat ? 1 : 0) | (baby ? 0x40 : 0) | (buzzer() == 2 ? 0x80 : 0) | (durable ? 0x100 : 0);
    }

    /** The buzzer byte: 0 = leave as is, 1 = off, 2 = on (VaScaleConfig). */
    private int buzzer() {
        // A null user or a null scale config counts as NO_SET and yields 0.
        Buzzer b = user == null || user.getVaScaleConfig() == null ? Buzzer.NO_SET
                : user.getVaScaleConfig().getBuzzerSetting();
        return b == Buzzer.DISABLE ? 1 : b == Buzzer.ENABLE ? 2 : 0;
    }

    private void sync(int index) {
        // Height, age, gender and athlete type are each cut to their low byte, in that order after
        // the slot.
        writeFrame(CMD_USER_SYNC, (byte) index, (byte) user.getHeight(), (byte) user.calcAge(),
                (byte) user.getGender(), (byte) user.getAthleteType());
    }

    private boolean sendDelete(byte[] slots, boolean defined) {
        byte[] payload = new byte[slots.length + 1];
        payload[0] = (byte) slots.length;
        System.arraycopy(slots, 0, payload, 1, slots.length);
        pendingDeletes.add(defined); // before the write: the answer may come back at once
        // A failed write takes its queue entry back out, so later answers still line up with their
        // requests. The payload is the count byte followed by the slots.
        if (!writeFrame(CMD_USER_DELETE, payload)) {
            pendingDeletes.remove(defined);
            return false;
        }
        return true;
    }

    /** Deletes the users in these slots (the app's choice). @return false when not connected */
    public boolean deleteUsers(List<Integer> userIndexes) {
        // A null or empty list returns false without writing, so false can also mean there was
        // nothing to delete.
        if (userIndexes == null || userIndexes.isEmpty()) {
            return false;
        }
        byte[] slots = new byte[userIndexes.size()];
        for (int i = 0; i < slots.length; i++) {
            // Each Integer is unboxed, so a null element throws NullPointerException, and then it
            // is narrowed to one byte.
            slots[i] = (byte) (int) userIndexes.get(i);
        }
        return sendDelete(slots, true);
    }

    /** Sends the weight (kg) by which the scale recognises the current user. @return false when not connected */
    public boolean sendIdentifyWeight(double weight) {
        // The weight becomes hundredths of a kilogram, little-endian: 65.5 kg gives 6550 = 0x1996,
        // sent as 0x96, 0x19. Zero, negative, or above 655.35 kg returns false before any write.
        int w = (int) Math.round(weight * 100);
        return weight > 0 && w <= 0xFFFF && writeFrame(CMD_IDENTIFY_WEIGHT, (byte) w, (byte) (w >> 8));
    }

    /** Switches fat and eight-electrode body-part measurement. @return false when not connected */
    public boolean sendFatSwitch(boolean openFat, boolean openEightBodyPart) {
        // Each switch is one byte, 1 for on and 0 for off, with fat first.
        return writeFrame(CMD_FAT_SWITCH, (byte) (openFat ? 1 : 0), (byte) (openEightBodyPart ? 1 : 0));
    }

    @Override
    protected void onFrame(int cmd, byte[] p) {
        // b0 is the first payload byte, unsigned. An empty answer reads as 0, so every b0 == 1
        // success test below fails on it.
        int b0 = p.length > 0 ? p[0] & 0xFF : 0;
        switch (cmd) {
            case CMD_REGISTER_RESULT: {
                // The second byte is the slot the scale assigned, or -1 when the answer has only
                // one byte.
                int index = p.length > 1 ? p[1] & 0xFF : -1;
                send(va ? "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA"
                        : "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA", new Intent().putExtra(
                        "com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA", new UserRegisterResult(b0 == 1, index)));
                // On success the slot is stored in the user. The user-info sync then follows when
                // requested.
                if (b0 == 1 && user != null) {
                    user.setUserIndex(index);
                    if (user.isNeedSyncUserInfo()) {
                        sync(index);
                    }
                }
                return;
            }
            case CMD_VISIT_RESULT:
                send(va ? "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA"
                        : "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA", new Intent().putExtra(
                        "com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA", new UserVisitResult(b0)));
                // After a successful visit the user's data is synced, except in visitor mode,
                // which has no slot of its own.
                if (b0 == 1 && user != null && user.isNeedSyncUserInfo() && !user.isVisitorMode()) {
                    sync(user.getUserIndex());
                }
                return;
            case CMD_DELETE_RESULT:
            case CMD_DEFINED_DELETE_RESULT: {
                // poll takes the oldest pending delete. It is null when none is queued (for
                // example, after a disconnect cleared the queue), and null counts as not defined.
                Boolean defined = pendingDeletes.poll();
                // VA scales always get the defined-delete result under the VA action. For WSP,
                // either the answer command or the queued flag selects the defined broadcast.
                if (va) {
                    send("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA", new Intent().putExtra(
                            "com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA", new UserDefinedDeleteResult(b0 == 1)));
                } else if (cmd == CMD_DEFINED_DELETE_RESULT || Boolean.TRUE.equals(defined)) {
                    send("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA", new Intent().putExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA",
                            new UserDefinedDeleteResult(b0 == 1)));
                } else {
                    send("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA", new Intent().putExtra(
                            "com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA", new UserDeleteResult(b0)));
                }
                return;
            }
            case CMD_SYNC_RESULT:
                send("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE", new Intent().putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", b0 == 1));
                return;
            case CMD_LOCATION_RESULT:
                send("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION", new Intent().putExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", b0 == 1));
                return;
            case CMD_SN: {
                // The whole payload is read as ASCII and trimmed of surrounding spaces and control
                // characters.
                String sn = new String(p, StandardCharsets.US_ASCII).trim();
                if (scale.isSupportBow()) {
                    send("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN", new Intent().putExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN", sn));
                } else {
                    send("com.dravanex.scale.constant.BROADCAST_GET_SN", new Intent().putExtra("com.dravanex.scale.constant.EXTRA_GET_SN", sn));
                }
                return;
            }
            case CMD_RESET_RESULT:
                send("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT", new Intent().putExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT", b0 == 1));
                return;
            case CMD_IDENTIFY_RESULT:
                send("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT", new Intent().putExtra("com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", b0 == 1));
                return;
            case CMD_SETTINGS_RESULT:
                send("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT", new Intent().putExtra("com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT", b0 == 1));
                return;
            case CMD_SCALE_INFO:
                // The BLE version comes from the first payload byte only.
                send("com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_INFO", new Intent().putExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", b0));
                return;
            case CMD_SUPPORT_FUNCTIONS:
                // Bit 0 of the first byte flags fat-measurement control and bit 1 flags
                // identify-weight support.
                send("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION", new Intent()
                        .putExtra("extra_is_support_control_fat_measurement", (b0 & 1) != 0)
                        .putExtra("extra_is_support_identify_weight", (b0 & 2) != 0));
                return;
            case CMD_OTA_ACK:
                onOtaAck(b0);
                return;
            default:
                super.onFrame(cmd, p);
        }
    }

    /**
     * setAction returns the same intent, so the action is set on it just before broadcasting.
     */
    private void send(String action, Intent intent) {
        broadcast(intent.setAction(action));
    }

    // ---- WSP OTA: blocks of OTA_BLOCK_SIZE bytes, each acknowledged; block 0xFFFF [u16 version] ends it ----

    private int otaBlocks() {
        // Ceiling division: a 31-byte image gives (31 + 14) / 15 = 3 blocks, of 15, 15 and 1
        // bytes.
        return (ota.length + OTA_BLOCK_SIZE - 1) / OTA_BLOCK_SIZE;
    }

    private void sendOtaBlock() {
        if (otaBlock >= otaBlocks()) {
            int ver = scale.getWspOTAInfo().getOTAVer();
            // End frame: block number 0xFFFF, then the version little-endian, so version 0x0203 is
            // sent as FF FF 03 02.
            writeFrame(CMD_OTA_BLOCK, (byte) 0xFF, (byte) 0xFF, (byte) ver, (byte) (ver >> 8));
            return;
        }
        int from = otaBlock * OTA_BLOCK_SIZE;
        // The block number goes first, little-endian, then up to 15 image bytes. Block 2 of a
        // 31-byte image starts at byte 30 and carries 1 byte, in a 3-byte payload.
        byte[] payload = new byte[Math.min(OTA_BLOCK_SIZE, ota.length - from) + 2];
        payload[0] = (byte) otaBlock;
        payload[1] = (byte) (otaBlock >> 8);
        System.arraycopy(ota, from, payload, 2, payload.length - 2);
        writeFrame(CMD_OTA_BLOCK, payload);
    }

    private void onOtaAck(int status) {
        // A nonzero status fails the OTA. A good ack after the end frame completes it, and any
        // other good ack advances one block.
        if (ota == null) {
            QNLogger.warn(TAG, "OTA ack without an OTA");
        } else if (status != 0) {
            otaFailed(status);
        } else if (otaBlock >= otaBlocks()) {
            ota = null;
            broadcast(new Intent("action_ota_completed"));
        } else {
            if (otaBlock == 0) {
                // The upgrading broadcast goes out once, on the first block's ack.
                broadcast(new Intent("action_ota_upgrading"));
            }
            otaBlock++;
            // Progress uses integer division: with 3 blocks the acks report 33, 66 and then 100,
            // after which the end frame still has to be acknowledged.
            broadcast(new Intent("action_ota_progress").putExtra("extra_ota_progress", otaBlock * 100 / otaBlocks()));
            sendOtaBlock();
        }
    }

    private void otaFailed(int code) {
        // The image is dropped first, so any ack that arrives later is only logged as a warning.
        ota = null;
        QNLogger.error(TAG, "OTA failed at block " + otaBlock + ", code " + code);
        broadcast(new Intent("action_ota_failed").putExtra("extra_ota_error_code", code));
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        // Pending deletes are cleared so stale entries cannot pair with answers that arrive later.
        // A running OTA is reported failed with GATT_FAILURE as its code.
        pendingDeletes.clear();
        if (ota != null) {
            otaFailed(BluetoothGatt.GATT_FAILURE);
        }
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
