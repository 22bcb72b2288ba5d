/*
 * Tests kitchen scales, rulers, the protocol handler, Wi-Fi setup, device registration and the fat
 * measurement switch against a ScaleGattPeer fake that records written frames and sends frames
 * built with frame(cmd, bytes). Listeners and delegates come from rec(), dynamic proxies that
 * append each call as {name, args…} to calls, and arg() pulls one argument from each call of a
 * method. Result callbacks store their code in last. Each test opens the API with a licence for
 * model 0981 and grants location. await() polls last for work that completes asynchronously.
 */
package com.qn.device.out;

import static com.dravanex.scale.measure.ble.ScaleBleService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.fake.RegistrationServer;
import com.dravanex.fake.ScaleGattPeer;
import com.dravanex.fake.ScaleOnAir;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Kitchen scale, ruler, protocol handler, Wi-Fi registration and setting, notification, fat switch. */
@RunWith(RobolectricTestRunner.class)
public class KitchenRulerWifiTest {

    private static final String MAC = "C4:DD:57:00:05:01";
    private static final int OK = CheckStatus.OK.getCode(), REFUSED = CheckStatus.ERROR_REGISTER_DEVICE.getCode();
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * -1 means no callback has arrived yet; await relies on it.
     */
    private int last = -1;
    private final QNResultCallback cb = (code, msg) -> last = code;
    private QNBleApi api;

