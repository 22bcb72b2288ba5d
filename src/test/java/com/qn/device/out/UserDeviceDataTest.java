/*
 * Checks how QNBleApi builds users, scanned devices and body-composition results, and which
 * inputs, licence settings or SDK states make each call return null with an error code. Licences
 * come from TestLicence.licence and are loaded by TestLicence.open. Later changes to the same
 * FileData take effect by calling FileDataUtils.loadFileData again. Several tests keep the api
 * from freshApi and then call open, relying on the static initialised flag and status that open
 * sets. Advertisements are built by adv so that model id, device type and feature bits can be
 * varied per case.
 */
package com.qn.device.out;

import static com.qn.device.constant.CheckStatus.*;
import static com.qn.device.constant.UserGoal.*;
import static com.qn.device.constant.UserShape.*;
import static com.qn.device.out.QNScaleData.*;
import static org.junit.Assert.*;

import android.bluetooth.*;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.function.Supplier;

import app.filedata.FileDataUtils;

/** buildUser, build*Device, physiqueCalculation and the hmac calls, and the rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class UserDeviceDataTest {

    private static final String MAC = "C4:DD:57:00:00:01";
    /**
     * Last code the callback saw; expect zeroes it before each call.
     */
    private final int[] last = {0};
    private final QNResultCallback cb = (code, msg) -> last[0] = code;
    /**
     * Thirty years minus ten days ago, so the birthday has just passed and the age comes out as
     * exactly 30, as calcAge shows in buildUserInEveryForm.
     */
    private final Date bd = yearsAgo(30, -10);
    private final Date when = new Date(1700000000000L);

    /**
     * Counts from the current time in the default calendar; negative days move the date back and
     * positive ones move it forward.
     */
    static Date yearsAgo(int years, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** Scan record: flags, manufacturer data (0x5A51 LE; features bits 16-23 = decoder type), name, padding. */
    static byte[] adv(int type, int model, int features, String name, int... tail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The flags structure (length 2, type 1, value 6) comes first. Then comes the manufacturer
        // block, whose length byte counts the 0xFF type, two id bytes, device type, decoder byte,
        // two model bytes and two feature bytes (9 in all) plus any tail bytes. The model is
        // written high byte first, and the low 16 feature bits low byte first.
        out.writeBytes(new byte[]{2, 1, 6, (byte) (9 + tail.length), (byte) 0xFF, 0x51, 0x5A, (byte) type,
                (byte) (features >> 16), (byte) (model >> 8), (byte) model, (byte) features, (byte) (features >> 8)});
        // Tail bytes land inside the manufacturer block, which is where the broadcast weight and
        // resistance travel.
        for (int b : tail) out.write(b);
        // The name structure's length is the name bytes plus the 0x09 type byte, so "QN-Scale"
        // gives 9.
        out.write(name.length() + 1);
        out.write(0x09);
        out.writeBytes(name.getBytes());
        // Zero-padded or cut to a fixed 62-byte scan record.
        return Arrays.copyOf(out.toByteArray(), 62);
    }

    /**
     * Remote device for the fixed MAC from the shadow adapter; every build call in these tests
     * uses it.
     */
    static BluetoothDevice device() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC);
    }

    /**
     * Resetting the code first means a call that returns null without calling back fails the
     * second assertion instead of passing on an old code.
     */
    private void expect(CheckStatus status, Supplier<Object> call) {
        last[0] = 0;
        assertNull(call.get());
        assertEquals(status.getCode(), last[0]);
    }

    @Test
    public void buildUserInEveryForm() {
        QNBleApi api = TestLicence.open(TestLicence.licence("0981"));
        // Each overload adds parameters to the previous one: athlete type, then shape and goal,
        // clothes weight, index and key, and finally an indicate config.
        assertEquals(1, api.buildUser("u", 175, "male", bd, 1, cb).getAthleteType());
        assertEquals(SHAPE_SLIM, api.buildUser("u", 175, "male", bd, SHAPE_SLIM, GOAL_GAIN_MUSCLE, cb).getUserShape());
        assertEquals(GOAL_LOSE_FAT, api.buildUser("u", 175, "male", bd, 1, SHAPE_LARGE, GOAL_LOSE_FAT, cb).getUserGoal());
        assertEquals(1.5, api.buildUser("u", 175, "male", bd, 0, SHAPE_NORMAL, GOAL_STAY_HEALTHY, 1.5, cb).getClothesWeight(), 0);
        assertEquals(3, api.buildUser("u", 175, "male", bd, 0, SHAPE_MUSCULAR, GOAL_GAIN_MUSCLE, 0, 3, 12, cb).getIndex());
        QNIndicateConfig indicate = new QNIndicateConfig();
        indicate.setMeasureFat(false);
        QNUser user = api.buildUser("u7", 168, "female", bd, 1, SHAPE_NONE, GOAL_NONE, 0.8, 2, 4321, indicate, cb);
        assertEquals(OK.getCode(), last[0]);
        // "female" maps to gender 0, and setMeasureFat(false) shows up as isCloseMeasureBodyFat
        // true.
        BleUser ble = QNUser.toBleUser(user, true);
        assertEquals(Arrays.asList(168, 0, 30, 1, 0.8, 2, 4321, true), Arrays.asList(ble.getHeight(), ble.getGender(),
                ble.calcAge(), ble.getAthleteType(), ble.getClothesWeight(), ble.getUserIndex(), ble.getUserKey(),
                ble.isCloseMeasureBodyFat()));
    }

    @Test
    public void buildUserChecks() {
        QNBleApi api = TestLicence.freshApi();
        expect(ERROR_NOT_INIT_SDK, () -> api.buildUser("u", 175, "male", bd, cb));
        // open resets the singleton, but the checks go through the earlier api. That api now
        // passes the init check because the initialised flag and status are static.
        TestLicence.open(TestLicence.licence("0981"));
        expect(ERROR_ILLEGAL_ARGUMENT, () -> api.buildUser("u", 175, "male", bd, null, GOAL_NONE, cb));
        expect(ERROR_ILLEGAL_ARGUMENT, () -> api.buildUser("u", 175, "male", bd, SHAPE_NONE, null, cb));
        // A null id with gender "Male" reports the gender error, so gender is checked before the
        // id and "Male" is refused.
        expect(ERROR_USER_GENDER, () -> api.buildUser(null, 175, "Male", bd, cb));
        expect(ERROR_USER_ID_EMPTY, () -> api.buildUser(null, 175, "male", bd, cb));
        expect(ERROR_USER_BIRTHDAY, () -> api.buildUser("u", 175, "male", null, cb));
        // A birthday two days ahead is refused like a null one.
        expect(ERROR_USER_BIRTHDAY, () -> api.buildUser("u", 175, "male", yearsAgo(0, 2), cb));
        // Athlete type 2 is refused, while 0 and 1 pass.
        expect(ERROR_USER_ATHLETE_TYPE, () -> api.buildUser("u", 175, "male", bd, 2, cb));
        // A slim shape with a lose-fat goal is a refused pairing, though slim with gain-muscle
        // passes above.
        expect(ERROR_USER_SHAPE_GOAL_TYPE, () -> api.buildUser("u", 175, "male", bd, SHAPE_SLIM, GOAL_LOSE_FAT, cb));
        // A negative clothes weight, index or key is an illegal argument; zero is accepted.
        expect(ERROR_ILLEGAL_ARGUMENT, () -> api.buildUser("u", 175, "male", bd, 0, SHAPE_NONE, GOAL_NONE, -0.1, cb));
        expect(ERROR_ILLEGAL_ARGUMENT, () -> api.buildUser("u", 175, "male", bd, 0, SHAPE_NONE, GOAL_NONE, 0, -1, 0, cb));
        expect(ERROR_ILLEGAL_ARGUMENT, () -> api.buildUser("u", 175, "male", bd, 0, SHAPE_NONE, GOAL_NONE, 0, 0, -1, cb));
    }

    private QNBleDevice scan(QNBleApi api, int type, int model, int features, String name) {
        return api.buildDevice(device(), -60, adv(type, model, features, name), cb);
    }

    @Test
    public void buildDeviceReadsTheAdvertisement() {
        QNBleApi api = TestLicence.open(TestLicence.licence("0981"));
        // Bits 4 and 14 of the feature word are set; the asserts read them back as Wi-Fi and bow
        // support, with the other flags false.
        QNBleDevice d = scan(api, 100, 0x0981, (1 << 4) | (1 << 14), "QN-Scale");
        assertEquals(0, last[0]); // success is the device, no callback
        // The mode id is the model as four hex digits (0x0981 → "0981"), and the default algorithm
        // is the licence's method 4.
        assertEquals(Arrays.asList(MAC, "QN-Scale", "0981", -60, 100, 4), Arrays.asList(d.getMac(),
                d.getBluetoothName(), d.getModeId(), d.getRssi(), d.getDeviceType(), d.getDefaultAlgorithm()));
        assertTrue(d.isSupportWifi() && d.isSupportBow());
        assertFalse(d.getOneToOne() || d.isSupportEightElectrodes() || d.isVaScale() || d.isUserScale());
        // 132 << 16 fills only the decoder byte, which alone makes the device a new WSP scale.
        assertTrue(scan(api, 140, 0x0981, 132 << 16, "QN").isNewWspScale()); // decoder type 132
        // buildFlutterDevice returns the MAC in upper case.
        assertEquals("C4:DD:57:00:00:02", api.buildFlutterDevice("c4:dd:57:00:00:02", "QN").getMac());
    }

    @Test
    public void buildDeviceFollowsTheLicence() {
        QNBleApi api = TestLicence.freshApi();
        expect(ERROR_NOT_INIT_SDK, () -> scan(api, 100, 0x0981, 0, "QN"));
        FileData licence = TestLicence.licence("0981");
        // A name list separated by comma and space; while it is set, a licensed model under an
        // unlisted name is refused.
        licence.setDefaultScaleName("QN-Scale, QN-S2");
        TestLicence.open(licence);
        // A record holding only the flags structure has no manufacturer data and is refused.
        expect(ERROR_ILLEGAL_ARGUMENT, () -> api.buildDevice(device(), -60, new byte[]{2, 1, 6}, cb));
        expect(ERROR_ILLEGAL_ARGUMENT, () -> scan(api, 100, 0x0982, 0, "QN-S2")); // model not licenced
        expect(ERROR_ILLEGAL_ARGUMENT, () -> scan(api, 100, 0x0981, 0, "Other")); // name not allowed
        expect(ERROR_ILLEGAL_ARGUMENT, () -> scan(api, 123, 0x0981, 0, "QN-S2")); // kitchen scale
        assertNotNull(scan(api, 100, 0x0981, 0, "QN-S2"));
        // With connectOther set and the name list emptied, an unlicensed model under an unlisted
        // name is accepted.
        licence.setConnectOther(1);
        licence.setDefaultScaleName("");
        FileDataUtils.loadFileData(licence);
        assertNotNull(scan(api, 100, 0x0982, 0, "Other"));
    }

    @Test
    public void broadcastAndKitchenDevices() {
        QNBleApi api = TestLicence.freshApi();
        // The tail holds weight 0x198F = 6543 hundredths of a kg and resistance 0x01F4 = 500, both
        // low byte first, then steady flag 1.
        byte[] broadcast = adv(121, 0x0981, 0, "B", 0x8F, 0x19, 0xF4, 0x01, 1); // 65.43 kg, 500 ohm, stable
        // freshApi leaves the SDK uninitialised, so even a valid broadcast record is refused
        // first.
        expect(ERROR_NOT_INIT_SDK, () -> api.buildBroadcastDevice(device(), -50, broadcast, cb));
        TestLicence.open(TestLicence.licence("0981"));
        QNBleBroadcastDevice b = api.buildBroadcastDevice(device(), -50, broadcast, cb);
        assertEquals(OK.getCode(), last[0]);
        assertEquals(Arrays.asList(MAC, "0981", 121, 65.43, 500, true), Arrays.asList(b.getMac(), b.getModeId(),
                b.getDeviceType(), b.getWeight(), b.getResistance(), b.isSteady()));
        // Type 100 is not a broadcast type, so the call fails with ERROR_DEVICE_TYPE rather than
        // ERROR_ILLEGAL_ARGUMENT.
        expect(ERROR_DEVICE_TYPE, () -> api.buildBroadcastDevice(device(), -50, adv(100, 0x0981, 0, "B"), cb));
        // Kitchen types 123 and 101 both build, and only 101 reports millilitre support; broadcast
        // type 121 is refused below.
        assertFalse(api.buildKitchenDevice(device(), -40, adv(123, 0x0981, 0, "K"), cb).isSupportMl());
        assertTrue(api.buildKitchenDevice(device(), -40, adv(101, 0x0981, 0, "K"), cb).isSupportMl());
        expect(ERROR_DEVICE_TYPE, () -> api.buildKitchenDevice(device(), -40, adv(121, 0x0981, 0, "K"), cb));
    }

    private static List<Integer> types(QNScaleData data) {
        List<Integer> types = new ArrayList<>();
        for (QNScaleItemData item : data.getAllItem()) types.add(item.getType());
        return types;
    }

    private static long bits(int... types) {
        long flag = 0;
        // Item type n sets bit n-1, so types 1 and 3 give 0b101 = 5.
        for (int type : types) flag |= 1L << (type - 1);
        return flag;
    }

    private QNUser male30(QNBleApi api) {
        return api.buildUser("u", 175, "male", bd, cb);
    }

    /**
     * 70 kg with resistance50 of 500; a heart rate of 0 means none was measured.
     */
    private static BleScaleData measured(int heartRate) {
        BleScaleData data = new BleScaleData();
        data.setWeight(70);
        data.setResistance50(500);
        data.setHeartRate(heartRate);
        return data;
    }

    @Test
    public void physiqueCalculationFromWeightAlone() {
        FileData licence = TestLicence.licence("0981");
        licence.setDefaultIndexFlag(bits(TYPE_BMI, TYPE_BODYFAT, TYPE_SKELETAL_MUSCLE));
        QNBleApi api = TestLicence.open(licence);
        QNScaleData data = api.physiqueCalculation(male30(api), 1, 70, when); // Europe
        assertEquals(List.of(2, 3, 4, 8), types(data));
        // 70 / 3.0625 = 22.86, rounded to one decimal.
        assertEquals(22.9, data.getItemValue(TYPE_BMI), 0); // 70 / 1.75²
        assertEquals(18.1, data.getItemValue(TYPE_BODYFAT), 0); // Deurenberg 1991
        assertEquals(44.4, data.getItemValue(TYPE_SKELETAL_MUSCLE), 0); // Lee 2000
        // Area 0 gives a lower skeletal-muscle value than area 1 (42.7 against 44.4) for the same
        // person.
        assertEquals(42.7, api.physiqueCalculation(male30(api), 0, 70, when).getItemValue(TYPE_SKELETAL_MUSCLE), 0); // Asia
        // A user initialised with "Male" is not valid, so the calculation returns null.
        assertNull(api.physiqueCalculation(new QNUser().init("u", 175, "Male", when, 0, null, null, 0, 0, 0, null), 1, 70, when));
        licence.setPhysiqueFlag(0);
        FileDataUtils.loadFileData(licence);
        // Once physiqueFlag 0 is reloaded, the same valid call returns null.
        assertNull(api.physiqueCalculation(male30(api), 1, 70, when));
    }

    @Test
    public void measurementItemsFollowTheModelsIndexFlags() {
        FileData licence = TestLicence.licence("0981");
        // The listed model's own flags replace the licence defaults, which hold only water.
        licence.getModels().get(0).setBodyIndexFlag(bits(TYPE_BMI, TYPE_BODYFAT, TYPE_HEART_RATE));
        licence.setDefaultIndexFlag(bits(TYPE_WATER));
        QNUser user = male30(TestLicence.open(licence));
        QNBleDevice listed = new QNBleDevice().initWithModel("0981", "");
        BleScaleData data = measured(0);
        QNScaleData items = new QNScaleData().convertData(listed, data, user);
        assertEquals(List.of(2, 3, 4), types(items)); // no heart rate measured: no item
        assertEquals(21.3, items.getItemValue(TYPE_BODYFAT), 0); // Sun 2003, R = 500
        // With heart rate 72 the heart-rate item, type 16, appears.
        assertEquals(List.of(2, 3, 4, 16), types(new QNScaleData().convertData(listed, measured(72), user)));
        data = measured(72);
        items = new QNScaleData().convertData(new QNBleDevice().initWithModel("1234", ""), data, user);
        assertEquals(List.of(2, 7), types(items)); // unlisted model: the default flags
        // convertData writes computed values back into the BleScaleData it was given, so body
        // water is read from data itself.
        assertEquals(57.6, data.getBodyWater(), 0); // 0.732 × FFM
    }

    @Test
    public void hmacCallsRefuseWhatThePackerCannotOpen() {
        FileData licence = TestLicence.licence("0981");
        QNBleApi api = TestLicence.open(licence);
        QNUser user = male30(api);
        // The hmac string cannot be opened, so generating data from it returns null.
        assertNull(api.generateScaleData(user, "0981", 70, 500, 400, 0, "hmac", when));
        // Without the licence's encrypted-resistance flag, recalculation is refused with
        // SHOULD_ENABLE_RES_ENCRYPT.
        assertNull(api.recalculateScaleData(user, 500, 400, "hmac", cb));
        assertEquals(SHOULD_ENABLE_RES_ENCRYPT.getCode(), last[0]);
        // A null callback is accepted, and the call still returns null.
        assertNull(api.calculateScaleDataByHmac(user, "hmac", null));
        licence.setEncryptResFlag(1);
        FileDataUtils.loadFileData(licence);
        // Once the flag is set the hmac itself is checked, and it is rejected with
        // INVALIDATE_HMAC.
        assertNull(api.recalculateScaleData(user, 500, 400, "hmac", cb));
        assertEquals(INVALIDATE_HMAC.getCode(), last[0]);
    }
}
