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
     * Sets every value of the user. No value is checked here.
     *
     * @param userId         the app's id of the user
     * @param height         height in cm
     * @param gender         "male" or "female"
     * @param birthday       date of birth
     * @param athleteType    0 normal, 1 athlete
     * @param userShape      body shape ({@link UserShape#SHAPE_NONE} when unknown)
     * @param userGoal       fitness goal ({@link UserGoal#GOAL_NONE} when unknown)
     * @param clothesWeight  weight of the clothes in kg, taken off the measured weight
     * @param index          slot of the user on a user scale (1 to 8), 0 when none
     * @param secret         secret the user registers with on a user scale (1 to 9999), 0 when none
     * @param indicateConfig what the scale shows and measures for the user, null for the defaults
     * @return this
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

    /**
     * Takes the values of a connection-side user: id, height, gender (1 male, otherwise female),
     * birthday, athlete type, clothes weight, slot index and key. Shape and goal become "none".
     *
     * @return this
     */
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
     * Builds the connection-side user of {@code user}: its values, slot index and secret (as the
     * key), and what the scale shows and measures for it.
     *
     * @param user        the user
     * @param isUserScale whether the device holds users in slots (the user then connects as
     *                    themselves, not as a visitor; the caller sets visitor mode where needed)
     * @return the user, or null when {@code user} is null or its gender is neither "male" nor
     * "female"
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

    public String getUserId() {
        return userId;
    }

    /** @return height in cm */
    public int getHeight() {
        return height;
    }

    /** @return "male" or "female" */
    public String getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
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

    /** @return weight of the clothes in kg */
    public double getClothesWeight() {
        return clothesWeight;
    }

    /** @return the slot of the user on a user scale */
    public int getIndex() {
        return index;
    }

    /** Sets the slot the user scale gave the user when it registered them. */
    public void setUserIndex(int index) {
        this.index = index;
    }

    /** @return the secret the user registers with on a user scale */
    public int getSecret() {
        return secret;
    }

    /** @return what the scale shows and measures for the user, null for the defaults */
    public QNIndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    /** @return whether the scale shows the indicators for the user (default true) */
    public boolean isIndicateDis() {
        return indicateConfig == null || indicateConfig.isShowIndicator();
    }

    /** @return whether the scale measures body fat for the user (default true) */
    public boolean isMeasureFat() {
        return indicateConfig == null || indicateConfig.isMeasureFat();
    }

    /** @return whether the scale may adjust the body age it shows for the user (default false) */
    public boolean isAdjustBodyAge() {
        return indicateConfig != null && indicateConfig.isAdjustBodyAge();
    }

    /** @return the user's own algorithm, 0 when none is set */
    public int getSelfhood() {
        return selfhood;
    }

    /**
     * Sets an algorithm of the user's own that replaces the one chosen from shape, goal and device
     * (except on devices fixed to algorithm 1). It applies only where the licence lets users follow
     * their own method ({@link FileDataUtils#followMethodFlag} 1).
     *
     * @param selfhood the algorithm, 0 for none
     */
    public void setSelfhood(int selfhood) {
        this.selfhood = selfhood;
    }

    /**
     * @return whether the user's own algorithm applies: one is set (greater than 0) and the licence
     * lets users follow their own method
     */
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
