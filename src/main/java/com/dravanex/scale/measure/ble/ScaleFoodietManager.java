package com.dravanex.scale.measure.ble;

import android.content.Context;
import android.content.Intent;

import com.dravanex.scale.model.BleScale;
import com.qn.device.out.KitchenConfigHolder;
import com.qn.device.out.QNBleKitchenConfig;

/**
 * Keeps the one connection to a kitchen scale (device types 101/123). The connection itself
 * extends {@link ScaleBleService}; this manager starts and stops it.
 */
public final class ScaleFoodietManager {

    private static ScaleFoodietManager instance;

    private Context context;

    /** The kitchen-scale connection; null while none. */
    private ScaleBleService connection;

    private ScaleFoodietManager() {
    }

    public static synchronized ScaleFoodietManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleFoodietManager();
        }
        if (instance.context == null && context != null) {
            Context app = context.getApplicationContext();
            instance.context = app != null ? app : context;
        }
        return instance;
    }

    /** Connects to the kitchen scale {@code scale}, replacing any current connection. */
    public void startConnect(BleScale scale) {
        stopConnect();
        KitchenConnection kitchen = new KitchenConnection(context, scale.getMac());
        kitchen.scale = scale;
        connection = kitchen;
        kitchen.connect();
    }

    /** Disconnects the kitchen scale; does nothing when none is connected. */
    public void stopConnect() {
        ScaleBleService old = connection;
        connection = null;
        if (old != null) {
            old.disconnect();
        }
    }

    /**
     * The kitchen scale's connection: on ready it sends the {@link KitchenConfigHolder} settings
     * (CMD_KITCHEN_CONFIG [unit][flags: bit0 shelling]); each CMD_KITCHEN_WEIGHT frame becomes a
     * BROADCAST_GET_FOOD_SCALE_DATA with EXTRA_FOOD_SCALE_WEIGHT (double, g) and
     * EXTRA_FOOD_SCALE_STABLE (boolean).
     */
    private final class KitchenConnection extends ScaleBleService {

        KitchenConnection(Context context, String mac) {
            super(context, mac);
        }

        @Override
        protected void onReady() {
            QNBleKitchenConfig config = KitchenConfigHolder.getInstance().getKitchenConfig();
            writeFrame(CMD_KITCHEN_CONFIG, (byte) config.getUnit(), (byte) (config.isShelling() ? 1 : 0));
        }

        @Override
        protected void onFrame(int cmd, byte[] payload) {
            if (cmd != CMD_KITCHEN_WEIGHT || payload.length < 3) {
                super.onFrame(cmd, payload);
                return;
            }
            broadcast(new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA")
                    .putExtra("com.dravanex.scale.constant.EXTRA_FOOD_SCALE_WEIGHT", (short) u16(payload, 0) / 10.0)
                    .putExtra("com.dravanex.scale.constant.EXTRA_FOOD_SCALE_STABLE", payload[2] != 0));
        }

        @Override
        protected void onDisconnected() {
            if (connection == this) {
                connection = null;
            }
        }
    }
}
