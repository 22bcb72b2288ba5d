/*
 * Turns broadcasts from scale connections into QNScaleDataListener callbacks, for only the devices
 * registered here by MAC through the constructor or setDevice. onReceive drops a broadcast unless
 * it has an action, at least one device is registered, a listener exists and its device-address
 * extra matches a registered device. It then switches on the action. Measurement and stored-data
 * broadcasts also need a user: they are turned into QNScaleData or QNScaleStoreData for that user
 * before the listener hears of them. The device map and the user are mutable state, read afresh on
 * each broadcast, so setDevice and setUser take effect from the next broadcast.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.scale.model.BleScaleData;
import com.qn.device.listener.QNScaleDataListener;

import app.filedata.QNLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the measurement broadcasts of a scale connection (connection state, real-time weight,
 * real-time and stored measurements, battery, height failure) into {@link QNScaleDataListener}
 * callbacks for the devices registered here.
 */
public class DataEventReceiver extends BroadcastReceiver {

    private static final String TAG = "DataEventReceiver";

    /** Keyed by MAC; never emptied, so every device registered so far keeps its broadcasts. */
    private final Map<String, QNBleDevice> deviceMap = new HashMap<>();
    /**
     * Not final and may be null; onReceive reads it per broadcast, so a null user drops
     * measurement and stored-data broadcasts with a log.
     */
    private QNUser user;

    /**
     * The constructor accepts null here, and then every broadcast that reaches the listener check
     * is dropped with an error log.
     */
    private final QNScaleDataListener listener;

    /**
     * With a null device nothing is registered, and onReceive drops every broadcast until
     * setDevice adds one.
     */
    public DataEventReceiver(QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        if (device != null) {
            deviceMap.put(device.getMac(), device);
        }
        this.user = user;
        this.listener = listener;
    }

    /**
     * A device with a MAC already present replaces the earlier entry; a new MAC is added, so one
     * receiver can serve several scales, all reporting to the same listener.
     */
    public void setDevice(QNBleDevice device) {
        if (device != null) {
            deviceMap.put(device.getMac(), device);
        }
    }

    /** The user the measurements are computed for; needed for measurement broadcasts only. */
    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Needed before the switch below, since switching on a null String throws
        // NullPointerException.
        if (null == intent || null == intent.getAction()) return;

        if (deviceMap.isEmpty()) {
            QNLogger.error(TAG, "no device registered, broadcast dropped: " + intent.getAction());
            return;
        }
        if (listener == null) {
            QNLogger.error(TAG, "no data listener, broadcast dropped: " + intent.getAction());
            return;
        }

        String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        QNBleDevice device = address == null ? null : deviceMap.get(address);
        // A missing address extra or an unregistered MAC returns quietly, without the error logs
        // of the guards above.
        if (device == null) {
            // Broadcasts of devices that were never registered here (another scale, a kitchen
            // scale, a tape ruler) are not for this listener.
            return;
        }

        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                // A missing extra yields -1, which falls outside 0..3 and is ignored.
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1);
                // 0 disconnected, 1 connecting, 2 connected, 3 disconnecting are passed on as the
                // scale state of the same number. The Wi-Fi states (20, 21, 22) are events, handled
                // by ScaleEventReceiver; anything else is ignored.
                if (state >= 0 && state <= 3) {
                    listener.onScaleStateChange(device, state);
                }
            }
            break;
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT": {
                // Without this check getDoubleExtra would return its default 0, which the listener
                // could not tell from a real 0 kg reading.
                if (!intent.hasExtra("com.dravanex.scale.constant.EXTRA_REAL_TIME_WEIGHT")) {
                    QNLogger.error(TAG, "real-time weight broadcast without a weight");
                    return;
                }
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_REAL_TIME_WEIGHT", 0);
                listener.onGetUnsteadyWeight(device, weight);
            }
            break;
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA": {
                Serializable extra = intent.getSerializableExtra("com.dravanex.scale.constant.EXTRA_REAL_TIME_DATA");
                // Also false when the extra is missing, since null is never an instance.
                if (!(extra instanceof BleScaleData)) {
                    QNLogger.error(TAG, "measurement broadcast without a BleScaleData");
                    return;
                }
                if (user == null) {
                    QNLogger.error(TAG, "measurement dropped: no user set");
                    return;
                }
                QNScaleData scaleData = new QNScaleData().convertData(device, (BleScaleData) extra, user);
                // convertData can return null, so its result is checked before it reaches the
                // listener.
                if (scaleData == null) {
                    QNLogger.error(TAG, "measurement could not be converted");
                    return;
                }
                QNLogger.info(TAG, "measurement received for " + address);
                listener.onGetScaleData(device, scaleData);
            }
            break;
            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA": {
                Serializable extra = intent.getSerializableExtra("com.dravanex.scale.constant.EXTRA_STORE_DATA");
                // Any list type other than ArrayList, or a missing extra, ends here.
                if (!(extra instanceof ArrayList)) {
                    QNLogger.error(TAG, "stored-data broadcast without a list");
                    return;
                }
                if (user == null) {
                    QNLogger.error(TAG, "stored data dropped: no user set");
                    return;
                }
                // Items that are not BleScaleData are skipped, so a list of three with one foreign
                // item yields two entries.
                List<QNScaleStoreData> storeList = new ArrayList<>();
                for (Object item : (ArrayList<?>) extra) {
                    if (!(item instanceof BleScaleData)) {
                        continue;
                    }
                    BleScaleData bleScaleData = (BleScaleData) item;
                    QNScaleStoreData storeData = new QNScaleStoreData();
                    // Every entry shares the current user and the matched device; the resistances
                    // come from the true-resistance values of the measurement.
                    storeData.setUser(user);
                    storeData.setWeight(bleScaleData.getWeight());
                    storeData.setMeasureTime(bleScaleData.getMeasureTime());
                    storeData.setInnerResistance50(bleScaleData.getTrueResistance50());
                    storeData.setInnerResistance500(bleScaleData.getTrueResistance500());
                    storeData.setHeartRate(bleScaleData.getHeartRate());
                    storeData.setBleDevice(device);
                    storeList.add(storeData);
                }
                QNLogger.info(TAG, storeList.size() + " stored measurements received for " + address);
                // An empty list is still reported: the scale answered and had nothing stored.
                listener.onGetStoredScale(device, storeList);
            }
            break;
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA": {
                if (!intent.hasExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA")) {
                    QNLogger.error(TAG, "battery broadcast without a level");
                    return;
                }
                // As with the weight, the hasExtra check keeps a missing level from being reported
                // as 0 percent.
                int percent = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                listener.onGetElectric(device, percent);
            }
            break;
            // This action needs no extra beyond the device address checked above.
            case "com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL":
                QNLogger.info(TAG, "height measurement failed for " + address);
                // Scale state 5: measuring the height failed.
                listener.onScaleStateChange(device, 5);
                break;
            // Other actions from a registered device are ignored without a log.
            default:
                break;
        }
    }
}
