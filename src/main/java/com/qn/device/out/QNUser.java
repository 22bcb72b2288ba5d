package com.qn.device.out;

import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import java.util.Date;

import app.filedata.FileDataUtils;

/**
 * The person being measured, as the app describes them: id, height, gender, birthday, athlete type,
 * body shape and fitness goal (which pick the algorithm), clothes weight, the slot index and secret
 * on a user scale, what the scale shows for them ({@link QNIndicateConfig}) and an optional
 * algorithm of their own (selfhood). Built with {@code QNBleApi.buildUser}, which checks the values.
 */
public class QNUser {

    private static final String GENDER_MALE = "male";
    private static final String GENDER_FEMALE = "female";

    private String userId;
    private int height;
    private String gender;
    private Date birthday;
    private int athleteType;
    private UserShape userShape = UserShape.SHAPE_NONE;
    private UserGoal userGoal = UserGoal.GOAL_NONE;
    private double clothesWeight;
    private int index;
    private int secret;
    private QNIndicateConfig indicateConfig;
    private int selfhood;

    /**
     * Sets every value, unchecked: height in cm, gender "male"/"female", athlete type 0/1, clothes
     * weight in kg, slot index 1 to 8 and secret 1 to 9999 on a user scale (0 = none); a null
     * shape, goal or indicate config means none/defaults.
     */
    public QNUser init(String userId, int height, String gender, Date birthday, int athleteType,
                       UserShape userShape, UserGoal userGoal, double clothesWeight, int index,
                       int secret, QNIndicateConfig indicateConfig) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthday = birthday;
        this.athleteType = athleteType;
        this.userShape = userShape == null ? UserShape.SHAPE_NONE : userShape;
        this.userGoal = userGoal == null ? UserGoal.GOAL_NONE : userGoal;
        this.clothesWeight = clothesWeight;
        this.index = index;
        this.secret = secret;
        this.indicateConfig = indicateConfig;
        return this;
    }

    /** Takes the values of a connection-side user (gender 1 = male); shape and goal become "none". */
    public QNUser initFromBleUser(BleUser bleUser) {
        if (bleUser == null) {
            return this;
        }
        return init(bleUser.getUserId(), bleUser.getHeight(),
                bleUser.getGender() == 1 ? GENDER_MALE : GENDER_FEMALE, bleUser.getBirthday(),
                bleUser.getAthleteType(), UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,
                bleUser.getClothesWeight(), bleUser.getUserIndex(), bleUser.getUserKey(), null);
    }

    /**
     * The connection-side user of {@code user} (secret as key, never a visitor: callers set that);
     * null for a null user or a gender other than "male"/"female".
     */
    public static BleUser toBleUser(QNUser user, boolean isUserScale) {
        if (user == null) {
            return null;
        }
        int genderCode;
        if (GENDER_MALE.equals(user.gender)) {
            genderCode = 1;
        } else if (GENDER_FEMALE.equals(user.gender)) {
            genderCode = 0;
        } else {
            return null;
        }
        BleUser bleUser = new BleUser();
        bleUser.setUserId(user.userId);
        bleUser.setHeight(user.height);
        bleUser.setGender(genderCode);
        bleUser.setBirthday(user.birthday);
        bleUser.setAthleteType(user.athleteType);
        bleUser.setClothesWeight(user.clothesWeight);
        bleUser.setUserIndex(user.index);
        bleUser.setUserKey(user.secret);
        bleUser.setVisitorMode(false);
        bleUser.setNeedSyncUserInfo(false);
        bleUser.setCloseMeasureBodyFat(!user.isMeasureFat());
        bleUser.setHideIndicator(!user.isIndicateDis());
        bleUser.setChangeScaleBodyAge(user.isAdjustBodyAge());
        return bleUser;
    }

    /** @return 0 normal, 1 athlete */
    public int getAthleteType() {
        return athleteType;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public int getIndex() {
        return index;
    }

    /** Sets the slot the user scale gave the user when it registered them. */
    public void setUserIndex(int index) {
        this.index = index;
    }

    public int getSecret() {
        return secret;
    }

    public boolean isIndicateDis() {
        return indicateConfig == null || indicateConfig.isShowIndicator();
    }

    public boolean isMeasureFat() {
        return indicateConfig == null || indicateConfig.isMeasureFat();
    }

    public boolean isAdjustBodyAge() {
        return indicateConfig != null && indicateConfig.isAdjustBodyAge();
    }

    public int getSelfhood() {
        return selfhood;
    }

    /**
     * The user's own algorithm (0 = none); it replaces the chosen one, except on devices fixed to
     * algorithm 1, where the licence allows it ({@link FileDataUtils#followMethodFlag} 1).
     */
    public void setSelfhood(int selfhood) {
        this.selfhood = selfhood;
    }

    public boolean isSelfhoodValid() {
        return selfhood > 0 && FileDataUtils.followMethodFlag == 1;
    }

    @Override
    public String toString() {
        return "QNUser{userId='" + userId + "', height=" + height + ", gender='" + gender
                + "', birthday=" + birthday + ", athleteType=" + athleteType
                + ", userShape=" + userShape + ", userGoal=" + userGoal
                + ", clothesWeight=" + clothesWeight + ", index=" + index
                + ", selfhood=" + selfhood + "}";
    }
}
