package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qn.device.listener.QNBleKitchenDataListener;

import app.filedata.QNLogger;

/**
 * Turns the kitchen-scale broadcasts (weight readings, connection state, connection errors) into
 * {@link QNBleKitchenDataListener} callbacks for the connected kitchen scale.
 */
public class KitchenEventReceiver extends BroadcastReceiver {

    private static final String TAG = "KitchenEventReceiver";

    private final QNBleKitchenDataListener listener;
    private QNBleKitchenDevice kitchenDevice;

    public KitchenEventReceiver(QNBleKitchenDataListener listener) {
        this.listener = listener;
    }

    /** The kitchen scale being connected; broadcasts for any other address are ignored. */
    public void setKitchenDevice(QNBleKitchenDevice kitchenDevice) {
        this.kitchenDevice = kitchenDevice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || null == intent.getAction()) return;

        // Without a device (no kitchen scale connected yet) every broadcast belongs to some
        // other connection.
        if (kitchenDevice == null || listener == null) {
            return;
        }
        String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        if (address == null || !address.equals(kitchenDevice.getMac())) {
            return;
        }

        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA": {
                if (!intent.hasExtra("com.dravanex.scale.constant.EXTRA_FOOD_SCALE_WEIGHT")) {
                    QNLogger.error(TAG, "kitchen data broadcast without a weight");
                    return;
                }
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_FOOD_SCALE_WEIGHT", 0);
                boolean stable = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_FOOD_SCALE_STABLE", false);
                listener.onGetWeight(kitchenDevice, weight, stable);
            }
            break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1);
                // 0 disconnected, 1 connecting, 2 connected, 3 disconnecting; the Wi-Fi states do
                // not occur on a kitchen scale and are ignored like any other value.
                if (state >= 0 && state <= 3) {
                    QNLogger.info(TAG, "kitchen scale " + address + " state " + state);
                    listener.onConnectionChange(kitchenDevice, state);
                }
            }
            break;
            case "com.dravanex.ble.BROADCAST_ERROR": {
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                QNLogger.error(TAG, "kitchen scale " + address + " error " + errorCode);
                listener.onError(kitchenDevice, errorCode);
            }
            break;
            default:
                break;
        }
    }
}
