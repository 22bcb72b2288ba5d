package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

import app.filedata.QNLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns the connection broadcasts of a scale connection into
 * {@link QNBleConnectionChangeListener} callbacks for the devices registered here, and holds the
 * Wi-Fi settings that the next connection sends to a dual-mode scale.
 *
 * <p>A connection that does not come up in time is reported through
 * {@code onConnectError(device, 1000)}: code 1000 is this timeout. Every other error code is the
 * one the connection put in its error broadcast.
 */
public class DeviceEventListener extends BroadcastReceiver {

    private static final String TAG = "DeviceEventListener";

    /** Error code passed to onConnectError when the connection timed out. */
    private static final int ERROR_CODE_CONNECT_TIMEOUT = 1000;

    /** Keyed by MAC; never emptied, so every device registered so far keeps its broadcasts. */
    private final Map<String, QNBleDevice> deviceMap = new HashMap<>();

    /** MACs already reported ready: device-ready and start-interacting call the listener once. */
    private final Set<String> interacting = new HashSet<>();

    private QNBleConnectionChangeListener connectionChangeListener;
    private QNWiFiConfig wifiConfig;

    public DeviceEventListener() {
    }

    /** Adds or replaces by MAC. A null argument is ignored. */
    public void setDevice(QNBleDevice device) {
        if (device != null) {
            deviceMap.put(device.getMac(), device);
        }
    }

    public void setConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        this.connectionChangeListener = connectionChangeListener;
    }

    /** The Wi-Fi settings for the coming connection, or null when the scale's Wi-Fi is not set. */
    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || null == intent.getAction()) return;

        if (deviceMap.isEmpty()) {
            return;
        }
        String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        QNBleDevice device = address == null ? null : deviceMap.get(address);
        if (device == null) {
            // Not a device registered here (for example a kitchen scale or a tape ruler).
            return;
        }
        QNBleConnectionChangeListener listener = connectionChangeListener;

        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1);
                switch (state) {
                    case 0:
                        interacting.remove(address);
                        QNLogger.info(TAG, address + " disconnected");
                        if (listener != null) listener.onDisconnected(device);
                        break;
                    case 1:
                        interacting.remove(address);
                        QNLogger.info(TAG, address + " connecting");
                        if (listener != null) listener.onConnecting(device);
                        break;
                    case 2:
                        QNLogger.info(TAG, address + " connected");
                        if (listener != null) listener.onConnected(device);
                        break;
                    case 3:
                        QNLogger.info(TAG, address + " disconnecting");
                        if (listener != null) listener.onDisconnecting(device);
                        break;
                    default:
                        // The Wi-Fi states (20, 21, 22) are events, handled by ScaleEventReceiver.
                        break;
                }
            }
            break;
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                QNLogger.info(TAG, address + " services discovered");
                if (listener != null) listener.onServiceSearchComplete(device);
                break;
            case "com.dravanex.ble.DEVICE_READY":
            case "com.dravanex.ble.BROADCAST_ON_START_INTERACTING":
                // Either broadcast means the app may now talk to the scale; whichever comes first
                // is reported, once per connection.
                if (interacting.add(address)) {
                    QNLogger.info(TAG, address + " ready, start interacting");
                    if (listener != null) listener.onStartInteracting(device);
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
                interacting.remove(address);
                QNLogger.error(TAG, address + " connection timed out");
                if (listener != null) listener.onConnectError(device, ERROR_CODE_CONNECT_TIMEOUT);
                break;
            case "com.dravanex.ble.BROADCAST_ERROR": {
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                interacting.remove(address);
                QNLogger.error(TAG, address + " connection error " + errorCode);
                if (listener != null) listener.onConnectError(device, errorCode);
            }
            break;
            default:
                break;
        }
    }
}
