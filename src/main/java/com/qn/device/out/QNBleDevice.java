package com.qn.device.out;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.Locale;

import app.filedata.FileDataUtils;
import app.filedata.ScanValidator;

/**
 * A body scale as the app sees it: its address, name, model and what it supports, read from its
 * advertisement (see {@link ScaleBleUtils} for the layout) or rebuilt from a MAC or a model id.
 */
public class QNBleDevice {

    /** Device type of a normal scale, also the type given to devices not built from a scan. */
    static final int TYPE_NORMAL = 100;
    /** Device type of a user scale (users held in slots on the scale). */
    static final int TYPE_USER_SCALE = 140;

    private String mac;
    private String bluetoothName;
    private int rssi;
    private String modeId;
    private int deviceType = TYPE_NORMAL;
    private int decoderDeviceType;

    private boolean oneToOne;
    private boolean broadcastV2;
    private boolean happyBle;
    private boolean normalPregnantScale;
    private boolean supportWifi;
    private boolean supportReadDeviceInfo;
    private boolean supportReadSN;
    private boolean supportEncryptRes;
    private boolean supportEightElectrodes;
    private boolean supportAdjustBodyAge;
    private boolean supportBabyCarryingModel;
    private boolean supportBuzzer;
    private boolean supportUpdateIdentifyWeight;
    private boolean supportVisitorResistanceAdjust;
    private boolean supportBow;
    private boolean supportControlFatMeasurement;

