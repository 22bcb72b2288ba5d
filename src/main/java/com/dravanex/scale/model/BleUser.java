package com.dravanex.scale.model;

import sdk.internal.core.util.DateHelper;

import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import java.util.Date;

/**
 * The user a measurement is taken and computed for, as the connection classes and the
 * body-composition model see it (QNUser.toBleUser builds it), with the per-connection user
 * options QNBleApi sets for user-managing scales.
 */
public class BleUser {

    private String userId;
    private int height;
    private int gender;
    private Date birthday;
    private int athleteType;
    private double clothesWeight;
    private int algorithm;
    private boolean visitorMode;
    private boolean needSyncUserInfo;
    private int userIndex = -1;
    private int userKey = -1;
    private boolean closeMeasureBodyFat;
    private boolean hideIndicator;
    private boolean hideWeight;
    private boolean closeHeartRate;
    private boolean bleTransfer;
    private boolean changeScaleBodyAge;
    private int fatGrade;
    private VaScaleConfig vaScaleConfig;
    private VaCustomConfig vaCustomConfig;
    private WspCustomConfig wspCustomConfig;

    /** Age in whole years from the birthday to now; 0 without a birthday or for a future one. */
    public int calcAge() {
        return Math.max(DateHelper.getAge(birthday), 0);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Height in cm. */
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** 1 = male, 0 = female. */
    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /** 0 = normal, 1 = athlete. */
    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    /** Weight of the clothes in kg; taken off the weight before body composition. */
    public double getClothesWeight() {
        return clothesWeight;
    }

    public void setClothesWeight(double clothesWeight) {
        this.clothesWeight = clothesWeight;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public boolean isVisitorMode() {
        return visitorMode;
    }

    public void setVisitorMode(boolean visitorMode) {
        this.visitorMode = visitorMode;
    }

    public boolean isNeedSyncUserInfo() {
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    /** Index of the user on the scale, -1 = none (register). */
    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    /** The user's secret on the scale, -1 = none. */
    public int getUserKey() {
        return userKey;
    }

    public void setUserKey(int userKey) {
        this.userKey = userKey;
    }

    public boolean isCloseMeasureBodyFat() {
        return closeMeasureBodyFat;
    }

    public void setCloseMeasureBodyFat(boolean closeMeasureBodyFat) {
        this.closeMeasureBodyFat = closeMeasureBodyFat;
    }

    public boolean isHideIndicator() {
        return hideIndicator;
    }

    public void setHideIndicator(boolean hideIndicator) {
        this.hideIndicator = hideIndicator;
    }

    public boolean isHideWeight() {
        return hideWeight;
    }

    public void setHideWeight(boolean hideWeight) {
        this.hideWeight = hideWeight;
    }

    public boolean isCloseHeartRate() {
        return closeHeartRate;
    }

    public void setCloseHeartRate(boolean closeHeartRate) {
        this.closeHeartRate = closeHeartRate;
    }

    public void setBleTransfer(boolean bleTransfer) {
        this.bleTransfer = bleTransfer;
    }

    public boolean isChangeScaleBodyAge() {
        return changeScaleBodyAge;
    }

    public void setChangeScaleBodyAge(boolean changeScaleBodyAge) {
        this.changeScaleBodyAge = changeScaleBodyAge;
    }

    /** Body-fat grading region: 1 = Asia, 2 = elsewhere, 0 = not sent. */
    public int getFatGrade() {
        return fatGrade;
    }

    public void setFatGrade(int fatGrade) {
        this.fatGrade = fatGrade;
    }

    /** Device settings for VA scales, or null for none. */
    public VaScaleConfig getVaScaleConfig() {
        return vaScaleConfig;
    }

    public void setVaScaleConfig(VaScaleConfig vaScaleConfig) {
        this.vaScaleConfig = vaScaleConfig;
    }

    public VaCustomConfig getVaCustomConfig() {
        return vaCustomConfig;
    }

    public void setVaCustomConfig(VaCustomConfig vaCustomConfig) {
        this.vaCustomConfig = vaCustomConfig;
    }

    public WspCustomConfig getWspCustomConfig() {
        return wspCustomConfig;
    }

    public void setWspCustomConfig(WspCustomConfig wspCustomConfig) {
        this.wspCustomConfig = wspCustomConfig;
    }
}
