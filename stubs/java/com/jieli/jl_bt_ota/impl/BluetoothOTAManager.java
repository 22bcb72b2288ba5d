// Stand-in for com.jieli.jl_bt_ota.impl.BluetoothOTAManager of the JieLi OTA library
// (JieLi's jl_bt_ota AAR, not served by any registry). Only the members the SDK calls, with a
// small transfer protocol of its own (below) in place of the library's.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * Sends a firmware image to a device over a connection that the subclass owns: the subclass
 * writes with {@link #sendDataToDevice}, feeds what the device answers to
 * {@link #onReceiveDeviceData}, and reports the connection ({@link #onBtDeviceConnection}, which
 * reaches the registered {@link BtEventCallback}s) and the MTU ({@link #onMtuChanged}).
 * <p>
 * Transfer of the stand-in ({@link #startOTA}); numbers little-endian, one frame outstanding at a
 * time (each frame waits for its acknowledgement before the next is sent):
 * <pre>
 *  phone → device
 *   BEGIN  0xB0, size (4), CRC-32 of the image (4)
 *   DATA   0xB1, offset (4), image bytes…   (whole frame at most one MTU payload, default 20 bytes)
 *   END    0xB2, CRC-32 of the image (4)    (the device checks and applies the image)
 *  device → phone (acknowledgement of each frame)
 *   0xAC, command acknowledged, status (0 = accepted, else refused)
 * </pre>
 * Data from the device that does not start with 0xAC is ignored. Progress: type 0 = share of the
 * image acknowledged (0 after BEGIN, then after each DATA), type 1 = 0 when END is sent; the END
 * acknowledgement ends the upgrade with {@code onStopOTA}. Errors ({@link BaseError#getCode()}):
 * 4001 no firmware set, 4002 an upgrade already runs, 4003 the frame could not be sent,
 * 4004 the device refused a frame, 4005 no acknowledgement within the timeout
 * ({@link BluetoothOTAConfigure#setTimeoutMs}, default 10 s; timed on the main looper),
 * 4006 an acknowledgement of another command than the one outstanding.
 */
public abstract class BluetoothOTAManager {

    private static final int CMD_BEGIN = 0xB0;
    private static final int CMD_DATA = 0xB1;
    private static final int CMD_END = 0xB2;
    private static final int ACK = 0xAC;
    private static final int DATA_HEADER = 5;
    private static final int DEFAULT_BLOCK = 20;
    private static final int DEFAULT_TIMEOUT_MS = 10000;

    private static final int ERROR_NO_FIRMWARE = 4001;
    private static final int ERROR_BUSY = 4002;
    private static final int ERROR_SEND = 4003;
    private static final int ERROR_REFUSED = 4004;
    private static final int ERROR_TIMEOUT = 4005;
    private static final int ERROR_BAD_ACK = 4006;

    protected Context context;

    private final List<BtEventCallback> btCallbacks = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> pendingAcks = new ArrayDeque<>();

    private volatile BluetoothOTAConfigure option = new BluetoothOTAConfigure();
    private int blockSize = DEFAULT_BLOCK;

    /** Non-null while an upgrade runs. */
    private IUpgradeCallback upgradeCallback;
    private byte[] firmware;
    private long firmwareCrc;
    private int ackedBytes;
    private int sentEnd;
    private int awaitedCommand = -1;
    private boolean sending;
    private boolean draining;
    private int timeoutGeneration;
    private Runnable timeoutTask;

    public BluetoothOTAManager(Context context) {
        this.context = context;
    }

    /** The device being upgraded. */
    public abstract BluetoothDevice getConnectedDevice();

    /** The GATT of the device being upgraded. */
    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    /** Writes {@code data} to the device; false when it cannot be written. */
    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void registerBluetoothCallback(BtEventCallback callback) {
        if (callback != null && !btCallbacks.contains(callback)) {
            btCallbacks.add(callback);
        }
    }

    public void configure(BluetoothOTAConfigure configure) {
        if (configure != null) {
            option = configure;
        }
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return option;
    }

    /** True while an upgrade runs. */
    public synchronized boolean isOTA() {
        return upgradeCallback != null;
    }

    /** The subclass reports the device's connection state (1 = connected); passed to the callbacks. */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        for (BtEventCallback callback : btCallbacks) {
            callback.onConnection(device, status);
        }
    }

    /** The subclass reports the usable payload per write; DATA frames are cut to fit it. */
    public synchronized void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        blockSize = (status == BluetoothGatt.GATT_SUCCESS && mtu > DATA_HEADER) ? mtu : DEFAULT_BLOCK;
    }

    /** Starts sending the firmware of {@link #getBluetoothOption()} to the connected device. */
    public synchronized void startOTA(IUpgradeCallback callback) {
        if (callback == null) {
            return;
        }
        if (upgradeCallback != null) {
            callback.onError(new BaseError(ERROR_BUSY, "an upgrade is already running"));
            return;
        }
        byte[] data = option.getFirmwareFileData();
        if (data == null || data.length == 0) {
            callback.onError(new BaseError(ERROR_NO_FIRMWARE, "no firmware data set"));
            return;
        }
        upgradeCallback = callback;
        firmware = data.clone();
        CRC32 crc = new CRC32();
        crc.update(firmware);
        firmwareCrc = crc.getValue();
        ackedBytes = 0;
        sentEnd = 0;
        pendingAcks.clear();
        callback.onStartOTA();
        if (upgradeCallback != callback) {
            return;
        }
        byte[] begin = new byte[9];
        begin[0] = (byte) CMD_BEGIN;
        putInt(begin, 1, firmware.length);
        putInt(begin, 5, (int) firmwareCrc);
        transmit(CMD_BEGIN, begin);
    }

    /** The subclass hands over what the device sent. */
    public synchronized void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        if (upgradeCallback == null || data == null || data.length == 0 || (data[0] & 0xFF) != ACK) {
            return;
        }
        pendingAcks.add(data.clone());
        // An acknowledgement that arrives while a frame is being written (the device answered
        // at once) is handled after the write returns, so frames never nest.
        if (!sending) {
            drain();
        }
    }

    private void drain() {
        if (draining) {
            return;
        }
        draining = true;
        try {
            byte[] ack;
            while (upgradeCallback != null && !sending && (ack = pendingAcks.poll()) != null) {
                handleAck(ack);
            }
        } finally {
            draining = false;
        }
    }

    private void handleAck(byte[] ack) {
        if (ack.length < 3) {
            fail(ERROR_BAD_ACK, "acknowledgement too short: " + ack.length + " bytes");
            return;
        }
        int command = ack[1] & 0xFF;
        int status = ack[2] & 0xFF;
        if (command != awaitedCommand) {
            fail(ERROR_BAD_ACK, "acknowledgement of 0x" + Integer.toHexString(command)
                    + " while 0x" + Integer.toHexString(awaitedCommand) + " is outstanding");
            return;
        }
        disarmTimeout();
        awaitedCommand = -1;
        if (status != 0) {
            fail(ERROR_REFUSED, "device refused 0x" + Integer.toHexString(command) + " with status " + status);
            return;
        }
        IUpgradeCallback callback = upgradeCallback;
        switch (command) {
            case CMD_BEGIN:
                callback.onProgress(0, 0f);
                break;
            case CMD_DATA:
                ackedBytes = sentEnd;
                callback.onProgress(0, ackedBytes * 100f / firmware.length);
                break;
            case CMD_END:
            default:
                finish();
                return;
        }
        if (upgradeCallback == callback) {
            sendNext();
        }
    }

    private void sendNext() {
        int offset = ackedBytes;
        if (offset >= firmware.length) {
            IUpgradeCallback callback = upgradeCallback;
            callback.onProgress(1, 0f);
            if (upgradeCallback != callback) {
                return;
            }
            byte[] end = new byte[5];
            end[0] = (byte) CMD_END;
            putInt(end, 1, (int) firmwareCrc);
            transmit(CMD_END, end);
            return;
        }
        int length = Math.min(blockSize - DATA_HEADER, firmware.length - offset);
        byte[] frame = new byte[DATA_HEADER + length];
        frame[0] = (byte) CMD_DATA;
        putInt(frame, 1, offset);
        System.arraycopy(firmware, offset, frame, DATA_HEADER, length);
        sentEnd = offset + length;
        transmit(CMD_DATA, frame);
    }

    private void transmit(int command, byte[] frame) {
        awaitedCommand = command;
        armTimeout();
        boolean sent;
        String reason = "sendDataToDevice returned false";
        sending = true;
        try {
            sent = sendDataToDevice(getConnectedDevice(), frame);
        } catch (RuntimeException e) {
            sent = false;
            reason = "sendDataToDevice failed: " + e;
        } finally {
            sending = false;
        }
        if (upgradeCallback == null) {
            return;
        }
        if (!sent) {
            fail(ERROR_SEND, "0x" + Integer.toHexString(command) + " not sent: " + reason);
            return;
        }
        drain();
    }

    private void finish() {
        IUpgradeCallback callback = upgradeCallback;
        reset();
        if (callback != null) {
            callback.onStopOTA();
        }
    }

    private void fail(int code, String message) {
        IUpgradeCallback callback = upgradeCallback;
        reset();
        if (callback != null) {
            callback.onError(new BaseError(code, message));
        }
    }

    private void reset() {
        upgradeCallback = null;
        firmware = null;
        ackedBytes = 0;
        sentEnd = 0;
        awaitedCommand = -1;
        pendingAcks.clear();
        disarmTimeout();
    }

    private void armTimeout() {
        disarmTimeout();
        final int generation = timeoutGeneration;
        final int command = awaitedCommand;
        int configured = option.getTimeoutMs();
        final int timeoutMs = configured > 0 ? configured : DEFAULT_TIMEOUT_MS;
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                onTimeout(generation, command, timeoutMs);
            }
        };
        handler.postDelayed(timeoutTask, timeoutMs);
    }

    private void disarmTimeout() {
        timeoutGeneration++;
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    private synchronized void onTimeout(int generation, int command, int timeoutMs) {
        if (generation != timeoutGeneration || upgradeCallback == null) {
            return;
        }
        fail(ERROR_TIMEOUT, "no acknowledgement of 0x" + Integer.toHexString(command) + " within " + timeoutMs + " ms");
    }

    private static void putInt(byte[] target, int at, int value) {
        target[at] = (byte) value;
        target[at + 1] = (byte) (value >> 8);
        target[at + 2] = (byte) (value >> 16);
        target[at + 3] = (byte) (value >> 24);
    }
}
