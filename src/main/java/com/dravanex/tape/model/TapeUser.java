package com.dravanex.tape.model;

/**
 * What {@link com.dravanex.tape.ble.TapeBleService} needs to connect to a tape ruler: the user id,
 * the ruler's MAC, its internal model id and its Bluetooth name.
 */
public class TapeUser {

    private String userId;
    private String mac;
    private String internalModel;
    private String bluetoothName;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setInternalModel(String internalModel) {
        this.internalModel = internalModel;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }
}