    @Before
    public void setUp() {
        api = TestLicence.open(TestLicence.licence("0981"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A listener or delegate recording each call as {name, args…}. */
    @SuppressWarnings("unchecked")
    private <T> T rec(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            // Object methods are answered without recording: equals compares proxy identity and
            // hashCode yields 0.
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? (Object) (p == a[0]) : 0;
            Object[] c = new Object[a.length + 1];
            c[0] = m.getName();
            System.arraycopy(a, 0, c, 1, a.length);
            calls.add(c);
            return null;
        });
    }

    /** A listener that hears nothing: the one a test replaces. */
    private static <T> T deaf(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> null));
    }

    /** Argument i (0 = device) of each call of method. */
    private List<Object> arg(String method, int i) {
        List<Object> out = new ArrayList<>();
        // Index i + 1 because slot 0 holds the method name.
        for (Object[] c : calls) if (c[0].equals(method)) out.add(c[i + 1]);
        return out;
    }

    private static byte[] f(int cmd, int... payload) {
        byte[] b = new byte[payload.length];
        // The cast keeps only the low 8 bits, so 0xFB becomes the byte -5.
        for (int i = 0; i < b.length; i++) b[i] = (byte) payload[i];
        return frame(cmd, b);
    }

    private static void idle() {
        TestLicence.idle();
    }

    /** The same action for a device that was never connected: its receiver must ignore it. */
    private static void other(String action, String extra) {
        // Uses an address that was never connected with a value of 9.0; the single recorded value
        // in each test shows the receiver filters by address.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action)
                .putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", "C4:DD:57:00:05:99").putExtra(extra, 9.0));
    }

    /**
     * Builds a scale device from a fake advertisement at RSSI -60; features sets the advertised
     * feature bits.
     */
    private QNBleDevice device(int type, int features) {
        ScaleOnAir air = new ScaleOnAir(MAC, type, 0, "0981", features);
        return api.buildDevice(air.device(), -60, air.record(), cb);
    }

    @Test
    public void kitchenScaleGetsItsConfigAndReportsWeight() {
        // Created before connecting so the fake GATT answers for MAC.
        ScaleGattPeer peer = new ScaleGattPeer(MAC);
        QNBleKitchenConfig config = new QNBleKitchenConfig();
        config.setUnit(2);
        config.setShelling(true);
        api.setBleKitchenDeviceConfig(config);
        api.setKitchenDataListener(rec(QNBleKitchenDataListener.class));
        ScaleOnAir air = new ScaleOnAir(MAC, 123, 0, "0981", 0);
        QNBleKitchenDevice kitchen = api.buildKitchenDevice(air.device(), -60, air.record(), cb);
        api.connectBleKitchenDevice(kitchen, cb);
        idle();
        // Unit 2 and shelling true become the payload 2, 1 of the first write.
        assertArrayEquals(f(CMD_KITCHEN_CONFIG, 2, 1), peer.written.get(0));
        peer.send(f(CMD_KITCHEN_WEIGHT, 0x2E, 0xFB, 1, 0)); // -123.4 g, stable
        other("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA", "com.dravanex.scale.constant.EXTRA_FOOD_SCALE_WEIGHT");
        api.disconnectDevice(MAC, cb);
        idle();
        assertEquals(List.of(-123.4), arg("onGetWeight", 1));
        assertEquals(List.of(true), arg("onGetWeight", 2));
        // Each state arrives once, in the order 1, 2, 3, 0, across one connect and disconnect.
        assertEquals(List.of(1, 2, 3, 0), arg("onConnectionChange", 1));
        // After the listener is replaced, the second connect adds nothing to the recorded states.
        api.setKitchenDataListener(deaf(QNBleKitchenDataListener.class)); // the recorder hears no more
        api.connectBleKitchenDevice(kitchen, cb);
        api.disconnectDevice(MAC, cb);
        idle();
        assertEquals(List.of(1, 2, 3, 0), arg("onConnectionChange", 1));
    }

    @Test
    public void rulerReportsLengthsWhileTheConnectionShowsItsNotification() {
        ScaleGattPeer peer = new ScaleGattPeer(MAC);
        // Set before connecting; the notification shows while the ruler is connected and is gone
        // after disconnect.
        api.setNotificationInfo("Measuring", "Tape App", cb);
        api.setBleRulerListener(deaf(QNBleRulerListener.class));
        api.setBleRulerListener(rec(QNBleRulerListener.class)); // replaces the deaf one
        ScaleOnAir air = new ScaleOnAir(MAC, 170, 0, "0981", 0);
        // Built straight from a ScanResult, not through the API's build method.
        QNBleRulerDevice ruler = new QNBleRulerDevice().buildData(
                new ScanResult(air.device(), ScanRecord.parseFromBytes(air.record()), -60, null));
        api.connectRulerDevice(ruler, cb);
        idle();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Measuring", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tape App", shown.extras.getString(Notification.EXTRA_TEXT));
        // The last payload byte marks the kind: the frame ending in 0 goes to real-time data and
        // the one ending in 1 goes to result data.
        peer.send(f(CMD_RULER_LENGTH, 0x0B, 2, 0), f(CMD_RULER_LENGTH, 0x62, 2, 1)); // 52.3, 61.0 cm
        other("com.dravanex.tape.BROADCAST_REAL_TIME_LENGTH", "com.dravanex.tape.EXTRA_LENGTH");
        api.disconnectRulerDevice(ruler, cb);
        idle();
        assertEquals(List.of(52.3), arg("onGetReceiveRealTimeData", 1));
        assertEquals(List.of(61.0), arg("onGetReceiveResultData", 1));
        assertEquals(List.of(1, 2, 3, 0), arg("onRulerConnectState", 1));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void protocolHandlerRunsTheProtocolOverTheAppsTransport() {
        api.setDataListener(rec(QNScaleDataListener.class));
        QNUser user = api.buildUser("u", 170, "male", new Date(0), cb);
        QNBleProtocolHandler handler =
                api.buildProtocolHandler(device(100, 0), user, rec(QNBleProtocolDelegate.class), cb);
        // An unrelated standard service is refused. The scale's service is accepted and makes the
        // handler write through the delegate; the second write goes to WRITE_UUID and starts with
        // CMD_USER.
        assertFalse(handler.prepare("0000180d-0000-1000-8000-00805f9b34fb"));
        assertTrue(handler.prepare(SERVICE_UUID.toString()));
        assertEquals(WRITE_UUID.toString(), arg("writeCharacteristicValue", 1).get(1));
        assertEquals(CMD_USER, ((byte[]) arg("writeCharacteristicValue", 2).get(1))[0]);
        byte[] weight = ScaleGattPeer.weight(62.5, true, 500, 480, 0);
        handler.onGetBleData(SERVICE_UUID.toString(), NOTIFY_UUID.toString(), weight);
        // Only the first, intact frame counts, so one of the two scale data results comes from
        // this handler.
        weight[3] ^= 1; // bad checksum: dropped
        handler.onGetBleData(SERVICE_UUID.toString(), NOTIFY_UUID.toString(), weight);
        idle();
        // Feature bit 1 << 7 (128) marks encrypted resistances. The encrypted forms of 500 and 480
        // must give the same body fat as the plain ones.
        QNBleProtocolHandler encrypting = // a scale that encrypts its resistances
                api.buildProtocolHandler(device(100, 1 << 7), user, rec(QNBleProtocolDelegate.class), cb);
        encrypting.onGetBleData(SERVICE_UUID.toString(), NOTIFY_UUID.toString(),
                ScaleGattPeer.weight(62.5, true, ScaleGattPeer.encrypted(500, 62.5), ScaleGattPeer.encrypted(480, 62.5), 0));
        idle();
        List<Object> data = arg("onGetScaleData", 1);
        assertEquals(2, data.size());
        assertEquals(62.5, ((QNScaleData) data.get(0)).getItemValue(QNScaleData.TYPE_WEIGHT), 0.001);
        assertEquals(((QNScaleData) data.get(0)).getItemValue(QNScaleData.TYPE_BODYFAT),
                ((QNScaleData) data.get(1)).getItemValue(QNScaleData.TYPE_BODYFAT), 0);
    }

    @Test
    public void dualModeScaleGetsWifiAndSwitchesFatMeasurement() {
        ScaleGattPeer peer = new ScaleGattPeer(MAC);
        api.setDataListener(rec(QNScaleDataListener.class));
        api.setFatMeasurementSwitch(true, false, cb);
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), last); // nothing connected
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid("home");
        wifi.setPwd("pass1234");
        // Feature bits 0x18; the switch is accepted only after this dual-mode scale is connected.
        QNBleDevice dual = device(100, 0x18);
        api.connectDeviceSetWiFi(dual, null, wifi, cb);
        idle();
        api.setFatMeasurementSwitch(true, false, cb);
        assertEquals(OK, last);
        idle();
        peer.send(f(CMD_WIFI_STATE, 21));
        idle();
        // The third write carries the SSID and password, each prefixed by its length (4 for
        // "home", 8 for "pass1234"), followed by three zero bytes.
        assertArrayEquals(f(CMD_WIFI, 4, 'h', 'o', 'm', 'e', 8, 'p', 'a', 's', 's', '1', '2', '3', '4', 0, 0, 0),
                peer.written.get(2));
        assertEquals(List.of(1, 2, 14, 3), arg("onScaleEventChange", 1));
        // Even a known device is refused before initSdk.
        TestLicence.freshApi().connectDeviceSetWiFi(dual, null, wifi, cb); // before initSdk
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), last);
    }

    @Test
    public void registersDualModeScaleOnceAndReportsRefusal() throws Exception {
        // Bit 0x10 is enough for registration; a device with features 0 is refused with
        // ERROR_DEVICE_TYPE.
        QNBleDevice scale = device(100, 0x10);
        List<String> registered = new ArrayList<>();
        try (RegistrationServer server = new RegistrationServer()) {
            System.setProperty(DeviceRegisterTask.URL_PROPERTY, server.url());
            assertEquals(OK, await(() -> api.registerWiFiBleDevice(scale, cb)));
            assertEquals(OK, await(() -> api.registerWiFiBleDevice(scale, cb))); // known: no request
            // One request only, in the form appId/mac/model, although registration was called
            // twice.
            assertEquals(List.of(TestLicence.APP_ID + "/" + MAC + "/0981"), server.registered);
            // An empty model is refused and nothing is added to the registered list.
            assertEquals(REFUSED, await(() -> new DeviceRegisterTask(api, cb, registered).execute("a", MAC, "")));
            assertTrue(registered.isEmpty());
        } finally {
            System.clearProperty(DeviceRegisterTask.URL_PROPERTY);
        }
        // With the URL property cleared and the server closed, the request is refused even with a
        // model.
        assertEquals(REFUSED, await(() -> new DeviceRegisterTask(api, cb, registered).execute("a", MAC, "0981")));
        api.registerWiFiBleDevice(device(100, 0), cb); // not dual-mode
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), last);
    }

    /**
     * Resets last, then polls up to 200 times at 20 ms (about 4 seconds), idling between tries;
     * returns -1 if no callback came.
     */
    private int await(Runnable call) throws InterruptedException {
        last = -1;
        call.run();
        for (int i = 0; i < 200 && last == -1; i++) {
            Thread.sleep(20);
            idle();
        }
        return last;
    }

    @Test
    public void kitchenAndRulerNeedListenersAndReportAScaleThatNeverAnswers() {
        ScaleOnAir air = new ScaleOnAir(MAC, 123, 0, "0981", 0);
        QNBleKitchenDevice kitchen = api.buildKitchenDevice(air.device(), -60, air.record(), cb);
        api.connectBleKitchenDevice(kitchen, cb);
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), last);
        // The ruler is refused without its listener too, even as an empty device.
        api.connectRulerDevice(new QNBleRulerDevice(), cb);
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), last);
        // A peer with connectStatus -1 never answers, so once CONNECT_TIMEOUT_MS passes the
        // kitchen listener hears only states 1 then 0.
        new ScaleGattPeer(MAC).connectStatus = -1;
        api.setKitchenDataListener(rec(QNBleKitchenDataListener.class));
        api.connectBleKitchenDevice(kitchen, cb);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CONNECT_TIMEOUT_MS));
        assertEquals(List.of(1, 0), arg("onConnectionChange", 1));
    }
}
