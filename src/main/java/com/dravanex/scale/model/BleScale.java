/*
 * Carries the settings one connection uses for a scale as plain fields with getters and setters
 * and no checks, so each getter returns exactly what was set last, and unset fields keep Java
 * defaults: null for strings and objects, 0 for ints, false for flags. ScaleBroadcastService reads
 * the address and the algorithm from it.
 */
package com.dravanex.scale.model;

/**
 * The scale a connection is made to, as QNBleApi describes it to the connection classes:
 * address, model, algorithm, decoder category and the features and settings to use.
 */
public class BleScale {

    /**
     * Must be set before a broadcast measurement starts: the scan filter and the per-advertisement
     * address check are both built from it.
     */
    private String mac;
    private String modelId;
    /**
     * Becomes BleScaleData's method in init; in compute only 8 (METHOD_ASIA) changes anything,
     * choosing the 22.9 BMI upper bound and the −1.2 skeletal-muscle term.
     */
    private int algorithm;
    private int scaleCategory;
    private WSPWiFIInfo wspWiFIInfo;
    private WspOTAInfo wspOTAInfo;
    private boolean supportWSPReadDeviceInfo;
    private boolean supportWSPReadSN;
    private boolean supportWSPEight;
    /**
     * When set, init with mode 1 decrypts each resistance with a key from the weight: 70.00 kg
     * gives (7000 × 0x9E37) & 0xFFFF = 12264, which is XORed with the wire value, and the result
     * divided by 10 gives ohms.
     */
    private boolean useResistanceEncrypt;
    private boolean supportVisitorResistanceAdjust;
    private boolean supportChangeScaleBodyAge;
    private boolean vaSupportBabyMeasure;
    private boolean vaSupportBuzzer;
    private boolean supportIdentifyWeight;
    private boolean supportBow;
    private boolean qardioScale;
    private String longitude;
    private String latitude;
    private boolean readSN;
    private boolean delayScreenOff;

    /** Bluetooth address of the scale. */
    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        // Stored as given with no case change; ScaleBroadcastService handles upper and lower case
        // itself.
        this.mac = mac;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    /** Body-composition algorithm chosen for this connection. */
    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        // Any int is accepted; no range is checked.
        this.algorithm = algorithm;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    /** Wi-Fi settings to send, or null for none. */
    public WSPWiFIInfo getWspWiFIInfo() {
        return wspWiFIInfo;
    }

    public void setWspWiFIInfo(WSPWiFIInfo wspWiFIInfo) {
        // Keeps the reference passed in, so later changes to that object are seen through the
        // getter.
        this.wspWiFIInfo = wspWiFIInfo;
    }

    /** Firmware to install, or null for none. */
    public WspOTAInfo getWspOTAInfo() {
        return wspOTAInfo;
    }

    public void setWspOTAInfo(WspOTAInfo wspOTAInfo) {
        this.wspOTAInfo = wspOTAInfo;
    }

    public void setSupportWSPReadDeviceInfo(boolean supportWSPReadDeviceInfo) {
        this.supportWSPReadDeviceInfo = supportWSPReadDeviceInfo;
    }

    public boolean isSupportWSPReadSN() {
        return supportWSPReadSN;
    }

    public void setSupportWSPReadSN(boolean supportWSPReadSN) {
        this.supportWSPReadSN = supportWSPReadSN;
    }

    public void setSupportWSPEight(boolean supportWSPEight) {
        this.supportWSPEight = supportWSPEight;
    }

    /** The scale sends its resistances encrypted (see BleScaleData.calcDecryptPublicResistance). */
    public boolean isUseResistanceEncrypt() {
        return useResistanceEncrypt;
    }

    public void setUseResistanceEncrypt(boolean useResistanceEncrypt) {
        this.useResistanceEncrypt = useResistanceEncrypt;
    }

    public void setSupportVisitorResistanceAdjust(boolean supportVisitorResistanceAdjust) {
        this.supportVisitorResistanceAdjust = supportVisitorResistanceAdjust;
    }

    public boolean isSupportChangeScaleBodyAge() {
        return supportChangeScaleBodyAge;
    }

    public void setSupportChangeScaleBodyAge(boolean supportChangeScaleBodyAge) {
        this.supportChangeScaleBodyAge = supportChangeScaleBodyAge;
    }

    public boolean isVaSupportBabyMeasure() {
        return vaSupportBabyMeasure;
    }

    public void setVaSupportBabyMeasure(boolean vaSupportBabyMeasure) {
        this.vaSupportBabyMeasure = vaSupportBabyMeasure;
    }

    public boolean isVaSupportBuzzer() {
        return vaSupportBuzzer;
    }

    public void setVaSupportBuzzer(boolean vaSupportBuzzer) {
        this.vaSupportBuzzer = vaSupportBuzzer;
    }

    public void setSupportIdentifyWeight(boolean supportIdentifyWeight) {
        this.supportIdentifyWeight = supportIdentifyWeight;
    }

    public boolean isSupportBow() {
        return supportBow;
    }

    public void setSupportBow(boolean supportBow) {
        this.supportBow = supportBow;
    }

    public void setQardioScale(boolean qardioScale) {
        this.qardioScale = qardioScale;
    }

    /** Location sent to bow scales. */
    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /** Ask the scale for its serial number. */
    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public boolean isDelayScreenOff() {
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }
}
