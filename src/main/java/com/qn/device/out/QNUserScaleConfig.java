package com.qn.device.out;

import com.qn.device.constant.QNBuzzerMode;

import java.util.ArrayList;
import java.util.List;

/**
 * How {@code QNBleApi.connectUserScaleDevice} connects a user scale (device type 140): the user and
 * what to do with them (measure as a visitor, register, or update their stored data), the users the
 * app knows (every other slot is deleted) or slots to delete, display options, firmware to install,
 * the Wi-Fi network with the firmware address and the 16-character encryption key, and the VA
 * scale options (buzzer, fat measurement, baby carrying, area).
 */
public class QNUserScaleConfig {

    private boolean visitor;
    private boolean regist;
    private boolean change;
    private QNUser curUser;
    private List<QNUser> userlist;
    private List<Integer> deleteUsers = new ArrayList<>();
    private boolean readSN;
    private boolean delayScreenOff;
    private QNBleOTAConfig otaConfig;
    private QNWiFiConfig wifiConfig;
    private String otaUrl;
    private String encryption;
    private QNBuzzerMode buzzerMode = QNBuzzerMode.DEFAULT;
    private boolean closeMeasureFat;
    private boolean longTimeValid;
    private boolean babyCarryingModel;
    private int qnAreaType;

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

    /**
     * @return the users registered on the scale as the app knows them; every slot not held by one
     * of them is deleted. Null leaves the slots as they are.
     */
    public List<QNUser> getUserlist() {
        return userlist;
    }

    public void setUserlist(List<QNUser> userlist) {
        this.userlist = userlist;
    }

    /** @return the slots to delete on the scale (never null) */
    public List<Integer> getDeleteUsers() {
        return deleteUsers;
    }

    public void setDeleteUsers(List<Integer> deleteUsers) {
        this.deleteUsers = deleteUsers == null ? new ArrayList<Integer>() : deleteUsers;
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

    /** @return the buzzer setting sent to a scale with a buzzer ({@link QNBuzzerMode#DEFAULT} sends none) */
    public QNBuzzerMode getBuzzerMode() {
        return buzzerMode;
    }

    public void setBuzzerMode(QNBuzzerMode buzzerMode) {
        this.buzzerMode = buzzerMode == null ? QNBuzzerMode.DEFAULT : buzzerMode;
    }

    /** @return whether the scale stops measuring body fat */
    public boolean isCloseMeasureFat() {
        return closeMeasureFat;
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    /** @return whether the fat-measurement setting stays in force after this connection */
    public boolean isLongTimeValid() {
        return longTimeValid;
    }

    public void setLongTimeValid(boolean longTimeValid) {
        this.longTimeValid = longTimeValid;
    }

    /** @return whether a VA scale weighs in baby-carrying mode */
    public boolean isBabyCarryingModel() {
        return babyCarryingModel;
    }

    public void setBabyCarryingModel(boolean babyCarryingModel) {
        this.babyCarryingModel = babyCarryingModel;
    }

    /** @return the area code ({@code QNAreaType.getCode()}) that picks the fat grading of VA scales */
    public int getQnAreaType() {
        return qnAreaType;
    }

    public void setQnAreaType(int qnAreaType) {
        this.qnAreaType = qnAreaType;
    }
}
