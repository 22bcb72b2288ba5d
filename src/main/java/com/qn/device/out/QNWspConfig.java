package com.qn.device.out;

import java.util.ArrayList;
import java.util.List;

/**
 * How {@code QNBleApi.connectWspDevice} connects a WSP scale: the user and what to do with them
 * (measure as a visitor, register, or update their stored data), slots to delete, display and
 * transfer options, the location a bow scale shows, firmware to install, and the Wi-Fi network
 * with the data and firmware addresses and the 16-character encryption key.
 */
public class QNWspConfig {

    private boolean visitor;
    private boolean regist;
    private boolean change;
    private QNUser curUser;
    private List<Integer> deleteUsers = new ArrayList<>();
    private boolean hideWeight;
    private boolean closeHeartRate;
    private boolean bleTransfer;
    private boolean readSN;
    private boolean delayScreenOff;
    private String longitude;
    private String latitude;
    private QNBleOTAConfig otaConfig;
    private QNWiFiConfig wifiConfig;
    private String dataUrl;
    private String otaUrl;
    private String encryption;

    /** @return whether the user measures as a visitor (no slot) */
    public boolean isVisitor() {
        return visitor;
    }

    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }

    /** @return whether the user is registered into a new slot (needs a secret of 1 to 9999) */
    public boolean isRegist() {
        return regist;
    }

    public void setRegist(boolean regist) {
        this.regist = regist;
    }

    /** @return whether the data of the user in their slot (index 1 to 8) is updated */
    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    /** @return the user who measures, null to only set up the scale (e.g. its Wi-Fi) */
    public QNUser getCurUser() {
        return curUser;
    }

    public void setCurUser(QNUser curUser) {
        this.curUser = curUser;
    }

    /** @return the slots to delete on the scale (never null) */
    public List<Integer> getDeleteUsers() {
        return deleteUsers;
    }

    public void setDeleteUsers(List<Integer> deleteUsers) {
        this.deleteUsers = deleteUsers == null ? new ArrayList<Integer>() : deleteUsers;
    }

    /** @return whether the scale hides the weight on its display */
    public boolean isHideWeight() {
        return hideWeight;
    }

    public void setHideWeight(boolean hideWeight) {
        this.hideWeight = hideWeight;
    }

    /** @return whether the scale does not measure the heart rate */
    public boolean isCloseHeartRate() {
        return closeHeartRate;
    }

    public void setCloseHeartRate(boolean closeHeartRate) {
        this.closeHeartRate = closeHeartRate;
    }

    /** @return whether measurements are sent over Bluetooth (not only over Wi-Fi) */
    public boolean isBleTransfer() {
        return bleTransfer;
    }

    public void setBleTransfer(boolean bleTransfer) {
        this.bleTransfer = bleTransfer;
    }

    /** @return whether the scale's serial number is read */
    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    /** @return whether the scale keeps its display on longer after measuring */
    public boolean isDelayScreenOff() {
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }

    /** @return the longitude a bow scale shows the weather for, in decimal degrees */
    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /** @return the latitude a bow scale shows the weather for, in decimal degrees */
    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /** @return firmware to install during the connection, null for none */
    public QNBleOTAConfig getOtaConfig() {
        return otaConfig;
    }

    public void setOtaConfig(QNBleOTAConfig otaConfig) {
        this.otaConfig = otaConfig;
    }

    /** @return the Wi-Fi network the scale joins, null to leave its Wi-Fi as it is */
    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    /** @return the data address, used when the Wi-Fi config names no server */
    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    /** @return the address the scale fetches firmware from over Wi-Fi */
    public String getOtaUrl() {
        return otaUrl;
    }

    public void setOtaUrl(String otaUrl) {
        this.otaUrl = otaUrl;
    }

    /** @return the 16-character key the scale encrypts its Wi-Fi traffic with */
    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }
}
