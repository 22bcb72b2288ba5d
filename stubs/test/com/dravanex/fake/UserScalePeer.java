package com.dravanex.fake;

import static com.dravanex.scale.measure.ble.ScaleBleService.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Test stand-in: a user scale (WSP or VA), the answerer of a {@link ScaleGattPeer}. Eight
 * slots with a key: register takes the next free one (refused when full), visit/switch check the key,
 * delete frees slots, sync needs the slot in use (0 = visitor); CMD_CONFIG gets version, functions
 * and battery; the rest is answered; OTA blocks are kept and acked, except {@link #refuseOtaBlock}:
 * WSP CMD_OTA_BLOCKs, and the JieLi stand-in's frames in CMD_JIELI_OTA (each acked 0xAC, command,
 * status in CMD_JIELI_OTA_DATA; refuseOtaBlock counts its DATA frames 0xB1 from 0).
 */
public class UserScalePeer implements ScaleGattPeer.Answerer {

    /** Key of slot 1..8; 0 = free. */
    public final int[] keys = new int[9];
    public int refuseOtaBlock = -1;
    /** The firmware blocks received, in order. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** Slot in use, 0 = visitor, -1 = none. */
    private int slot = -1;
    private int jieLiBlock;

    @Override
    public List<byte[]> answer(int cmd, byte[] p) {
        switch (cmd) {
            case CMD_CONFIG:
                return Arrays.asList(frame(CMD_SCALE_INFO, (byte) 3), frame(CMD_SUPPORT_FUNCTIONS, (byte) 3),
                        frame(CMD_BATTERY, (byte) 80, (byte) 0));
            case CMD_USER_REGISTER: {
                int free = 1;
                while (free <= 8 && keys[free] != 0) free++;
                if (free > 8) return one(CMD_REGISTER_RESULT, 0, 0);
                keys[slot = free] = u16(p, 0);
                return one(CMD_REGISTER_RESULT, 1, free);
            }
            case CMD_USER_VISIT: case CMD_SWITCH_USER: {
                boolean ok = p[0] >= 1 && p[0] <= 8 && keys[p[0]] != 0 && keys[p[0]] == u16(p, 1);
                if (ok) slot = p[0];
                return one(CMD_VISIT_RESULT, ok ? 1 : 2);
            }
            case CMD_USER_VISITOR: slot = 0; return null;
            case CMD_USER_DELETE: {
                boolean ok = true;
                for (int i = 1; i <= p[0]; i++) {
                    if (p[i] < 1 || p[i] > 8) ok = false; else keys[p[i]] = 0;
                }
                return one(CMD_DELETE_RESULT, ok ? 1 : 0);
            }
            case CMD_USER_SYNC: return one(CMD_SYNC_RESULT, p[0] == slot && (slot == 0 || keys[slot] != 0) ? 1 : 0);
            case CMD_WIFI:
                return Arrays.asList(frame(CMD_WIFI_STATE, (byte) 20), frame(CMD_WIFI_STATE, (byte) (p[0] > 0 ? 22 : 21)));
            case CMD_LOCATION: return one(CMD_LOCATION_RESULT, 1);
            case CMD_READ_SN: return Arrays.asList(frame(CMD_SN, "SN0001".getBytes()));
            case CMD_RESET: Arrays.fill(keys, 0); return one(CMD_RESET_RESULT, 1);
            case CMD_IDENTIFY_WEIGHT: return one(CMD_IDENTIFY_RESULT, slot > 0 ? 1 : 0);
            case CMD_SCALE_SETTINGS: case CMD_FAT_SWITCH: case CMD_BABY_SWITCH: return one(CMD_SETTINGS_RESULT, 1);
            case CMD_OTA_BLOCK: {
                int block = u16(p, 0);
                if (block == refuseOtaBlock) return one(CMD_OTA_ACK, 1);
                if (block != 0xFFFF) firmware.write(p, 2, p.length - 2);
                return one(CMD_OTA_ACK, 0);
            }
            case CMD_JIELI_OTA: {
                boolean data = p[0] == (byte) 0xB1, refused = data && jieLiBlock++ == refuseOtaBlock;
                if (data && !refused) firmware.write(p, 5, p.length - 5);
                return one(CMD_JIELI_OTA_DATA, 0xAC, p[0], refused ? 1 : 0);
            }
            default: return null;
        }
    }

    private static List<byte[]> one(int cmd, int... values) {
        byte[] payload = new byte[values.length];
        for (int i = 0; i < values.length; i++) payload[i] = (byte) values[i];
        return Arrays.asList(frame(cmd, payload));
    }

    private static int u16(byte[] p, int i) {
        return (p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8;
    }
}
