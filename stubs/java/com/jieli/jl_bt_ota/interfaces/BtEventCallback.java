// Stand-in for com.jieli.jl_bt_ota.interfaces.BtEventCallback of the JieLi OTA library
// (JieLi's jl_bt_ota AAR, not served by any registry). Only the members the SDK calls.
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Hears connection events of the device that {@code BluetoothOTAManager} upgrades. Register it with
 * {@code registerBluetoothCallback}; override only what you need.
 */
public class BtEventCallback {

    /**
     * The app reported the device's connection state ({@code status} 1 = connected, 0 = not)
     * through {@code onBtDeviceConnection}. Does nothing here.
     */
    public void onConnection(BluetoothDevice device, int status) {
    }
}
