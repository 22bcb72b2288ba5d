/*
 * Drives QNBleApi under Robolectric against ScaleGattPeer and ScaleOnAir. It covers opening a
 * licence with a chosen body-index flag, discovery, connecting Bluetooth, height and broadcast
 * scales, frame decoding, connection errors and the disconnect branches. Dynamic proxies record
 * listener calls into log as method names followed by their numeric and boolean arguments. Object
 * arguments are kept in got, keyed by method name, so each test can assert both the callback order
 * and the decoded values.
 */
package com.qn.device.out;

import static com.dravanex.fake.ScaleGattPeer.encrypted;
import static com.dravanex.fake.ScaleGattPeer.weight;
import static com.dravanex.scale.measure.ble.ScaleBleService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import com.dravanex.fake.*;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

/** Connecting and measuring through QNBleApi: body, height, broadcast scales; frames, errors, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private static final String MAC = "C4:DD:57:00:10:01";
    private static final String UP = "onConnecting,onConnected,onServiceSearchComplete,onStartInteracting";
    private final List<String> log = new ArrayList<>();
    private final Map<String, Object> got = new HashMap<>();
    private int code;
    /**
     * Overwritten by every result callback, so expect only checks the code of the most recent
     * call.
     */
    private final QNResultCallback result = (c, m) -> code = c;

    @After
    public void tearDown() {
        // All three services are stopped after every test, so a connection or scan left open
        // cannot carry into the next test.
        ScaleBleService.stop(RuntimeEnvironment.getApplication());
        HeightScaleBleService.stop(RuntimeEnvironment.getApplication());
        ScaleBroadcastService.stop(RuntimeEnvironment.getApplication());
    }

    /** A listener logging each call with its numbers; other arguments go to got. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : 0;
            String line = m.getName();
            for (Object o : a == null ? new Object[0] : a) {
                // Numbers and booleans are appended to the log line. Any other argument replaces
                // got's entry for that method, so got keeps only the latest object per callback.
                if (o instanceof Number || o instanceof Boolean) line += " " + o;
                else got.put(m.getName(), o);
            }
            // onScaleStateChange with state 0 to 3 stays out of the log. Other states are kept,
            // such as the 5 in the height test.
            if (!line.matches("onScaleStateChange [0-3]")) log.add(line);
            return null;
        });
    }

    private QNBleApi api(long indexFlag) {
        FileData licence = TestLicence.licence("0981");
        // Only the first licence model's flag is set, and it decides which items the scale data
        // carries. 0xFFFF is passed where a test does not restrict them.
        licence.getModels().get(0).setBodyIndexFlag(indexFlag);
        QNBleApi api = TestLicence.open(licence);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        api.setBleConnectionChangeListener(recorder(QNBleConnectionChangeListener.class));
        api.setDataListener(recorder(QNScaleDataListener.class));
        return api;
    }

    private QNBleDevice connect(QNBleApi api, ScaleOnAir air) {
        // Builds the device straight from the advertisement record without a discovery step. The
        // OK check runs before idling, so it reflects connectDevice's own immediate result.
        QNBleDevice device = api.buildDevice(air.device(), -60, air.record(), result);
        api.connectDevice(device, null, result); // the default user: 170 cm, male, 30
        expect(CheckStatus.OK);
        TestLicence.idle();
        return device;
    }

    private String log() {
        return String.join(",", log);
    }

    private double item(int type) {
        return ((QNScaleData) got.get("onGetScaleData")).getItemValue(type);
    }

    private void expect(CheckStatus status) {
        assertEquals(status.getCode(), code);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void discoveredScaleConnectsAndMeasures() {
        QNBleApi api = api(0b1100); // BMI (type 3) and body fat (type 4)
        ScaleGattPeer peer = new ScaleGattPeer(MAC);
        api.setBleDeviceDiscoveryListener(recorder(QNBleDeviceDiscoveryListener.class));
        api.startBleDeviceDiscovery(result);
        new ScaleOnAir(MAC, 100, 0, "0981", 1 << 7).advertise(); // encrypted resistances
        TestLicence.idle();
        api.stopBleDeviceDiscovery(result);
        TestLicence.idle();
        api.connectDevice((QNBleDevice) got.get("onDeviceDiscover"), null, result);
        TestLicence.idle();
        assertEquals(Arrays.asList(CMD_CONFIG, CMD_USER), peer.commands());
        assertEquals(4, peer.written.get(0)[4]); // algorithm: the licence model's method
        assertArrayEquals(frame(CMD_USER, (byte) 170, (byte) 30, (byte) 1, (byte) 0), peer.written.get(1));
        byte[] wrongSum = weight(60, false, 0, 0, 0);
        // Incrementing the last byte breaks the frame's checksum, so the decoder must drop it.
        wrongSum[wrongSum.length - 1]++;
        int r = encrypted(480, 68.2); // stored: 68.2 kg, 480 Ω, 1700000000 s
        // Pins frame's byte layout for a battery frame, so the battery entries in the log can be
        // tied to the bytes sent below.
        assertArrayEquals(new byte[]{0x13, 5, 80, 0, 0x68}, frame(CMD_BATTERY, (byte) 80, (byte) 0));
        // frame(0x7E, 1) and the one-byte weight frame also produce no callback. As the expected
        // log shows, only the 69.5 unsteady weight, the steady 70 kg measurement, the stored
        // record and the battery report come through.
        peer.send(new byte[]{CMD_BATTERY, 2}, new byte[]{CMD_BATTERY, 6, 80, 0, 0x69}, wrongSum, // all dropped
                frame(0x7E, (byte) 1), frame(CMD_WEIGHT, (byte) 1), weight(69.5, false, 0, 0, 0),
                weight(70, true, encrypted(500, 70), encrypted(450, 70), 72),
                frame(CMD_STORED, new byte[]{(byte) 0xA4, 0x1A, (byte) r, (byte) (r >> 8), 0, 0, 0, (byte) 0xF1, 0x53, 0x65}),
                frame(CMD_STORED_END), frame(CMD_BATTERY, (byte) 80, (byte) 0));
        TestLicence.idle();
        // The single battery frame yields both onGetElectric and onGetBatteryLevel.
        assertEquals("onStartScan,onDeviceDiscover,onStopScan," + UP + ",onGetUnsteadyWeight 69.5,onGetScaleData,"
                + "onGetStoredScale,onGetElectric 80,onGetBatteryLevel 80 false", log());
        // With the flag limited to BMI and body fat, the data holds three items: weight plus those
        // two.
        assertEquals(3, ((QNScaleData) got.get("onGetScaleData")).getAllItem().size());
        assertEquals(70.0, item(QNScaleData.TYPE_WEIGHT), 0);
        assertEquals(24.2, item(QNScaleData.TYPE_BMI), 0); // 70 / 1.70²
        assertEquals(24.5, item(QNScaleData.TYPE_BODYFAT), 0); // Sun et al., R = 500 Ω
        QNScaleStoreData stored = ((List<QNScaleStoreData>) got.get("onGetStoredScale")).get(0);
        assertEquals(480, stored.getInnerResistance50());
        // The frame holds seconds and the Date holds milliseconds, so 1700000000 s becomes
        // 1700000000000 ms.
        assertEquals(1700000000000L, stored.getMeasureTime().getTime());
    }

    @Test
    public void heightScaleSendsHeightIntoTheData() {
        QNBleApi api = api(0xFFFF);
        ScaleGattPeer peer = new ScaleGattPeer(MAC);
        QNBleDevice device = connect(api, new ScaleOnAir(MAC, 160, 0, "0981", 0));
        peer.send(frame(CMD_HEIGHT, new byte[]{0x0B, 0x07, 0x40, 0x1F}), frame(CMD_HEIGHT_FAIL)); // 180.3 cm, 80 kg
        api.disconnectDevice(device, result);
        idle(200);
        assertEquals(UP + ",onGetScaleData,onScaleStateChange 5,onDisconnecting,onDisconnected", log());
        assertEquals(24.7, item(QNScaleData.TYPE_BMI), 0); // 80 / 1.80², not the user's 170 cm
        assertEquals(180.3, item(QNScaleData.TYPE_HEIGHT), 0);
        assertTrue(shadowOf(peer.gatt).isClosed());
    }

    @Test
    public void broadcastScaleReportsUnsteadyWeightsThenOneMeasurement() {
        QNBleApi api = api(0xFFFF);
        // Each broadcast type must produce the same log, so log is cleared at the start of each
        // pass.
        for (int type : new int[]{120, 121}) { // 121: a broadcast scale of the second version
            log.clear();
            ScaleOnAir air = new ScaleOnAir(MAC, type, 0, "0981", 0);
            connect(api, air);
            air.measuring(71.2, 0, false).advertise();
            air.measuring(72, 500, true).advertise();
            // Re-advertising the same measurement, and the advertisement from another MAC, add no
            // callbacks; the log has a single onGetScaleData.
            air.advertise(); // the same measurement again
            new ScaleOnAir("C4:DD:57:00:10:02", type, 0, "0981", 0).measuring(50, 0, false).advertise();
            api.disconnectDevice(MAC, result);
            idle(200);
            // Unlike UP, this sequence has no onServiceSearchComplete. Only the 71.2 unsteady
            // weight and the steady 72 kg reading reach the data listener.
            assertEquals("onConnecting,onConnected,onStartInteracting,onGetUnsteadyWeight 71.2,onGetScaleData,"
                    + "onDisconnecting,onDisconnected", log());
            assertEquals(25.9, item(QNScaleData.TYPE_BODYFAT), 0);
            // After disconnecting, no scan callback is left registered, so advertisements are no
            // longer read.
            assertTrue(shadowOf(ScaleOnAir.scanner()).getScanCallbacks().isEmpty());
        }
    }

    @Test
    public void connectionErrorsOnWifiAndDecoder127Scales() {
        QNBleApi api = api(0xFFFF);
        ScaleGattPeer peer = new ScaleGattPeer(MAC);
        ScaleOnAir air = new ScaleOnAir(MAC, 100, 127, "0981", 1 << 3 | 1 << 4); // fat switch, Wi-Fi
        // With status -1 the peer never answers, so onConnectError 1000 appears only after idling
        // CONNECT_TIMEOUT_MS. Status 133 is then reported as the error code itself.
        peer.connectStatus = -1; // silent: the connect times out
        connect(api, air);
        idle(CONNECT_TIMEOUT_MS);
        peer.connectStatus = 133;
        connect(api, air);
        peer.connectStatus = 0;
        connect(api, air);
        assertEquals(7, peer.written.get(0)[4]); // decoder type 127: algorithm 7
        peer.send(frame(CMD_WIFI_STATE, (byte) 22));
        // Makes the next characteristic write fail, so setFatMeasurementSwitch ends in
        // onConnectError 257.
        shadowOf(peer.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED);
        api.setFatMeasurementSwitch(true, false, result); // a write that fails
        TestLicence.idle();
        assertEquals("onConnecting,onConnectError 1000,onDisconnected,onConnecting,onConnectError 133,onDisconnected,"
                + UP + ",onScaleEventChange 2,onConnectError 257", log());
    }

    @Test
    public void disconnectBranches() {
        // A fresh API that has not been initialised rejects the call before the MAC is examined.
        TestLicence.freshApi().disconnectDevice(MAC, result);
        expect(CheckStatus.ERROR_NOT_INIT_SDK);
        QNBleApi api = api(0xFFFF);
        api.disconnectDevice("", result);
        expect(CheckStatus.ERROR_ILLEGAL_ARGUMENT);
        // With nothing connected, a well-formed MAC still returns OK.
        api.disconnectDevice(MAC, result); // nothing connected yet
        expect(CheckStatus.OK);
        ScaleGattPeer peer = new ScaleGattPeer(MAC);
        ScaleOnAir air = new ScaleOnAir(MAC, 100, 0, "0981", 0);
        connect(api, air);
        // A disconnection from the scale's side logs onDisconnected without onDisconnecting, and
        // connecting the same device afterwards succeeds.
        shadowOf(peer.gatt).notifyDisconnection(MAC); // the scale goes away
        QNBleDevice device = connect(api, air);
        // A MAC other than the connected device's is rejected as an illegal argument.
        api.disconnectDevice("C4:DD:57:00:10:09", result);
        expect(CheckStatus.ERROR_ILLEGAL_ARGUMENT);
        api.disconnectDevice(device, result);
        idle(200);
        expect(CheckStatus.OK);
        assertTrue(shadowOf(peer.gatt).isClosed());
        assertEquals(UP + ",onDisconnected," + UP + ",onDisconnecting,onDisconnected", log());
    }
}
