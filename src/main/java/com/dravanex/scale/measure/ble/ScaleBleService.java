package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.filedata.QNLogger;

import com.dravanex.qnble.utils.BleUtils;

import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The shared BLE connection to a scale: connects by MAC, discovers the service,
 * enables notifications on {@link #NOTIFY_UUID}, decodes notification frames, writes command frames
 * to {@link #WRITE_UUID} and sends the connection broadcasts. It is a plain class, not an Android
 * service. The static {@link #start}/{@link #stop} keep one current connection to a normal scale;
 * the user, height, tape, VA and kitchen connections extend it and add only their own frames and
 * commands ({@link #onReady}, {@link #onFrame}, {@link #onDisconnected}).
 * <p>
 * <b>The one wire format.</b> GATT: one service {@link #SERVICE_UUID} with one notify characteristic
 * {@link #NOTIFY_UUID} (notifications enabled through its 0x2902 descriptor) and one write
 * characteristic {@link #WRITE_UUID}. A frame, both ways, is
 * {@code [command][length of the whole frame][payload…][checksum = sum of the bytes before it & 0xFF]};
 * numbers little-endian ("u16"), weight in 0.01 kg. A received frame that is shorter than 3 bytes,
 * whose length byte differs from the bytes received or whose checksum is wrong is dropped.
 * Commands (the CMD_ constants; payload in brackets):
 * <pre>
 * SDK → scale
 * 0x01 CONFIG [scaleUnit][heightUnit][algorithm][flags: bit0 closeMeasureFat, bit1 hideIndicator,
 *      bit2 hideWeight, bit3 closeHeartRate, bit4 delayScreenOff, bit5 changeBodyAge, bit6 babyMeasure, bit7 buzzer]
 * 0x02 USER [height cm][age][gender 1 male/0 female][athleteType]    0x03 MEASURE_FAT_MODE [0/1]
 * 0x04 WIFI [ssidLen][ssid…][pwdLen][pwd…][urlLen][url…][fotaLen][fota…][keyLen][key…] (UTF-8; null = length 0)
 * 0x05 KITCHEN_CONFIG [unit][flags]
 * 0x20 USER_REGISTER [u16 secret]   0x21 USER_VISIT [index][u16 secret]   0x22 USER_VISITOR
 * 0x23 USER_DELETE [n][index…]      0x24 USER_SYNC [index][height][age][gender][athlete]
 * 0x25 LOCATION [latLen][lat…][lonLen][lon…]   0x26 READ_SN   0x27 RESET   0x28 IDENTIFY_WEIGHT [u16 0.01 kg]
 * 0x29 FAT_SWITCH [fat][eightBodyPart]   0x2A BABY_SWITCH [0/1]
 * 0x2B SCALE_SETTINGS [flags as CONFIG][fatGrade][buzzer 0 none/1 off/2 on][effectDurable: 1 = keep closeMeasureFat]
 * 0x2C OTA_BLOCK [u16 blockIndex][data…] (block 0xFFFF = end)   0x2D SWITCH_USER [index][u16 secret]
 * 0x30 JIELI_OTA [raw JieLi OTA bytes]
 * scale → SDK
 * 0x10 WEIGHT [u16 weight][stable 0/1][u16 res50][u16 res500][heartRate]
 *      (resistances encrypted per BleScaleData's rule when BleScale.isUseResistanceEncrypt)
 * 0x11 STORED [u16 weight][u16 res50][u16 res500][u32 epoch s]   0x12 STORED_END
 * 0x13 BATTERY [level %][low 0/1]   0x14 HEIGHT [u16 height 0.1 cm][u16 weight]   0x15 HEIGHT_FAIL
 * 0x16 WIFI_STATE [20 setting/21 failed/22 done]   0x17 FAT_MODE_RESULT [ok]
 * 0x18 KITCHEN_WEIGHT [s16 weight 0.1 g][stable][unit]   0x19 RULER_LENGTH [u16 0.1 cm][final 0/1]
 * 0x40 REGISTER_RESULT [ok][index]   0x41 VISIT_RESULT [code]   0x42 DELETE_RESULT [code]
 * 0x43 SYNC_RESULT [ok]   0x44 LOCATION_RESULT [ok]   0x45 SN [ascii…]   0x46 RESET_RESULT [ok]
 * 0x47 IDENTIFY_RESULT [ok]   0x48 SETTINGS_RESULT [ok]   0x49 SCALE_INFO [bleVersion]
 * 0x4A SUPPORT_FUNCTIONS [bit0 controlFat, bit1 identifyWeight]   0x4B OTA_ACK [status 0 ok]
 * 0x4C NEED_FIRMWARE   0x4D DEFINED_DELETE_RESULT [ok]   0x4E JIELI_OTA_DATA [raw JieLi OTA bytes]
 * </pre>
 * This class handles 0x10–0x13, 0x16 and 0x17; subclasses handle theirs and pass the rest on.
 * Flow: connect → CONNECTION_STATE 1; connected → 2, discover services → SERVICES_DISCOVERED,
 * enable notifications → DEVICE_READY, {@link #onReady}, ON_START_INTERACTING. No ready connection
 * within {@link #CONNECT_TIMEOUT_MS} → CONNECT_OUTTIME and the connection is dropped; a failed GATT
 * operation → BROADCAST_ERROR with the GATT status.
 */
public class ScaleBleService {

    private static final String TAG = "ScaleBleService";

    public static final UUID SERVICE_UUID = UUID.fromString("6d0a0001-3c1e-4f5b-9a4d-2b7e8c1f0a51");
    public static final UUID NOTIFY_UUID = UUID.fromString("6d0a0002-3c1e-4f5b-9a4d-2b7e8c1f0a51");
    public static final UUID WRITE_UUID = UUID.fromString("6d0a0003-3c1e-4f5b-9a4d-2b7e8c1f0a51");
    /** Client characteristic configuration descriptor (enables notifications). */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Time for a connection to become ready before CONNECT_OUTTIME. */
    public static final long CONNECT_TIMEOUT_MS = 15000;

    /** Commands SDK → scale (payloads in the class javadoc). */
    public static final int CMD_CONFIG = 0x01, CMD_USER = 0x02, CMD_MEASURE_FAT_MODE = 0x03, CMD_WIFI = 0x04,
            CMD_KITCHEN_CONFIG = 0x05, CMD_USER_REGISTER = 0x20, CMD_USER_VISIT = 0x21,
            CMD_USER_VISITOR = 0x22, CMD_USER_DELETE = 0x23, CMD_USER_SYNC = 0x24, CMD_LOCATION = 0x25,
            CMD_READ_SN = 0x26, CMD_RESET = 0x27, CMD_IDENTIFY_WEIGHT = 0x28, CMD_FAT_SWITCH = 0x29,
            CMD_BABY_SWITCH = 0x2A, CMD_SCALE_SETTINGS = 0x2B, CMD_OTA_BLOCK = 0x2C, CMD_SWITCH_USER = 0x2D,
            CMD_JIELI_OTA = 0x30;
    /** Commands scale → SDK. */
    public static final int CMD_WEIGHT = 0x10, CMD_STORED = 0x11, CMD_STORED_END = 0x12, CMD_BATTERY = 0x13,
            CMD_HEIGHT = 0x14, CMD_HEIGHT_FAIL = 0x15, CMD_WIFI_STATE = 0x16, CMD_FAT_MODE_RESULT = 0x17,
            CMD_KITCHEN_WEIGHT = 0x18, CMD_RULER_LENGTH = 0x19, CMD_REGISTER_RESULT = 0x40,
            CMD_VISIT_RESULT = 0x41, CMD_DELETE_RESULT = 0x42, CMD_SYNC_RESULT = 0x43,
            CMD_LOCATION_RESULT = 0x44, CMD_SN = 0x45, CMD_RESET_RESULT = 0x46, CMD_IDENTIFY_RESULT = 0x47,
            CMD_SETTINGS_RESULT = 0x48, CMD_SCALE_INFO = 0x49, CMD_SUPPORT_FUNCTIONS = 0x4A,
            CMD_OTA_ACK = 0x4B, CMD_NEED_FIRMWARE = 0x4C, CMD_DEFINED_DELETE_RESULT = 0x4D,
            CMD_JIELI_OTA_DATA = 0x4E;

    /** The current connection of each kind (normal, height scale, ruler, WSP…), by its class; none while idle. */
    private static final Map<Class<?>, ScaleBleService> current = new HashMap<>();

    protected final Context context;
    protected final String mac;
    protected BluetoothGatt bluetoothGatt;
    protected BleScale scale;
    protected BleUser user;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::onConnectTimeout;
    private final ArrayDeque<byte[]> writeQueue = new ArrayDeque<>();
    private final ArrayList<BleScaleData> storedData = new ArrayList<>();
    private boolean writing;
    private boolean ready;
    /** A Wi-Fi scale given Wi-Fi settings (normal connection only; user scales send their own). */
    private boolean dualMode;

    protected ScaleBleService(Context context, String mac) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.mac = mac;
    }

    /** The GATT of this connection; null until connectGatt was called and after disconnect. */
    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /** Connects to {@code scale} and measures for {@code user}, replacing any current connection. */
    public static void start(Context context, BleScale scale, BleUser user) {
        ScaleBleService service = new ScaleBleService(context, scale.getMac());
        service.scale = scale;
        service.user = user;
        service.dualMode = scale.getWspWiFIInfo() != null;
        startCurrent(service);
    }

    /** Disconnects the current connection; does nothing when there is none. */
    public static void stop(Context context) {
        stopCurrent(ScaleBleService.class);
    }

    /** Makes {@code service} the current connection of its kind, replacing that kind's, and connects it. */
    protected static void startCurrent(ScaleBleService service) {
        stopCurrent(service.getClass());
        current.put(service.getClass(), service);
        service.connect();
    }

    /** Disconnects the current connection of {@code kind}; does nothing when there is none. */
    protected static void stopCurrent(Class<? extends ScaleBleService> kind) {
        ScaleBleService service = current.remove(kind);
        if (service != null) {
            service.disconnect();
        }
    }

    /** @return the current connection of {@code kind}; null while none */
    protected static <T extends ScaleBleService> T currentOf(Class<T> kind) {
        return kind.cast(current.get(kind));
    }

    /** Switches fat measurement of a connected pregnancy-mode scale; false when none is connected. */
    public static boolean setMeasureFatMode(Context context, boolean open) {
        ScaleBleService service = currentOf(ScaleBleService.class);
        return service != null && service.writeFrame(CMD_MEASURE_FAT_MODE, (byte) (open ? 1 : 0));
    }

    /** Starts the GATT connection to {@link #mac}: CONNECTION_STATE 1 and the connect timeout. */
    protected void connect() {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase())) {
            QNLogger.error(TAG, "connect: no adapter or invalid mac " + mac);
            sendError(BluetoothGatt.GATT_FAILURE);
            return;
        }
        sendState(1);
        handler.postDelayed(timeout, CONNECT_TIMEOUT_MS);
        BluetoothDevice device = adapter.getRemoteDevice(mac.toUpperCase());
        try {
            bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) { // no BLUETOOTH_CONNECT permission
            QNLogger.error(TAG, "connect refused: " + e);
            sendError(BluetoothGatt.GATT_FAILURE);
            closeGatt();
        }
    }

    /** Ends the connection: CONNECTION_STATE 3, disconnect and close, CONNECTION_STATE 0, {@link #onDisconnected}. */
    public void disconnect() {
        handler.removeCallbacks(timeout);
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        ready = false;
        sendState(3);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        sendState(0);
        current.remove(getClass(), this);
        onDisconnected();
    }

    private void onConnectTimeout() {
        QNLogger.warn(TAG, "connect timeout " + mac);
        broadcast(new Intent("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME"));
        closeGatt();
    }

    /** The link is gone (remote disconnect, failed connect or timeout): close, CONNECTION_STATE 0, onDisconnected. */
    private void closeGatt() {
        handler.removeCallbacks(timeout);
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        ready = false;
        if (gatt != null) {
            gatt.close();
        }
        current.remove(getClass(), this);
        sendState(0);
        onDisconnected();
    }

    private void onReadyInternal() {
        handler.removeCallbacks(timeout);
        ready = true;
        broadcast(new Intent("com.dravanex.ble.DEVICE_READY"));
        onReady();
        sendStartInteracting(context, mac);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != bluetoothGatt) {
                return; // a gatt this connection already let go
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                QNLogger.warn(TAG, "connection state " + newState + " status " + status);
                sendError(status);
                closeGatt();
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendState(2);
                if (!gatt.discoverServices()) {
                    sendError(BluetoothGatt.GATT_FAILURE);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                closeGatt();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != bluetoothGatt) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                sendError(status);
                return;
            }
            broadcast(new Intent("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED"));
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            if (notify == null || !gatt.setCharacteristicNotification(notify, true)) {
                QNLogger.error(TAG, "no notify characteristic on " + mac);
                sendError(BluetoothGatt.GATT_FAILURE);
                return;
            }
            BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
            if (ccc == null) {
                onReadyInternal();
            } else if (!writeDescriptor(gatt, ccc)) {
                sendError(BluetoothGatt.GATT_FAILURE);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt != bluetoothGatt || ready) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                sendError(status);
            } else {
                onReadyInternal();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                sendError(status);
            }
            synchronized (writeQueue) {
                writing = false;
            }
            pumpWrites();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                handleNotification(value);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (Build.VERSION.SDK_INT < 33 && NOTIFY_UUID.equals(characteristic.getUuid())) {
                handleNotification(characteristic.getValue());
            }
        }
    };

    @SuppressWarnings("deprecation")
    private static boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor ccc) {
        byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        if (Build.VERSION.SDK_INT >= 33) {
            return gatt.writeDescriptor(ccc, value) == BluetoothStatusCodes.SUCCESS;
        }
        ccc.setValue(value);
        return gatt.writeDescriptor(ccc);
    }

    /** Builds one frame: [cmd][whole length][payload…][checksum]. */
    public static byte[] frame(int cmd, byte... payload) {
        byte[] f = new byte[payload.length + 3];
        f[0] = (byte) cmd;
        f[1] = (byte) f.length;
        System.arraycopy(payload, 0, f, 2, payload.length);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /** The payload of a valid frame, or null when it is short, its length byte is wrong or its checksum fails. */
    public static byte[] payloadOf(byte[] f) {
        if (f == null || f.length < 3 || (f[1] & 0xFF) != f.length) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        if ((byte) sum != f[f.length - 1]) {
            return null;
        }
        byte[] payload = new byte[f.length - 3];
        System.arraycopy(f, 2, payload, 0, payload.length);
        return payload;
    }

    /** Little-endian unsigned 16-bit value at {@code offset}. */
    public static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    /** Decodes one received frame: an invalid one is dropped, a valid one goes to {@link #onFrame}. */
    protected void handleNotification(byte[] value) {
        byte[] payload = payloadOf(value);
        if (payload == null) {
            QNLogger.warn(TAG, "dropped invalid frame of " + (value == null ? 0 : value.length) + " bytes");
            return;
        }
        onFrame(value[0] & 0xFF, payload);
    }

    /** Whether the link is ready (notifications on): commands may be written. */
    public boolean isReady() {
        return ready;
    }

    /** Queues one frame for {@link #WRITE_UUID}; false when the connection is not ready. */
    protected boolean writeFrame(int cmd, byte... payload) {
        if (!ready || bluetoothGatt == null) {
            return false;
        }
        synchronized (writeQueue) {
            writeQueue.add(frame(cmd, payload));
        }
        pumpWrites();
        return true;
    }

    @SuppressWarnings("deprecation")
    private void pumpWrites() {
        byte[] next;
        BluetoothGatt gatt = bluetoothGatt;
        synchronized (writeQueue) {
            if (writing || writeQueue.isEmpty() || gatt == null) {
                return;
            }
            next = writeQueue.poll();
            writing = true;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic chr = service == null ? null : service.getCharacteristic(WRITE_UUID);
        boolean ok;
        if (chr == null) {
            ok = false;
        } else {
            int type = (chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            if (Build.VERSION.SDK_INT >= 33) {
                ok = gatt.writeCharacteristic(chr, next, type) == BluetoothStatusCodes.SUCCESS;
            } else {
                chr.setWriteType(type);
                chr.setValue(next);
                ok = gatt.writeCharacteristic(chr);
            }
        }
        if (!ok) {
            QNLogger.error(TAG, "write of command " + (next[0] & 0xFF) + " failed");
            synchronized (writeQueue) {
                writing = false;
                writeQueue.clear();
            }
            sendError(BluetoothGatt.GATT_FAILURE);
        }
    }

    /** Adds EXTRA_DEVICE_ADDRESS = mac and sends {@code intent} through LocalBroadcastManager. */
    protected void broadcast(Intent intent) {
        broadcast(context, mac, intent);
    }

    private static void broadcast(Context context, String mac, Intent intent) {
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // The one sender of each of these actions, ScaleBroadcastService included.

    /** CONNECTION_STATE with {@code state} (0 disconnected, 1 connecting, 2 connected, 3 disconnecting, 20–22 Wi-Fi). */
    public static void sendState(Context context, String mac, int state) {
        broadcast(context, mac, new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE")
                .putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state));
    }

    /** BROADCAST_ERROR with {@code code} (a GATT status or scan error). */
    public static void sendError(Context context, String mac, int code) {
        broadcast(context, mac, new Intent("com.dravanex.ble.BROADCAST_ERROR").putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", code));
    }

    public static void sendStartInteracting(Context context, String mac) {
        broadcast(context, mac, new Intent("com.dravanex.ble.BROADCAST_ON_START_INTERACTING"));
    }

    /** An unsteady weight in kg. */
    public static void sendWeight(Context context, String mac, double weight) {
        broadcast(context, mac, new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT")
                .putExtra("com.dravanex.scale.constant.EXTRA_REAL_TIME_WEIGHT", weight));
    }

    /** A stable measurement. */
    public static void sendData(Context context, String mac, BleScaleData data) {
        broadcast(context, mac, new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA")
                .putExtra("com.dravanex.scale.constant.EXTRA_REAL_TIME_DATA", data));
    }

    protected void sendState(int state) {
        sendState(context, mac, state);
    }

    protected void sendError(int code) {
        sendError(context, mac, code);
    }

    /**
     * Notifications are on: send the setup frames. This class sends CMD_CONFIG (from
     * {@link ScaleConfigManager} and the scale/user flags) when a scale is set, CMD_USER when a
     * user is set and, for a normal Wi-Fi scale, CMD_WIFI from the scale's WSPWiFIInfo.
     */
    protected void onReady() {
        if (scale != null) {
            BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
            writeFrame(CMD_CONFIG, (byte) config.getScaleUnit(), (byte) config.getHeightUnit(),
                    (byte) scale.getAlgorithm(), (byte) configFlags());
        }
        if (user != null) {
            writeFrame(CMD_USER, (byte) user.getHeight(), (byte) user.calcAge(), (byte) user.getGender(),
                    (byte) user.getAthleteType());
        }
        if (dualMode) {
            sendWifi();
        }
    }

    /** CMD_WIFI from the scale's WSPWiFIInfo, if any. */
    protected void sendWifi() {
        WSPWiFIInfo w = scale.getWspWiFIInfo();
        if (w != null) {
            writeFrame(CMD_WIFI, strings(w.getWifiName(), w.getWifiPassword(), w.getServerUrl(), w.getFotaUrl(),
                    w.getEncryptionKey()));
        }
    }

    /** Each string as [length][UTF-8 bytes], cut at 255 bytes (CMD_WIFI, CMD_LOCATION). */
    protected static byte[] strings(String... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String value : values) {
            byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
            out.write(Math.min(bytes.length, 255));
            out.write(bytes, 0, Math.min(bytes.length, 255));
        }
        return out.toByteArray();
    }

    /** The flags byte of CMD_CONFIG / CMD_SCALE_SETTINGS from the user's and the scale's settings. */
    protected int configFlags() {
        int flags = 0;
        if (user != null) {
            flags |= (user.isCloseMeasureBodyFat() ? 1 : 0) | (user.isHideIndicator() ? 2 : 0)
                    | (user.isHideWeight() ? 4 : 0) | (user.isCloseHeartRate() ? 8 : 0);
        }
        if (scale != null) {
            flags |= (scale.isDelayScreenOff() ? 0x10 : 0)
                    | (scale.isSupportChangeScaleBodyAge() && user != null && user.isChangeScaleBodyAge() ? 0x20 : 0)
                    | (scale.isVaSupportBabyMeasure() ? 0x40 : 0) | (scale.isVaSupportBuzzer() ? 0x80 : 0);
        }
        return flags;
    }

    /**
     * One valid received frame. This class handles CMD_WEIGHT, CMD_STORED, CMD_STORED_END,
     * CMD_BATTERY, CMD_WIFI_STATE and CMD_FAT_MODE_RESULT and logs the rest; subclasses handle
     * their commands and call super for the others.
     */
    protected void onFrame(int cmd, byte[] payload) {
        switch (cmd) {
            case CMD_WEIGHT:
                if (payload.length < 8) break;
                double weight = u16(payload, 0) / 100.0;
                if (payload[2] == 0) {
                    sendWeight(context, mac, weight);
                } else {
                    BleScaleData data = measurement(weight, u16(payload, 3), u16(payload, 5), new Date());
                    data.setHeartRate(payload[7] & 0xFF);
                    sendData(context, mac, data);
                }
                return;
            case CMD_STORED:
                if (payload.length < 10) break;
                long epoch = (u16(payload, 6) | (long) u16(payload, 8) << 16) * 1000L;
                storedData.add(measurement(u16(payload, 0) / 100.0, u16(payload, 2), u16(payload, 4), new Date(epoch)));
                return;
            case CMD_STORED_END:
                broadcast(new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA")
                        .putExtra("com.dravanex.scale.constant.EXTRA_STORE_DATA", new ArrayList<>(storedData)));
                storedData.clear();
                return;
            case CMD_BATTERY:
                if (payload.length < 2) break;
                broadcast(new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA")
                        .putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", payload[0] & 0xFF));
                broadcast(new Intent("com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW")
                        .putExtra("extra_battery_level_new", payload[0] & 0xFF)
                        .putExtra("extra_battery_is_low_level_new", payload[1] != 0));
                return;
            case CMD_WIFI_STATE:
                if (payload.length < 1) break;
                sendState(payload[0] & 0xFF);
                return;
            case CMD_FAT_MODE_RESULT:
                if (payload.length < 1) break;
                broadcast(new Intent("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT")
                        .putExtra("com.dravanex.scale.constant.EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT", payload[0] != 0));
                return;
            default:
                QNLogger.warn(TAG, "unknown command 0x" + Integer.toHexString(cmd));
                return;
        }
        QNLogger.warn(TAG, "short payload for command 0x" + Integer.toHexString(cmd));
    }

    /** A measurement for this connection's user, computed with the scale's algorithm (resistances opened when encrypted). */
    protected BleScaleData measurement(double weight, int res50, int res500, Date time) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setResistance50(res50);
        data.setResistance500(res500);
        data.setMac(mac);
        data.setMeasureTime(time);
        if (user != null) {
            boolean encrypted = scale != null && scale.isUseResistanceEncrypt();
            data.init(scale != null ? scale.getAlgorithm() : user.getAlgorithm(), user, encrypted ? 1 : 0);
        }
        return data;
    }

    /** The connection has ended (by {@link #disconnect} or from the scale's side). */
    protected void onDisconnected() {
    }
}
