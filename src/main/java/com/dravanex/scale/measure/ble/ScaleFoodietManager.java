package com.dravanex.scale.measure.ble;

import android.content.Context;

import com.dravanex.scale.model.BleScale;

/**
 * Keeps the one connection to a kitchen scale (device types 101/123). The connection itself
 * extends {@link ScaleBleService}; this manager starts and stops it.
 */
public final class ScaleFoodietManager {

    private static final String ISSUE = "Kitchen scale, ruler, protocol handler, Wi-Fi registration";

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
        throw new UnsupportedOperationException("ScaleFoodietManager.startConnect: issue \"" + ISSUE + "\"");
    }

    /** Disconnects the kitchen scale; does nothing when none is connected. */
    public void stopConnect() {
        if (connection == null) {
            return;
        }
        throw new UnsupportedOperationException("ScaleFoodietManager.stopConnect: issue \"" + ISSUE + "\"");
    }
}
