/*
 * Runs a firmware upgrade of a connected VA scale end to end under Robolectric, with a fake scale
 * answering over a fake GATT link. connect() builds a licensed QNBleApi, lets a UserScalePeer
 * answer the GATT peer's writes and connects a visitor. record() turns each listener call into a
 * string, so every test compares one ordered event list. applyOta() starts the upgrade and runs
 * the looper until idle. tearDown ends any running upgrade and stops the VA manager, because
 * OtaEventUtil.isInOta is read statically and outlives the test instance.
 */
package com.qn.device.out;

import static com.dravanex.scale.measure.ble.ScaleBleService.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.bluetooth.BluetoothGatt;

import com.dravanex.fake.ScaleGattPeer;
import com.dravanex.fake.ScaleOnAir;
import com.dravanex.fake.UserScalePeer;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.*;

/** OTA of a connected VA scale through QNBleApi.applyOta, the JieLi stand-in and the scale stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VaOtaTest {

    private final List<String> events = new ArrayList<>();
    private final UserScalePeer scale = new UserScalePeer();
    /**
     * Shared by buildDevice, connectDevice and applyOta, so code always holds the result of the
     * latest call.
     */
    private final QNResultCallback cb = (c, m) -> code = c;
    private int code;
    private ScaleGattPeer peer;
    private QNBleApi api;

    /** A VA scale connected for a visitor; OTA and data listener calls recorded as "method arg…". */
    @Before
    public void connect() {
        api = TestLicence.open(TestLicence.licence("0981"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScaleOnAir air = new ScaleOnAir("C4:DD:57:00:01:43", 140, 128, "0981", 0);
        peer = new ScaleGattPeer(air.mac);
        peer.answerer = scale;
        api.setDataListener(record(QNUserScaleDataListener.class));
        api.setQNBleOTAListener(record(QNBleOTAListener.class));
        QNBleDevice d = api.buildDevice(air.device(), -60, air.record(), cb);
        api.connectDevice(d, new QNUser().init("u", 170, "male", new Date(0), 0, null, null, 0, 0, 0, null), cb);
        TestLicence.idle();
        // Drops the connection events, so each test sees only what follows its own steps.
        events.clear();
    }

    @After
    public void tearDown() {
        OtaEventUtil.onOtaFail(null); // as QNBleApi.disconnectDevice does: releases an OTA left running
        ScaleVAManagerService.getInstance(null).stopConnect();
    }

    private <T> T record(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            // Object methods such as equals, hashCode and toString run on the test instance and
            // are not recorded, so the proxy still behaves when a listener is compared or printed.
            if (m.getDeclaringClass() == Object.class) return m.invoke(this, a);
            StringBuilder s = new StringBuilder(m.getName());
            // Starts at index 1, leaving out the first argument; a progress call with 40 and 1
            // after it is recorded as "onOTAProgress 40 1".
            for (int i = 1; a != null && i < a.length; i++) s.append(' ').append(a[i]);
            events.add(s.toString());
            return null;
        }));
    }

    private void applyOta(byte[] firmware) {
        api.applyOta(firmware, cb);
        TestLicence.idle();
    }

    @Test
    public void upgradeSendsTheFirmwareInAcknowledgedBlocksAndCompletesOnce() {
        byte[] firmware = new byte[30];
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
        applyOta(firmware);
        assertEquals(CheckStatus.OK.getCode(), code);
        assertArrayEquals(firmware, scale.firmware.toByteArray());
        // The first 0 follows the BEGIN acknowledgement. Then 40, 80 and 100 are 12, 24 and 30 of
        // the 30 bytes acknowledged. The 0 2 and 100 2 entries cover the END stage.
        assertEquals(Arrays.asList("onOTAStart", "onOTAUpgrading", "onOTAProgress 0 1", "onOTAProgress 40 1",
                "onOTAProgress 80 1", "onOTAProgress 100 1", "onOTAProgress 0 2", "onOTAProgress 100 2",
                "onOTACompleted"), events);
        assertFalse(OtaEventUtil.isInOta);
    }

    @Test
    public void refusedBlockFailsWithItsCodeAndReleasesTheState() {
        // Refuses the second DATA frame, counted from 0: one block is acknowledged at 40, then the
        // refusal arrives as code 4004.
        scale.refuseOtaBlock = 1;
        applyOta(new byte[30]);
        assertEquals(Arrays.asList("onOTAStart", "onOTAUpgrading", "onOTAProgress 0 1", "onOTAProgress 40 1",
                "onOTAFailed 4004"), events);
        assertFalse(OtaEventUtil.isInOta);
    }

    @Test
    public void withoutAConnectedVaScaleNothingStarts() {
        // Once the link is lost there is no connected VA scale, so applyOta refuses with
        // ERROR_DEVICE_TYPE before any listener call.
        peer.dropLink();
        TestLicence.idle();
        events.clear();
        applyOta(new byte[30]);
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), code);
        assertTrue(events.isEmpty());
        assertFalse(OtaEventUtil.isInOta);
    }

    @Test
    public void scaleNeedingFirmwareIsInOtaState() {
        // A CMD_NEED_FIRMWARE frame from the scale reaches the data listener as scale state 15.
        peer.send(frame(CMD_NEED_FIRMWARE));
        TestLicence.idle();
        assertEquals(Arrays.asList("onScaleStateChange 15"), events);
    }

    @Test
    public void linkLostOnceTheImageIsSentReconnectsWithTheKeptScaleAndUser() {
        // Never answers the END frame (payload starting 0xB2), so the upgrade is still running
        // when the link drops after the whole image is sent.
        peer.answerer = (c, p) -> c == CMD_JIELI_OTA && p[0] == (byte) 0xB2 ? null : scale.answer(c, p);
        applyOta(new byte[30]);
        BluetoothGatt first = peer.gatt;
        peer.written.clear();
        peer.dropLink();
        TestLicence.idle();
        // Nothing is written straight after the drop; the reconnect waits on the main looper.
        assertTrue(peer.written.isEmpty());
        // After 700 ms a new GATT exists, and the config and visitor-user commands are sent again,
        // which shows the scale and user were kept.
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotSame(first, peer.gatt);
        assertTrue(peer.commands().containsAll(Arrays.asList(CMD_CONFIG, CMD_USER_VISITOR)));
    }
}
