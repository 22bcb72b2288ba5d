package com.dravanex.fake;

import static com.dravanex.scale.measure.ble.ScaleBleService.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in: the GATT part of a scale on the air (ScaleOnAir advertises). Through
 * Robolectric's shadows it accepts the connection to its MAC, offers ScaleBleService's service,
 * reports the link up, records the frames the SDK writes and sends frames; an {@link Answerer}
 * (frame written → frames back) plays a user or kitchen scale.
 */
public class ScaleGattPeer {

    public interface Answerer {
        List<byte[]> answer(int cmd, byte[] payload);
    }

    public final String mac;
    public final List<byte[]> written = new ArrayList<>();
    /** GATT status of the connection: 0 accepts, -1 never answers, anything else fails with it. */
    public int connectStatus = BluetoothGatt.GATT_SUCCESS;
    /** Plays a normal scale unless replaced: fat mode switched (ok), Wi-Fi set (20 setting, then 22 done). */
    public Answerer answerer = (cmd, p) -> cmd == CMD_MEASURE_FAT_MODE ? List.of(frame(CMD_FAT_MODE_RESULT, (byte) 1))
            : cmd == CMD_WIFI ? List.of(frame(CMD_WIFI_STATE, (byte) 20), frame(CMD_WIFI_STATE, (byte) 22)) : null;
    public BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ScaleGattPeer(String mac) {
        this.mac = mac;
        shadowOf(ScaleOnAir.adapter().getRemoteDevice(mac)).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt g) {
        gatt = g;
        BluetoothGattService service = BluetoothGattServiceBuilder.newBuilder().setUuid(SERVICE_UUID).build();
        notify = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(NOTIFY_UUID)
                .setProperties(BluetoothGattCharacteristic.PROPERTY_NOTIFY).build();
        notify.addDescriptor(new BluetoothGattDescriptor(CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(BluetoothGattCharacteristicBuilder.newBuilder().setUuid(WRITE_UUID)
                .setProperties(BluetoothGattCharacteristic.PROPERTY_WRITE).build());
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notify);
        BluetoothGattCallback sdk = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() { // records and answers writes, passes all on
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] f = c.getValue().clone();
                written.add(f);
                sdk.onCharacteristicWrite(g, c, status);
                List<byte[]> reply = answerer == null ? null : answerer.answer(f[0] & 0xFF, payloadOf(f));
                if (reply != null) main.post(() -> send(reply.toArray(new byte[0][])));
            }

            @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { sdk.onConnectionStateChange(g, s, n); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int s) { sdk.onServicesDiscovered(g, s); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { sdk.onDescriptorWrite(g, d, s); }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { sdk.onCharacteristicChanged(g, c, v); }
        });
        if (connectStatus == 0) {
            main.post(() -> shadowOf(g).notifyConnection(mac));
        } else if (connectStatus > 0) {
            main.post(() -> sdk.onConnectionStateChange(g, connectStatus, BluetoothGatt.STATE_DISCONNECTED));
        }
    }

    /** Notifies the SDK of these frames, now. */
    public void send(byte[]... frames) {
        for (byte[] f : frames) {
            notify.setValue(f);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, f);
        }
    }

    /** A CMD_WEIGHT frame: weight in kg, stable flag, the two resistances as sent, heart rate. */
    public static byte[] weight(double kg, boolean stable, int res50, int res500, int heartRate) {
        int w = (int) Math.round(kg * 100);
        return frame(CMD_WEIGHT, (byte) w, (byte) (w >> 8), (byte) (stable ? 1 : 0),
                (byte) res50, (byte) (res50 >> 8), (byte) res500, (byte) (res500 >> 8), (byte) heartRate);
    }

    /** A resistance as the scale encrypts it (BleScaleData's rule). */
    public static int encrypted(double ohms, double kg) {
        return (int) Math.round(ohms * 10) ^ (int) ((Math.round(kg * 100) * 0x9E37) & 0xFFFF);
    }

    /** The command codes the SDK wrote, in order. */
    public List<Integer> commands() {
        List<Integer> cmds = new ArrayList<>();
        for (byte[] f : written) cmds.add(f[0] & 0xFF);
        return cmds;
    }

    /** The scale drops the link. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }
}
