package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.Date;

import app.filedata.FileDataUtils;

/**
 * A measurement the scale stored while no app was connected (or one rebuilt from an hmac): the
 * raw values, to be turned into a QNScaleData for its user with {@link #generateScaleData()}.
 * The inner resistances are the whole-body resistances in ohms at 50 and 500 kHz.
 */
public class QNScaleStoreData {

    private QNUser user;
    private double weight;
    private int innerResistance50;
    private int innerResistance500;
    private int heartRate;
    private int category;
    private Date measureTime;
    private int userScaleFlag;
    private QNBleDevice bleDevice;

    /**
     * Computes the measurement for the user with the licence model's method. Null without a user
     * or when the user cannot be turned into a BleUser (bad gender).
     */
    public QNScaleData generateScaleData() {
        if (user == null) return null;
        BleUser bleUser = QNUser.toBleUser(user, userScaleFlag == 1 || (bleDevice != null && bleDevice.isUserScale()));
        if (bleUser == null) return null;
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setResistance50(innerResistance50);
        data.setResistance500(innerResistance500);
        data.setTrueResistance50(innerResistance50);
        data.setTrueResistance500(innerResistance500);
        data.setHeartRate(heartRate);
        data.setMeasureTime(measureTime);
        data.setMac(bleDevice == null ? null : bleDevice.getMac());
        data.init(FileDataUtils.findModel(bleDevice == null ? null : bleDevice.getModeId()).getMethod(), bleUser, 0);
        return new QNScaleData().convertData(bleDevice, data, user);
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    /** Weight in kg. */
    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getInnerResistance50() {
        return innerResistance50;
    }

    public void setInnerResistance50(int innerResistance50) {
        this.innerResistance50 = innerResistance50;
    }

    public int getInnerResistance500() {
        return innerResistance500;
    }

    public void setInnerResistance500(int innerResistance500) {
        this.innerResistance500 = innerResistance500;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public void setUserScaleFlag(int userScaleFlag) {
        this.userScaleFlag = userScaleFlag;
    }

    public void setBleDevice(QNBleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }
}
