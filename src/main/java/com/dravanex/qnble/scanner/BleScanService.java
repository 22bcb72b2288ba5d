/*
 * Runs a single Bluetooth LE scan for this maker's scales and reports it as local broadcasts.
 * startScan halts any running scan, gets the LE scanner and starts a scan with a manufacturer-data
 * filter. The instance stored in current is the only one whose results and failures are passed on,
 * so callbacks from a replaced scan are dropped. Results become action_device_appear carrying the
 * device, RSSI and raw record, while stopScan and failures send action_stop_scan and
 * action_scan_fail. Both static entry points synchronize on the class, as does the failure
 * callback when it clears current.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.Collections;
import java.util.List;

import app.filedata.QNLogger;

/**
 * Device discovery over the LE scanner, filtered to manufacturer data of
 * {@link ScaleBleUtils#COMPANY_ID}. Static {@link #startScan}/{@link #stopScan} keep at most one
 * scan, which reports through LocalBroadcastManager with the settings of {@link ScanConfigManager}.
 */
public final class BleScanService {

    private static final String TAG = "BleScanService";

    /** The running scan; null while nothing is scanning. */
    private static BleScanService current;

    private final Context context;
    private final String scanId;
    private final BluetoothLeScanner scanner;

    /**
     * Each instance has its own callback, so halt stops only the scan that this instance started.
     */
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            appear(result);
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            for (android.bluetooth.le.ScanResult result : results) {
                appear(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Checking under the class lock means only the current scan clears current and reports
            // a failure; a scan that was replaced or stopped and fails later is ignored.
            synchronized (BleScanService.class) {
                if (current != BleScanService.this) return;
                current = null;
            }
            fail(context, scanId, errorCode);
        }
    };

    private BleScanService(Context context, String scanId, BluetoothLeScanner scanner) {
        this.context = context;
        this.scanId = scanId;
        this.scanner = scanner;
    }

    /** Starts scanning under {@code scanId}, replacing a running scan; skipGps: no location check. */
    public static synchronized void startScan(Context context, String scanId, boolean skipGps) {
        Context app = context.getApplicationContext();
        // A running scan is halted without sending action_stop_scan, so listeners see a new
        // action_start_scan with no stop in between.
        if (current != null) {
            current.halt();
            current = null;
        }
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(app);
        // With no adapter, Bluetooth off or no LE scanner, the scan fails at once with
        // SCAN_FAILED_INTERNAL_ERROR and current stays null.
        BluetoothLeScanner scanner = adapter == null || !BleUtils.isEnable(app) ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            fail(app, scanId, ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        // Location being off only logs a warning; the scan still starts.
        if (!skipGps && !BleUtils.isLocationOpen(app)) {
            QNLogger.warn(TAG, scanId + ": location is off, the scan may find nothing");
        }
        ScanConfig config = ScanConfigManager.getInstance().getConfig();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(config.getScanMode()).build();
        // An empty data array matches any payload, so the filter keeps only advertisements that
        // carry manufacturer data under COMPANY_ID.
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                .setManufacturerData(ScaleBleUtils.COMPANY_ID, new byte[0]).build());
        // current is set before startScan, so results that arrive right away pass the check in
        // appear.
        current = new BleScanService(app, scanId, scanner);
        try {
            scanner.startScan(filters, settings, current.callback);
            send(app, new Intent("action_start_scan"));
            QNLogger.info(TAG, scanId + ": scan started");
        } catch (RuntimeException e) {
            // SecurityException without the scan permission, IllegalStateException when the adapter went off
            current = null;
            QNLogger.error(TAG, scanId + ": scan refused: " + e);
            fail(app, scanId, ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
    }

    /** Stops the running scan and sends action_stop_scan; does nothing when nothing is scanning. */
    public static synchronized void stopScan(Context context) {
        if (current == null) {
            return;
        }
        // current is cleared before halting, so any result delivered meanwhile fails the check in
        // appear.
        BleScanService stopped = current;
        current = null;
        stopped.halt();
        QNLogger.info(TAG, stopped.scanId + ": scan stopped");
        send(stopped.context, new Intent("action_stop_scan"));
    }

    private void halt() {
        try {
            scanner.stopScan(callback);
        } catch (RuntimeException e) {
            QNLogger.warn(TAG, scanId + ": stopScan failed: " + e);
        }
    }

    private void appear(android.bluetooth.le.ScanResult result) {
        // Results from a scan that is no longer current, or without a scan record, are dropped;
        // the record's raw bytes are sent because BleDiscoveryReceiver parses them again.
        if (current != this || result == null || result.getScanRecord() == null) return;
        send(context, new Intent("action_device_appear").putExtra("extra_device", result.getDevice())
                .putExtra("extra_rssi", result.getRssi())
                .putExtra("extra_scan_record", result.getScanRecord().getBytes()));
    }

    private static void fail(Context context, String scanId, int errorCode) {
        QNLogger.error(TAG, scanId + ": scan failed, code " + errorCode);
        send(context, new Intent("action_scan_fail").putExtra("extra_error_code", errorCode));
    }

    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers registered with it in
     * this process receive them.
     */
    private static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
