package com.qn.device.out;

import static com.dravanex.scale.measure.ble.ScaleBleService.*;
import static org.junit.Assert.*;

import android.Manifest;

import com.dravanex.fake.ScaleGattPeer;
import com.dravanex.fake.ScaleOnAir;
import com.dravanex.fake.UserScalePeer;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.constant.*;
import com.qn.device.listener.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.util.*;

/** User scales (old/new WSP, VA) through QNBleApi: connect, setup frames, answers, commands, WSP OTA. */
@RunWith(RobolectricTestRunner.class)
public class UserScaleTest {

    private static final int OK = CheckStatus.OK.getCode();
    private final List<String> events = new ArrayList<>();
    private final UserScalePeer scale = new UserScalePeer();
    private final QNResultCallback cb = (c, m) -> code = c;
    private int code;
    private ScaleGattPeer peer;
    private QNBleApi api;

    @After
    public void tearDown() {
        ScaleWspBleService.stop(null);
        ScaleNewWspService.stop(null);
        ScaleVAManagerService.getInstance(null).stopConnect();
    }

    /** A discovered user scale (decoder type, feature bits) and a recording Wsp (else UserScale) listener. */
    private QNBleDevice device(int decoder, int features, boolean wspListener) {
        api = TestLicence.open(TestLicence.licence("0981"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScaleOnAir air = new ScaleOnAir("C4:DD:57:00:01:40", 140, decoder, "0981", features);
        peer = new ScaleGattPeer(air.mac);
        peer.answerer = scale;
        api.setDataListener(wspListener ? record(QNWspScaleDataListener.class) : record(QNUserScaleDataListener.class));
        return api.buildDevice(air.device(), -60, air.record(), cb);
    }

    /** Records calls as "method arg…": onScaleEventChange as "ev", no device, a user as "user{index}", data as its weight. */
    private <T> T record(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.invoke(this, a);
            StringBuilder s = new StringBuilder(m.getName().replace("onScaleEventChange", "ev"));
            for (int i = 1; a != null && i < a.length; i++) {
                s.append(' ').append(a[i] instanceof QNUser ? "user" + ((QNUser) a[i]).getIndex()
                        : a[i] instanceof QNScaleData ? ((QNScaleData) a[i]).getItemValue(QNScaleData.TYPE_WEIGHT) : a[i]);
            }
            events.add(s.toString());
            return null;
        }));
    }

    /** 170 cm, male, aged 30. */
    private static QNUser user(int index, int secret) {
        Date birthday = new Date(System.currentTimeMillis() - 30 * 366 * 86400000L);
        return new QNUser().init("u", 170, "male", birthday, 0, null, null, 0, index, secret, null);
    }

    private static QNWspConfig wsp(QNUser u, boolean regist) {
        QNWspConfig c = new QNWspConfig();
        c.setCurUser(u);
        c.setRegist(regist);
        return c;
    }

    private static QNUserScaleConfig usc(QNUser u, boolean regist) {
        QNUserScaleConfig c = new QNUserScaleConfig();
        c.setCurUser(u);
        c.setRegist(regist);
        return c;
    }

    private static QNWiFiConfig wifi(String ssid, String url) {
        QNWiFiConfig w = new QNWiFiConfig();
        w.setSsid(ssid);
        w.setPwd("pw");
        w.setServeUrl(url);
        return w;
    }

    /** The payload of the last frame written with {@code cmd}, as Arrays.toString. */
    private String sent(int cmd) {
        String last = null;
        for (byte[] f : peer.written) if ((f[0] & 0xFF) == cmd) last = Arrays.toString(payloadOf(f));
        return last;
    }

    private boolean wrote(int cmd) {
        return peer.commands().contains(cmd);
    }

    private void expect(String... calls) {
        TestLicence.idle();
        assertTrue(events.toString(), events.containsAll(Arrays.asList(calls)));
    }

    /** connectWspDevice or connectUserScaleDevice, with a clean record of writes; the result code. */
    private int connect(QNBleDevice d, Object config) {
        peer.written.clear();
        if (config instanceof QNWspConfig) api.connectWspDevice(d, (QNWspConfig) config, cb);
        else api.connectUserScaleDevice(d, (QNUserScaleConfig) config, cb);
        TestLicence.idle();
        return code;
    }

    @Test
    public void oldWspDeletesRegistersAndMeasures() {
        QNBleDevice d = device(131, 0, true);
        scale.keys[1] = 7;
        scale.keys[2] = 8;
        QNWspConfig c = wsp(user(0, 1234), true);
        c.setDeleteUsers(Arrays.asList(2));
        assertEquals(OK, connect(d, c));
        assertEquals("[1, 2]", sent(CMD_USER_DELETE));
        assertEquals("[-46, 4]", sent(CMD_USER_REGISTER));
        peer.send(ScaleGattPeer.weight(70.5, true, 500, 450, 72));
        expect("onGetBleVer 3", "onGetBatteryLevel 80 false", "ev 8", "ev 4", "wspRegisterUserComplete user2", "ev 14",
                "onGetScaleData 70.5");
        assertTrue(d.isSupportControlFatMeasurement());
    }

    @Test
    public void newWspVisitsWithChangeSendsWifiSnSettingsAndSyncs() {
        QNBleDevice d = device(132, 1 << 6, false);
        scale.keys[3] = 55;
        QNUserScaleConfig c = usc(user(3, 55), false);
        c.setChange(true);
        c.setUserlist(Arrays.asList(user(3, 55)));
        c.setWifiConfig(wifi("home", "http://d"));
        c.setOtaUrl("http://ota");
        c.setEncryption("0123456789abcdef");
        c.setReadSN(true);
        c.setDelayScreenOff(true);
        c.setCloseMeasureFat(true);
        assertEquals(OK, connect(d, c));
        assertEquals(Arrays.asList(CMD_CONFIG, CMD_USER, CMD_USER_DELETE, CMD_USER_VISIT, CMD_WIFI, CMD_READ_SN,
                CMD_SCALE_SETTINGS, CMD_USER_SYNC), peer.commands());
        assertEquals("[7, 1, 2, 4, 5, 6, 7, 8]", sent(CMD_USER_DELETE));
        assertEquals("[3, 55, 0]", sent(CMD_USER_VISIT));
        assertEquals(Arrays.toString("\u0004home\u0002pw\u0008http://d\nhttp://ota\u00100123456789abcdef".getBytes()), sent(CMD_WIFI));
        assertEquals("[17, 0, 0, 0]", sent(CMD_SCALE_SETTINGS));
        assertEquals("[3, -86, 30, 1, 0]", sent(CMD_USER_SYNC));
        expect("ev 8", "ev 6", "ev 1", "ev 2", "readSnComplete SN0001", "ev 14", "ev 10");
    }

    @Test
    public void vaRegistersWithItsSettingsAndTakesCommands() {
        QNBleDevice d = device(128, 1 << 11 | 1 << 10, false);
        QNUserScaleConfig c = usc(user(0, 42), true);
        c.setBuzzerMode(QNBuzzerMode.OPEN);
        c.setBabyCarryingModel(true);
        c.setLongTimeValid(true);
        c.setQnAreaType(QNAreaType.AreaTypeEurope.getCode());
        assertEquals(OK, connect(d, c));
        assertEquals("[-64, 2, 2, 1]", sent(CMD_SCALE_SETTINGS));
        expect("ev 4", "registerUserComplete user1");
        events.clear();
        api.switchUserScaleUser(user(1, 42), cb);
        api.setBabyCarryingModelSwitch(false, cb);
        api.setFatMeasurementSwitch(true, false, cb);
        api.updateUserScaleIdentifyWeight(60.5, cb);
        api.deleteScaleUsers(Arrays.asList(1), cb);
        assertEquals(OK, code);
        assertEquals("[-94, 23]", sent(CMD_IDENTIFY_WEIGHT));
        expect("ev 6", "ev 14", "ev 12", "ev 8");
    }

    @Test
    public void oldWspCommandsAnswerWhileConnectedAndFailAfter() {
        QNBleDevice d = device(131, 0, true);
        scale.keys[1] = 9;
        assertEquals(OK, connect(d, wsp(user(1, 9), false)));
        List<Runnable> commands = Arrays.asList(() -> api.updateUserScaleIdentifyWeight(60, cb),
                () -> api.setFatMeasurementSwitch(false, true, cb), () -> api.deleteScaleUsers(Arrays.asList(2, 3), cb),
                () -> api.restoreFactorySettingsCallback(cb));
        for (Runnable r : commands) {
            code = -1;
            r.run();
            assertEquals(OK, code);
        }
        assertEquals("[0, 1]", sent(CMD_FAT_SWITCH));
        expect("ev 12", "ev 14", "ev 8", "wspRestoreFactorySettings true");
        peer.dropLink();
        TestLicence.idle();
        for (Runnable r : commands) {
            r.run();
            assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), code);
        }
    }

    @Test
    public void wspOtaSendsAcknowledgedBlocksUntilOneIsRefused() {
        QNBleDevice d = device(131, 0, true);
        api.setQNBleOTAListener(record(QNBleOTAListener.class));
        QNBleOTAConfig o = new QNBleOTAConfig();
        o.setOTAData(new byte[40]);
        o.getOTAData()[39] = 9;
        o.setOTAVer(2);
        QNWspConfig c = wsp(null, false);
        c.setOtaConfig(o);
        assertEquals(OK, connect(d, c));
        assertArrayEquals(o.getOTAData(), scale.firmware.toByteArray());
        assertEquals("[-1, -1, 2, 0]", sent(CMD_OTA_BLOCK));
        expect("onOTAStart", "onOTAUpgrading", "onOTAProgress 33 1", "onOTAProgress 66 1",
                "onOTAProgress 100 1", "onOTACompleted");
        events.clear();
        scale.refuseOtaBlock = 1;
        api.setQNBleOTAListener(record(QNBleOTAListener.class)); // replaces the first
        connect(d, c);
        expect("onOTAStart", "onOTAFailed 1");
        assertEquals(events.toString(), 1, Collections.frequency(events, "onOTAStart"));
        assertFalse(events.contains("onOTACompleted"));
    }

    @Test
    public void userCommandIsRegisterVisitOrVisitorAndAFullScaleRefuses() {
        QNBleDevice d = device(132, 0, false);
        scale.keys[2] = 5;
        QNUserScaleConfig c = usc(user(2, 5), false);
        connect(d, c);
        assertTrue(wrote(CMD_USER_VISIT) && !wrote(CMD_USER_SYNC));
        c.setChange(true);
        connect(d, c);
        assertTrue(wrote(CMD_USER_SYNC));
        c.setRegist(true);
        c.setChange(false);
        connect(d, c);
        assertTrue(wrote(CMD_USER_REGISTER) && !wrote(CMD_USER_VISIT));
        events.clear();
        Arrays.fill(scale.keys, 1);
        connect(d, c);
        expect("ev 5");
        assertFalse(events.toString().contains("registerUserComplete"));
        c.setVisitor(true);
        connect(d, c);
        assertTrue(wrote(CMD_USER_VISITOR) && !wrote(CMD_USER_REGISTER));
        api.connectDevice(device(129, 0, false), user(0, 0), cb);
        TestLicence.idle();
        assertTrue(wrote(CMD_USER_VISITOR));
    }

    @Test
    public void connectRefusesBadIndexSecretChangeWifiGenderCoordinatesOrType() {
        QNBleDevice d = device(131, 0, true);
        int[][] cases = {{0, 5, 0}, {9, 5, 0}, {8, 5, 0}, {0, 0, 1}, {0, 10000, 1}, {0, 9999, 1}};
        CheckStatus[] wsp = {CheckStatus.ERROR_WSP_USER_INDEX, CheckStatus.ERROR_WSP_USER_SECRET},
                us = {CheckStatus.ERROR_USER_INDEX, CheckStatus.ERROR_USER_SECRET};
        for (int[] k : cases) {
            boolean good = k[0] == 8 || k[1] == 9999;
            assertEquals(good ? OK : wsp[k[2]].getCode(), connect(d, wsp(user(k[0], k[1]), k[2] == 1)));
            assertEquals(good, !peer.written.isEmpty());
            assertEquals(good ? OK : us[k[2]].getCode(), connect(d, usc(user(k[0], k[1]), k[2] == 1)));
        }
        QNWspConfig c = wsp(user(1, 1), true);
        c.setChange(true);
        int bad = CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode();
        assertEquals(bad, connect(d, c));
        c = wsp(null, false);
        c.setOtaUrl("http://ota");
        c.setEncryption("0123456789abcdef");
        c.setWifiConfig(wifi("", "http://d"));
        assertEquals(bad, connect(d, c));
        c.setWifiConfig(wifi("home", null));
        assertEquals(bad, connect(d, c));
        c.setDataUrl("http://f");
        assertEquals(OK, connect(d, c));
        assertEquals(Arrays.toString("\u0004home\u0002pw\u0008http://f\nhttp://ota\u00100123456789abcdef".getBytes()), sent(CMD_WIFI));
        c.setEncryption("0123456789abcde");
        assertEquals(bad, connect(d, c));
        QNUserScaleConfig u = usc(new QNUser().init("u", 170, "Male", new Date(0), 0, null, null, 0, 1, 9, null), false);
        assertEquals(CheckStatus.ERROR_USER_GENDER.getCode(), connect(d, u));
        c = wsp(user(1, 9), false);
        c.setLongitude("east");
        c.setLatitude("north");
        assertEquals(bad, connect(device(131, 1 << com.dravanex.scale.utils.ScaleBleUtils.FEATURE_BOW, true), c));
        assertTrue(peer.written.isEmpty());
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), connect(device(130, 0, false), usc(user(1, 9), false)));
    }

    @Test
    public void givenDeleteSlotsReplaceTheUnlistedOnes() {
        QNUserScaleConfig c = usc(null, false);
        c.setUserlist(Arrays.asList(user(2, 1)));
        c.setDeleteUsers(Arrays.asList(4));
        connect(device(132, 0, false), c);
        assertEquals("[1, 4]", sent(CMD_USER_DELETE));
    }

    @Test
    public void setWifiOnAUserScaleNeedsAValidServer() {
        QNBleDevice d = device(132, 1 << com.dravanex.scale.utils.ScaleBleUtils.FEATURE_WIFI, false);
        QNWiFiConfig w = wifi("home", "ftp:");
        w.setPwd("password");
        api.connectDeviceSetWiFi(d, user(0, 0), w, cb);
        assertEquals(CheckStatus.ERROR_WIFI_PARAMS.getCode(), code);
        w.setServeUrl("http://d");
        api.connectDeviceSetWiFi(d, user(0, 0), w, cb);
        TestLicence.idle();
        assertEquals(OK, code);
        assertEquals(Arrays.toString("\u0004home\u0008password\u0008http://d\0\0".getBytes()), sent(CMD_WIFI));
    }
}