    /** Fills this device from a raw advertisement; null when it is not a licensed body scale's. */
    public QNBleDevice initFromScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null || scanRecord == null) {
            return null;
        }
        return initFromScanResult(new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, null));
    }

    public QNBleDevice initFromScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null || !ScaleBleUtils.isQNScale(result)) {
            return null;
        }
        int type = ScaleBleUtils.checkScaleType(result);
        if (!isBodyScaleType(type) || !ScanValidator.isValid(result)) {
            return null;
        }
        mac = result.getDevice().getAddress();
        bluetoothName = ScaleBleUtils.getDeviceName(result);
        this.rssi = result.getRssi();
        modeId = ScaleBleUtils.getModelId(result);
        // connectDevice knows a broadcast scale as type 120: 121 by broadcastV2, 124 by oneToOne.
        deviceType = type == 121 || type == 124 ? 120 : type;
        decoderDeviceType = ScaleBleUtils.getDecoderType(result);
        applyFeatures(ScaleBleUtils.getFeatures(result));
        broadcastV2 |= type == 121;
        oneToOne |= type == 124;
        return this;
    }

    /** A normal scale known only by address and name; null for an invalid address. */
    public QNBleDevice initFromMac(String mac, String name) {
        if (mac == null) {
            return null;
        }
        String address = mac.toUpperCase(Locale.US);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        this.mac = address;
        this.bluetoothName = name;
        this.modeId = "";
        this.deviceType = TYPE_NORMAL;
        return this;
    }

    /** A normal scale of a model ("0981"), e.g. for a measurement taken elsewhere. */
    public QNBleDevice initWithModel(String modelId, String mac) {
        this.modeId = modelId;
        this.mac = mac == null ? "" : mac;
        this.deviceType = TYPE_NORMAL;
        return this;
    }

    private static boolean isBodyScaleType(int type) {
        switch (type) {
            case 100:
            case 120:
            case 121:
            case 124:
            case TYPE_USER_SCALE:
            case 160:
                return true;
            default:
                return false;
        }
    }

    private void applyFeatures(int features) {
        oneToOne = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_ONE_TO_ONE);
        broadcastV2 = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_BROADCAST_V2);
        happyBle = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_HAPPY_BLE);
        normalPregnantScale = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_NORMAL_PREGNANT_SCALE);
        supportWifi = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_WIFI);
        supportReadDeviceInfo = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_READ_DEVICE_INFO);
        supportReadSN = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_READ_SN);
        supportEncryptRes = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_ENCRYPT_RES);
        supportEightElectrodes = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_EIGHT_ELECTRODES);
        supportAdjustBodyAge = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_ADJUST_BODY_AGE);
        supportBabyCarryingModel = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_BABY_CARRYING_MODEL);
        supportBuzzer = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_BUZZER);
        supportUpdateIdentifyWeight = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_UPDATE_IDENTIFY_WEIGHT);
        supportVisitorResistanceAdjust = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_VISITOR_RESISTANCE_ADJUST);
        supportBow = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_BOW);
        supportControlFatMeasurement = ScaleBleUtils.hasFeature(features, ScaleBleUtils.FEATURE_CONTROL_FAT_MEASUREMENT);
    }

    /** Makes this device a user scale or a normal one (used when rebuilding a device from an hmac). */
    void setUserScale(boolean userScale) {
        deviceType = userScale ? TYPE_USER_SCALE : TYPE_NORMAL;
    }

    public String getMac() {
        return mac;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public int getRssi() {
        return rssi;
    }

    /** @return the model id, 4 upper-case hex digits ("0981") */
    public String getModeId() {
        return modeId;
    }

    /** @return the device type (100 normal, 120 broadcast, 140 user scale, 160 height scale) */
    public int getDeviceType() {
        return deviceType;
    }

    /** @return the decoder device type (which protocol the scale speaks) */
    public int getDecoderDeviceType() {
        return decoderDeviceType;
    }

    /** @return the body-composition algorithm of this model in the licence (its default model when not listed) */
    public int getDefaultAlgorithm() {
        return FileDataUtils.findModel(modeId).getMethod();
    }

    /** @return whether the scale speaks the VA protocol (decoder type 128, 129, 134 or 143) */
    public boolean isVaScale() {
        switch (decoderDeviceType) {
            case 128:
            case 129:
            case 134:
            case 143:
                return true;
            default:
                return false;
        }
    }

    /** @return whether the scale speaks the old WSP protocol (decoder type 131) */
    public boolean isOldWspScale() {
        return decoderDeviceType == 131;
    }

    /** @return whether the scale speaks the new WSP protocol (decoder type 132) */
    public boolean isNewWspScale() {
        return decoderDeviceType == 132;
    }

    /** @return whether the scale holds users in slots (device type 140) */
    public boolean isUserScale() {
        return deviceType == TYPE_USER_SCALE;
    }

    public boolean getOneToOne() {
        return oneToOne;
    }

    public boolean isBroadcastV2() {
        return broadcastV2;
    }

    public boolean isHappyBle() {
        return happyBle;
    }

    public boolean isNormalPregnantScale() {
        return normalPregnantScale;
    }

    public boolean isSupportWifi() {
        return supportWifi;
    }

    public boolean isSupportReadDeviceInfo() {
        return supportReadDeviceInfo;
    }

    public boolean isSupportReadSN() {
        return supportReadSN;
    }

    public boolean isSupportEncryptRes() {
        return supportEncryptRes;
    }

    public boolean isSupportEightElectrodes() {
        return supportEightElectrodes;
    }

    public boolean isSupportAdjustBodyAge() {
        return supportAdjustBodyAge;
    }

    public boolean isSupportBabyCarryingModel() {
        return supportBabyCarryingModel;
    }

    public boolean isSupportBuzzer() {
        return supportBuzzer;
    }

    public boolean isSupportUpdateIdentifyWeight() {
        return supportUpdateIdentifyWeight;
    }

    /** Set when the connected scale reports which functions it supports. */
    public void setSupportUpdateIdentifyWeight(boolean supportUpdateIdentifyWeight) {
        this.supportUpdateIdentifyWeight = supportUpdateIdentifyWeight;
    }

    public boolean isSupportVisitorResistanceAdjust() {
        return supportVisitorResistanceAdjust;
    }

    public boolean isSupportBow() {
        return supportBow;
    }

    public boolean isSupportControlFatMeasurement() {
        return supportControlFatMeasurement;
    }

    /** Set when the connected scale reports which functions it supports. */
    public void setSupportControlFatMeasurement(boolean supportControlFatMeasurement) {
        this.supportControlFatMeasurement = supportControlFatMeasurement;
    }
}
