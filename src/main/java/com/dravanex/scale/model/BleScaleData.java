package com.dravanex.scale.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One measurement and its body composition. The inputs are the weight, the user's height, age,
 * gender and athlete type and, where the scale measured it, the whole-body resistance at 50 kHz
 * ({@link #getTrueResistance50()}, ohms); {@code init}, {@code initWithSecAthlete} and
 * {@code calcSpecialtyBodyDataFit} compute every indicator, one published equation each:
 * <ul>
 * <li>BMI = weight / height² (Quetelet).</li>
 * <li>Fat-free mass (FFM) with resistance: Sun et al. 2003 (NHANES III),
 *     men −10.678 + 0.262 W + 0.652 H²/R + 0.015 R, women −9.529 + 0.168 W + 0.696 H²/R + 0.016 R;
 *     body fat % = (W − FFM) / W. Without resistance, body fat % from Deurenberg et al. 1991:
 *     adults 1.20 BMI + 0.23 age − 10.8 sex − 5.4, children (under 16) 1.51 BMI − 0.70 age − 3.6 sex + 1.4.
 *     Lean body mass = FFM = W − fat mass.</li>
 * <li>Body water: with resistance 0.732 × FFM (hydration of FFM, Pace &amp; Rathbun 1945); without,
 *     Watson et al. 1980, men 2.447 − 0.09516 age + 0.1074 H + 0.3362 W, women −2.097 + 0.1069 H + 0.2466 W.</li>
 * <li>Bone mass = 0.057 × FFM (osseous mineral of the Brozek et al. 1963 reference body);
 *     muscle mass = FFM − bone mass (soft lean mass); protein % = 0.194 × FFM / W (protein share
 *     of FFM in the same reference body) plus the protein adjustment.</li>
 * <li>Skeletal muscle: with resistance Janssen et al. 2000, 0.401 H²/R + 3.825 sex − 0.071 age + 5.102;
 *     without, Lee et al. 2000, 0.244 W + 7.8 H(m) + 6.6 sex − 0.098 age + race − 3.3
 *     (race −1.2 with {@link #METHOD_ASIA}, else 0).</li>
 * <li>BMR: Mifflin-St Jeor 1990, 10 W + 6.25 H − 5 age + 5 (men) / − 161 (women).</li>
 * <li>Subcutaneous fat % = 0.80 × body fat %; visceral fat = 20 % (men) / 6.5 % (women) of the fat
 *     mass (both shares from Wajchenberg 2000), given as a level of 0.5 kg steps, 1 to 59.</li>
 * <li>Body age (adults): age + (body fat % − reference) / 2, within ±10 years and at least 18, where
 *     the reference is Gallagher et al. 2000's body fat % at BMI 22 for the same age and sex
 *     (64.5 − 848/BMI + 0.079 age − 16.4 sex + 0.05 sex·age + 39.0 sex/BMI).</li>
 * <li>Score: 100 − 3 per BMI unit outside the WHO normal range (18.5–24.9; 18.5–22.9 with
 *     {@link #METHOD_ASIA}, WHO 2004) − 1.5 per body fat point outside the ACE range (men 6–24 %,
 *     women 14–31 %; athletes men 6–17 %, women 14–24 %), from 0 to 100.</li>
 * </ul>
 * H is the height in cm, W the weight in kg (minus the user's clothes), R the resistance in ohms,
 * sex 1 for men and 0 for women. The heart rate is passed through.
 */
public class BleScaleData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** App id of the licence loaded last (set by QNBleApi.initSdk). */
    public static String NOW_APP_ID;

    /** Method of the eight-electrode measurements. */
    public static final int METHOD_EIGHT_ELECTRODES = 7;
    /** Method that selects the Asian reference values (BMI range, skeletal-muscle race term). */
    public static final int METHOD_ASIA = 8;

    private double weight;
    private int resistance50;
    private int resistance500;
    private int trueResistance50;
    private int trueResistance500;
    private int heartRate;
    private int method;
    private double height;
    private String mac;
    private Date measureTime;
    private int gender;
    private int age;
    private int athleteType;
    private boolean calculated;

    private double bmi;
    private double bodyFat;
    private double subcutaneousFat;
    private int visceralFat;
    private double bodyWater;
    private double muscleMass;
    private double skeletalMuscle;
    private double boneMass;
    private double protein;
    private double bmr;
    private double leanBodyMass;
    private int bodyAge;
    private double score;

    /** Protein adjustment in percentage points that the SDK applies; none. */
    public static double getAdjustProtein() {
        return 0.0;
    }

    /**
     * Computes the body composition for the user with the given method. resistanceMode 0: the
     * resistances are plain ohms (the true resistances, where set, win over the received ones);
     * 1: the received resistance50/500 are encrypted on the wire and are decrypted into the true
     * resistances first (see {@link #calcDecryptPublicResistance}).
     */
    public void init(int method, BleUser user, int resistanceMode) {
        this.method = method;
        this.height = user.getHeight();
        this.gender = user.getGender();
        this.age = user.calcAge();
        this.athleteType = user.getAthleteType();
        if (resistanceMode == 1) {
            trueResistance50 = resistance50 > 0 ? (int) Math.round(calcDecryptPublicResistance(weight, resistance50)) : 0;
            trueResistance500 = resistance500 > 0 ? (int) Math.round(calcDecryptPublicResistance(weight, resistance500)) : 0;
        } else {
            if (trueResistance50 <= 0) trueResistance50 = resistance50;
            if (trueResistance500 <= 0) trueResistance500 = resistance500;
        }
        compute(user.getClothesWeight(), getAdjustProtein());
    }

    /** Computes the body composition from the weight alone (no resistance), e.g. for a physique estimate. */
    public void initWithSecAthlete(int mode, int height, int age, int gender, int athleteType, double adjustProtein) {
        this.method = mode;
        this.height = height;
        this.age = age;
        this.gender = gender;
        this.athleteType = athleteType;
        compute(0, adjustProtein);
    }

    /**
     * Eight-electrode measurement: the five segment resistances (right hand, left hand, trunk,
     * right foot, left foot; 20 kHz and 100 kHz) of the first (current) measurement become one
     * whole-body resistance each, (RH + LH) / 2 + T + (RF + LF) / 2 (arm, trunk and leg in series),
     * and the equations above run on it, the 20 kHz value standing for 50 kHz. A segment the first
     * measurement lacks (0) is taken from the second one when that is not newer. stature (cm), when
     * above 0, replaces the height. The algorithm (0 Wi-Fi scales, 1 the others) uses the same
     * equations.
     */
    public void calcSpecialtyBodyDataFit(int algorithm, int height, int gender, int age, double weight1,
                                         int rh20, int lh20, int t20, int rf20, int lf20,
                                         int rh100, int lh100, int t100, int rf100, int lf100, double weight2,
                                         int rh20b, int lh20b, int t20b, int rf20b, int lf20b,
                                         int rh100b, int lh100b, int t100b, int rf100b, int lf100b,
                                         double stature, long timestamp1, long timestamp2) {
        int[] first = {rh20, lh20, t20, rf20, lf20, rh100, lh100, t100, rf100, lf100};
        int[] second = {rh20b, lh20b, t20b, rf20b, lf20b, rh100b, lh100b, t100b, rf100b, lf100b};
        boolean secondUsable = timestamp2 <= timestamp1;
        for (int i = 0; i < first.length; i++) {
            if (first[i] <= 0 && secondUsable) first[i] = second[i];
        }
        if (weight1 > 0) {
            weight = weight1;
        } else if (secondUsable && weight2 > 0) {
            weight = weight2;
        }
        resistance50 = trueResistance50 = wholeBody(first, 0);
        resistance500 = trueResistance500 = wholeBody(first, 5);
        this.height = stature > 0 ? stature : height;
        this.gender = gender;
        this.age = age;
        compute(0, getAdjustProtein());
    }

    private static int wholeBody(int[] r, int from) {
        for (int i = from; i < from + 5; i++) {
            if (r[i] <= 0) return 0;
        }
        return (int) Math.round((r[from] + r[from + 1]) / 2.0 + r[from + 2] + (r[from + 3] + r[from + 4]) / 2.0);
    }

    /*
     * Resistance encryption (scales with BleScale.isUseResistanceEncrypt, and the "public"
     * resistances QNBleApi.recalculateScaleData takes). Each resistance travels as a 16-bit value
     *     wire = round(ohms × 10) XOR key,   key = (round(weight × 100) × 0x9E37) & 0xFFFF,
     * weight being the measured weight in kg (the 0.01 kg value the frame carries). The rule is its
     * own inverse: ohms = ((wire XOR key) & 0xFFFF) / 10.
     */

    /** The decrypted resistance in whole ohms, or 0 when it does not pass (weight ≤ 0, wire value outside 16 bits, or ohms outside 100–2000). */
    public int calcCalibrationPublicResistance(double weight, int res) {
        if (weight <= 0 || res < 0 || res > 0xFFFF) return 0;
        double ohms = calcDecryptPublicResistance(weight, res);
        return ohms < 100 || ohms > 2000 ? 0 : (int) Math.round(ohms);
    }

    /** The resistance in ohms (0.1 Ω steps) that the encrypted wire value res stands for. */
    public double calcDecryptPublicResistance(double weight, int res) {
        int key = (int) ((Math.round(weight * 100) * 0x9E37) & 0xFFFF);
        return ((res ^ key) & 0xFFFF) / 10.0;
    }

    private void compute(double clothesWeight, double adjustProtein) {
        calculated = true;
        double w = weight - clothesWeight > 0 ? weight - clothesWeight : weight;
        if (w <= 0 || !(height > 0)) return;
        double h = height;
        int sex = gender == 1 ? 1 : 0;
        boolean asia = method == METHOD_ASIA;
        double z = trueResistance50;
        bmi = w / (h / 100 * h / 100);

        double fat;
        if (z > 0) {
            double ri = h * h / z;
            double ffm = sex == 1 ? -10.678 + 0.262 * w + 0.652 * ri + 0.015 * z
                    : -9.529 + 0.168 * w + 0.696 * ri + 0.016 * z;
            fat = (w - ffm) / w * 100;
        } else if (age < 16) {
            fat = 1.51 * bmi - 0.70 * age - 3.6 * sex + 1.4;
        } else {
            fat = 1.20 * bmi + 0.23 * age - 10.8 * sex - 5.4;
        }
        bodyFat = clamp(fat, 3, 65);
        double fatMass = w * bodyFat / 100;
        double ffm = w - fatMass;
        leanBodyMass = ffm;

        double water = z > 0 ? 0.732 * ffm
                : sex == 1 ? 2.447 - 0.09516 * age + 0.1074 * h + 0.3362 * w : -2.097 + 0.1069 * h + 0.2466 * w;
        bodyWater = clamp(water / w * 100, 20, 80);
        boneMass = 0.057 * ffm;
        muscleMass = ffm - boneMass;
        protein = 0.194 * ffm / w * 100 + adjustProtein;
        double smm = z > 0 ? 0.401 * h * h / z + 3.825 * sex - 0.071 * age + 5.102
                : 0.244 * w + 7.8 * h / 100 + 6.6 * sex - 0.098 * age + (asia ? -1.2 : 0) - 3.3;
        skeletalMuscle = clamp(smm / w * 100, 10, 70);
        bmr = 10 * w + 6.25 * h - 5 * age + (sex == 1 ? 5 : -161);

        subcutaneousFat = 0.80 * bodyFat;
        visceralFat = (int) clamp(Math.round(fatMass * (sex == 1 ? 0.20 : 0.065) * 2), 1, 59);

        if (age < 18) {
            bodyAge = age;
        } else {
            double refBmi = 22;
            double ref = 64.5 - 848 / refBmi + 0.079 * age - 16.4 * sex + 0.05 * sex * age + 39.0 * sex / refBmi;
            bodyAge = (int) Math.max(18, Math.round(clamp(age + (bodyFat - ref) / 2, age - 10, age + 10)));
        }

        double bmiHigh = asia ? 22.9 : 24.9;
        double fatLow = sex == 1 ? 6 : 14;
        double fatHigh = athleteType == 1 ? (sex == 1 ? 17 : 24) : (sex == 1 ? 24 : 31);
        score = clamp(100 - 3 * outside(bmi, 18.5, bmiHigh) - 1.5 * outside(bodyFat, fatLow, fatHigh), 0, 100);

        bmi = round1(bmi);
        bodyFat = round1(bodyFat);
        subcutaneousFat = round1(subcutaneousFat);
        bodyWater = round1(bodyWater);
        muscleMass = round1(muscleMass);
        skeletalMuscle = round1(skeletalMuscle);
        boneMass = round1(boneMass);
        protein = round1(protein);
        bmr = Math.round(bmr);
        leanBodyMass = round1(leanBodyMass);
        score = round1(score);
    }

    private static double outside(double v, double low, double high) {
        return v < low ? low - v : v > high ? v - high : 0;
    }

    private static double clamp(double v, double low, double high) {
        return Math.max(low, Math.min(high, v));
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** True once one of the init methods has computed the indicators. */
    public boolean isCalculated() {
        return calculated;
    }

    /** Measured weight in kg. */
    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    /** Resistance at 50 kHz in ohms, the one the equations use (0 = none). */
    public int getTrueResistance50() {
        return trueResistance50;
    }

    public void setTrueResistance50(int trueResistance50) {
        this.trueResistance50 = trueResistance50;
    }

    public int getTrueResistance500() {
        return trueResistance500;
    }

    public void setTrueResistance500(int trueResistance500) {
        this.trueResistance500 = trueResistance500;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    /** Height in cm used by the computation. */
    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    /** Body fat, % of the weight. */
    public double getBodyFat() {
        return bodyFat;
    }

    /** Subcutaneous fat, % of the weight. */
    public double getSubcutaneousFat() {
        return subcutaneousFat;
    }

    /** Visceral fat level, 1 to 59. */
    public int getVisceralFat() {
        return visceralFat;
    }

    /** Body water, % of the weight. */
    public double getBodyWater() {
        return bodyWater;
    }

    /** Muscle (soft lean) mass in kg. */
    public double getMuscleMass() {
        return muscleMass;
    }

    /** Skeletal muscle, % of the weight. */
    public double getSkeletalMuscle() {
        return skeletalMuscle;
    }

    /** Bone mass in kg. */
    public double getBoneMass() {
        return boneMass;
    }

    /** Protein, % of the weight. */
    public double getProtein() {
        return protein;
    }

    /** Basal metabolic rate in kcal/day. */
    public double getBmr() {
        return bmr;
    }

    /** Lean body (fat-free) mass in kg. */
    public double getLeanBodyMass() {
        return leanBodyMass;
    }

    public int getBodyAge() {
        return bodyAge;
    }

    /** Score from 0 to 100. */
    public double getScore() {
        return score;
    }
}
