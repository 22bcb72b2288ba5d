/*
 * Bridges the scanner's local broadcasts to the app's discovery listener. onReceive dispatches on
 * the action, and each of the three scan-state actions becomes one callback. A device-seen
 * broadcast goes through onDeviceAppear, which rebuilds a ScanResult, filters it by maker and
 * licence, and builds a kitchen, ruler or scale device according to the scale type. Every callback
 * goes through post, so it runs on the handler's thread, or directly in the caller when no handler
 * was given. stop ends the scan through BleScanService, whose stop broadcast then comes back here
 * as onStopScan.
 */
package app.discovery;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;
import com.qn.device.out.QNBleRulerDevice;

import app.filedata.QNLogger;
import app.filedata.ScanValidator;

/**
 * Turns the scanner's broadcasts (scan started, stopped, failed, device seen) into
 * {@link QNBleDeviceDiscoveryListener} callbacks, building the kind of device that each
 * advertisement describes. Every callback is posted on the given handler.
 */
public class BleDiscoveryReceiver extends BroadcastReceiver {

    private static final String TAG = "BleDiscoveryReceiver";

    private final QNBleDeviceDiscoveryListener listener;
    private final Handler handler;
    private final Context context;

    public BleDiscoveryReceiver(QNBleDeviceDiscoveryListener listener, Handler handler, Context context) {
        this.listener = listener;
        this.handler = handler;
        // Only the application context is kept, so this receiver does not hold on to the context
        // it was built with.
        this.context = context.getApplicationContext();
    }

    /** Stops the running scan; the scanner then sends action_stop_scan. */
    public void stop() {
        BleScanService.stopScan(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || null == intent.getAction()) return;
        // With no listener there is nothing to report, so the broadcast is dropped before any
        // parsing or logging.
        if (listener == null) return;

        switch (intent.getAction()) {
            case "action_start_scan":
                QNLogger.debug(TAG, "scan started");
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStartScan();
                    }
                });
                break;
            case "action_stop_scan":
                QNLogger.debug(TAG, "scan stopped");
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStopScan();
                    }
                });
                break;
            case "action_scan_fail": {
                // The code is read here and captured as final for the posted runnable; a missing
                // extra gives 0.
                final int code = intent.getIntExtra("extra_error_code", 0);
                QNLogger.error(TAG, "scan failed, code " + code);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScanFail(code);
                    }
                });
            }
            break;
            case "action_device_appear":
                onDeviceAppear(intent);
                break;
            default:
                break;
        }
    }

    private void onDeviceAppear(Intent intent) {
        // These three extras are the ones BleScanService puts on action_device_appear.
        final BluetoothDevice bluetoothDevice = intent.getParcelableExtra("extra_device");
        final int rssi = intent.getIntExtra("extra_rssi", 0);
        final byte[] scanRecord = intent.getByteArrayExtra("extra_scan_record");
        // Without a device or the raw advertisement bytes no ScanResult can be built, so the
        // broadcast is logged and dropped.
        if (bluetoothDevice == null || scanRecord == null) {
            QNLogger.error(TAG, "device broadcast without a device or a scan record");
            return;
        }
        // The raw bytes are parsed back into a ScanRecord so the scale utilities can read the
        // name, model and type from them.
        ScanResult scanResult = new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(scanRecord), rssi, null);
        // Devices that are not this maker's scales, or whose model the licence does not allow,
        // are not reported at all.
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanValidator.isValid(scanResult)) {
            return;
        }
        // The scale type picks which device class is built; any type not listed below is handled
        // as a body scale.
        int type = ScaleBleUtils.checkScaleType(scanResult);
        switch (type) {
            case 123: // kitchen scale
            case 101: { // kitchen scale that also weighs in ml
                final QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                // buildData gets true only for type 101 and false for 123.
                kitchenDevice.buildData(scanResult, type == 101);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onKitchenDeviceDiscover(kitchenDevice);
                    }
                });
            }
            break;
            case 170: { // tape ruler
                final QNBleRulerDevice rulerDevice = new QNBleRulerDevice();
                rulerDevice.buildData(scanResult);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRulerDeviceDiscover(rulerDevice);
                    }
                });
            }
            break;
            default: {
                // Broadcast scales (120, 121, 124) advertise all the time; the app may ask for
                // their advertisements to be ignored.
                if ((type == 120 || type == 121 || type == 124) && BleUtils.isIgnoreAdvertise()) {
                    return;
                }
                // A null from initFromScanResult means the advertisement could not be turned into
                // a scale device, so nothing is reported.
                final QNBleDevice device = new QNBleDevice().initFromScanResult(scanResult);
                if (device == null) {
                    QNLogger.error(TAG, "advertisement of " + bluetoothDevice.getAddress() + " could not be read");
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeviceDiscover(device);
                    }
                });
            }
            break;
        }
    }

    /**
     * With a handler the runnable is queued on its thread; without one it runs synchronously in
     * the caller, before post returns.
     */
    private void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
