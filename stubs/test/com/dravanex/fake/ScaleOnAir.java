package com.dravanex.fake;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test stand-in: a scale on the air, played through Robolectric's Bluetooth shadows.
 * This part advertises: it builds the contract's advertisement (company id 0x5A51; broadcast
 * scales add weight, resistance, stable) and delivers it as a ScanResult to the SDK's scans.
 */
public class ScaleOnAir {

    public final String mac;
    public final int deviceType;
    public final int decoderType;
    public final String modelId;
    public final int features;
    public String name = "QN-Scale";
    /** Broadcast measurement; null weight = none. */
    public Double weightKg;
    public int resistance;
    public boolean stable;

    /** @param features bit i = feature i ({@code 1 << ScaleBleUtils.FEATURE_*}) */
    public ScaleOnAir(String mac, int deviceType, int decoderType, String modelId, int features) {
        this.mac = mac;
        this.deviceType = deviceType;
        this.decoderType = decoderType;
        this.modelId = modelId;
        this.features = features;
    }

    /** Adds a broadcast measurement. */
    public ScaleOnAir measuring(double weightKg, int resistance, boolean stable) {
        this.weightKg = weightKg;
        this.resistance = resistance;
        this.stable = stable;
        return this;
    }

    /** The manufacturer-data payload (after the company id). */
    public byte[] payload() {
        int model = Integer.parseInt(modelId, 16);
        int w = weightKg == null ? 0 : (int) Math.round(weightKg * 100);
        byte[] p = {(byte) deviceType, (byte) decoderType, (byte) (model >> 8), (byte) model, (byte) features,
                (byte) (features >> 8), (byte) w, (byte) (w >> 8), (byte) resistance, (byte) (resistance >> 8),
                (byte) (stable ? 1 : 0)};
        return Arrays.copyOf(p, weightKg == null ? 6 : 11);
    }

    /** Raw scan record: flags, local name, manufacturer data. */
    public byte[] record() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8), p = payload();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, (byte) (n.length + 1), 0x09}, 0, 5);
        out.write(n, 0, n.length);
        out.write(new byte[]{(byte) (p.length + 3), (byte) 0xFF, 0x51, 0x5A}, 0, 4);
        out.write(p, 0, p.length);
        return out.toByteArray();
    }

    public BluetoothDevice device() {
        return adapter().getRemoteDevice(mac);
    }

    /** Delivers one advertisement to each registered scan whose filters match; returns how many. */
    public int advertise() {
        ScanResult result = new ScanResult(device(), 1, 1, 0, 0xFF, 127, -60, 0, ScanRecord.parseFromBytes(record()), 0);
        int n = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner()).getActiveScans())) {
            List<ScanFilter> filters = scan.scanFilters();
            if (scan.scanCallback() != null && (filters == null || filters.isEmpty()
                    || filters.stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                n++;
            }
        }
        return n;
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static BluetoothLeScanner scanner() {
        return adapter().getBluetoothLeScanner();
    }
}
