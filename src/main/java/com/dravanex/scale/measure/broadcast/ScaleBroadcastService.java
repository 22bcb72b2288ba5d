/*
 * Listens by BLE scan for one scale's advertisements and turns them into the same state, weight
 * and data broadcasts that ScaleBleService sends, with the static field current holding at most
 * one running measurement. start first ends any earlier measurement, then obtains a scanner and,
 * only when it has one, registers the new service as current and starts a low-latency scan
 * filtered on the scale's address. Each result goes through advertisement(), which ignores
 * anything not from the current service and scale. stop clears current before stopping the scan,
 * then reports state 3 and then 0.
 */
package com.dravanex.scale.measure.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import app.filedata.QNLogger;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.Collections;
import java.util.Date;

/**
 * Measures with a broadcast scale (device types 120/121/124) from its advertisements (layout in
 * ScaleBleUtils), sending the same broadcasts as a GATT connection; the first stable measurement
 * after unsteady ones is reported once. Static {@link #start}/{@link #stop} keep one measurement.
 */
public final class ScaleBroadcastService {

    private static final String TAG = "ScaleBroadcastService";

    /** The running measurement; null while idle. */
    private static ScaleBroadcastService current;

    private final Context context;
    private final BleScale scale;
    private final BleUser user;
    private final BluetoothLeScanner scanner;
    /**
     * Set by the first advertisement with a positive weight, so state 2 and start-interacting are
     * sent once per measurement.
     */
    private boolean seen;
    /**
     * True once the data record for the present stable run is sent; an unstable frame resets it,
     * so a later stable run sends a new record.
     */
    private boolean stableSent;

    /**
     * The same instance is handed to startScan and stopScan, because stopScan finds the scan by
     * its callback.
     */
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            advertisement(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            QNLogger.error(TAG, "scan failed " + errorCode);
            sendError(errorCode);
        }
    };

    private ScaleBroadcastService(Context context, BleScale scale, BleUser user, BluetoothLeScanner scanner) {
        this.context = context;
        this.scale = scale;
        this.user = user;
        this.scanner = scanner;
    }

    /** Starts listening for {@code scale}'s advertisements; {@code skipGps} = do not require location. */
    public static synchronized void start(Context context, BleScale scale, BleUser user, boolean skipGps) {
        // Stopping first means a second start ends the earlier scan, whose listeners get states 3
        // and 0 before the new state 1.
        stop(context);
        // Falls back to the given context when getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(app);
        // The scanner is null without an adapter or while Bluetooth is off.
        BluetoothLeScanner scanner = adapter == null || !BleUtils.isEnable(app) ? null : adapter.getBluetoothLeScanner();
        ScaleBroadcastService service = new ScaleBroadcastService(app, scale, user, scanner);
        // Only an error is reported here: no state is sent and current stays null from the stop
        // above.
        if (scanner == null) {
            service.sendError(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        // Location being off is only logged; the scan still starts.
        if (!skipGps && !BleUtils.isLocationOpen(app)) {
            QNLogger.warn(TAG, "location is off, advertisements may not arrive");
        }
        // current is set before startScan so that results arriving at once pass the current !=
        // this check.
        current = service;
        service.sendState(1);
        try {
            // Android accepts a filter address only in upper case, hence toUpperCase; getMac()
            // must not be null here.
            ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(scale.getMac().toUpperCase()).build();
            scanner.startScan(Collections.singletonList(filter),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), service.callback);
        } catch (RuntimeException e) {
            // Clearing current makes any late callback a no-op, and state 0 closes the state 1
            // sent above.
            QNLogger.error(TAG, "scan refused: " + e);
            current = null;
            service.sendError(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            service.sendState(0);
        }
    }

    /** Stops the running measurement; does nothing while idle. */
    public static synchronized void stop(Context context) {
        ScaleBroadcastService service = current;
        if (service == null) {
            return;
        }
        // Cleared before stopScan so results delivered in between are dropped by advertisement().
        current = null;
        service.sendState(3);
        try {
            // scanner is never null here, since current is only set after a non-null scanner was
            // found.
            service.scanner.stopScan(service.callback);
        } catch (RuntimeException e) {
            QNLogger.warn(TAG, "stopScan failed: " + e);
        }
        service.sendState(0);
    }

    private void advertisement(android.bluetooth.le.ScanResult raw) {
        // Addresses are compared ignoring case because the filter was built from the upper-cased
        // mac.
        if (current != this || raw == null || raw.getScanRecord() == null
                || !scale.getMac().equalsIgnoreCase(raw.getDevice().getAddress())) {
            return;
        }
        // Rewraps the platform result as the qnble ScanResult, parsing the raw record bytes, so
        // ScaleBleUtils can read weight, stability and resistance.
        ScanResult result = new ScanResult(raw.getDevice(), ScanRecord.parseFromBytes(raw.getScanRecord().getBytes()),
                raw.getRssi(), null);
        double weight = ScaleBleUtils.getBroadcastWeight(result);
        // Frames without a positive weight are dropped before any state or weight is sent.
        if (weight <= 0) {
            return;
        }
        if (!seen) {
            seen = true;
            sendState(2);
            ScaleBleService.sendStartInteracting(context, scale.getMac());
        }
        // Example: unstable 70.1, unstable 70.3, stable 70.3, stable 70.3 sends two weights, then
        // one data record, and the last frame sends nothing.
        if (!ScaleBleUtils.isBroadcastStable(result)) {
            stableSent = false;
            ScaleBleService.sendWeight(context, scale.getMac(), weight);
        } else if (!stableSent) {
            stableSent = true;
            BleScaleData data = new BleScaleData();
            data.setWeight(weight);
            data.setResistance50(ScaleBleUtils.getBroadcastResistance(result));
            data.setMac(scale.getMac());
            data.setMeasureTime(new Date());
            // Without a user only weight, resistance, address and time are filled; with one, init
            // takes the scale's algorithm as method and mode 0 (plain ohms).
            if (user != null) {
                data.init(scale.getAlgorithm(), user, 0);
            }
            ScaleBleService.sendData(context, scale.getMac(), data);
        }
    }

    private void sendState(int state) {
        ScaleBleService.sendState(context, scale.getMac(), state);
    }

    private void sendError(int code) {
        ScaleBleService.sendError(context, scale.getMac(), code);
    }
}
