package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.UUID;

/**
 * The shared BLE connection to a scale (DESIGN §3): connects by MAC, discovers the service,
 * enables notifications on {@link #NOTIFY_UUID}, decodes notification frames, writes command frames
 * to {@link #WRITE_UUID} and sends the connection broadcasts. It is a plain class, not an Android
 * service. The static {@link #start}/{@link #stop} keep one current connection to a normal scale;
 * the user, height, tape, VA and kitchen connections extend it and add only their own frames and
 * commands.
 * <p>
 * GATT: one service {@link #SERVICE_UUID} with one notify characteristic {@link #NOTIFY_UUID} and
 * one write characteristic {@link #WRITE_UUID}. Frames:
 * {@code [command][length of the whole frame][payload…][checksum = sum of the bytes before it & 0xFF]},
 * numbers little-endian, weight in 0.01 kg.
 */
public class ScaleBleService {

    private static final String ISSUE = "Connection and measurement";

    public static final UUID SERVICE_UUID = UUID.fromString("6d0a0001-3c1e-4f5b-9a4d-2b7e8c1f0a51");
    public static final UUID NOTIFY_UUID = UUID.fromString("6d0a0002-3c1e-4f5b-9a4d-2b7e8c1f0a51");
    public static final UUID WRITE_UUID = UUID.fromString("6d0a0003-3c1e-4f5b-9a4d-2b7e8c1f0a51");

    /** The current connection to a normal scale; null while none. */
    private static ScaleBleService current;

    protected final Context context;
    protected final String mac;
    protected BluetoothGatt bluetoothGatt;

    protected ScaleBleService(Context context, String mac) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.mac = mac;
    }

    /** The GATT of this connection; null until connectGatt was called. */
    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /** Connects to {@code scale} and measures for {@code user}, replacing any current connection. */
    public static void start(Context context, BleScale scale, BleUser user) {
        throw new UnsupportedOperationException("ScaleBleService.start: issue \"" + ISSUE + "\"");
    }

    /** Disconnects the current connection; does nothing when there is none. */
    public static void stop(Context context) {
        if (current == null) {
            return;
        }
        throw new UnsupportedOperationException("ScaleBleService.stop: issue \"" + ISSUE + "\"");
    }

    /**
     * Switches fat measurement of a connected pregnancy-mode scale on or off.
     *
     * @return false when no scale is connected, else whether the command was written
     */
    public static boolean setMeasureFatMode(Context context, boolean open) {
        if (current == null) {
            return false;
        }
        throw new UnsupportedOperationException("ScaleBleService.setMeasureFatMode: issue \"" + ISSUE + "\"");
    }
}
