// Stand-in for com.jieli.jl_bt_ota.model.BluetoothOTAConfigure of the JieLi OTA library
// (JieLi's jl_bt_ota AAR, not served by any registry). Only the members the SDK calls.
package com.jieli.jl_bt_ota.model;

/**
 * Settings of {@code BluetoothOTAManager} (passed to {@code configure}, returned by
 * {@code getBluetoothOption}): the acknowledgement timeout and the firmware to send. The stand-in
 * has no priorities, reconnection, device authentication or JieLi server: those settings are
 * accepted and have no effect.
 */
public class BluetoothOTAConfigure {

    private int timeoutMs;
    private byte[] firmwareFileData;

    public void setPriority(int priority) {
    }

    public void setUseReconnect(boolean useReconnect) {
    }

    public void setUseAuthDevice(boolean useAuthDevice) {
    }

    public void setUseJLServer(boolean useJLServer) {
    }

    /** How long to wait for each acknowledgement of the device, in ms; 0 or less = 10 000. */
    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    /** The firmware image that the next {@code startOTA} sends. */
    public void setFirmwareFileData(byte[] firmwareFileData) {
        this.firmwareFileData = firmwareFileData;
    }

    public byte[] getFirmwareFileData() {
        return firmwareFileData;
    }
}
