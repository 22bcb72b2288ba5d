/*
 * Runs one session under Robolectric against ScaleGattPeer and ScaleOnAir. It opens the API with a
 * test licence, grants location permission, builds a user, discovers an advertising scale,
 * connects to it, feeds three weight frames and then disconnects. Listeners are dynamic proxies
 * that print each callback. The device passed to the discovery listener is captured into found,
 * and connectDevice and disconnectDevice later use it. Each step is followed by TestLicence.idle,
 * so queued main-looper work runs before the next call.
 */
package com.qn.device.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.dravanex.fake.ScaleGattPeer;
import com.dravanex.fake.ScaleOnAir;
import com.qn.device.listener.*;
import com.qn.device.out.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.GregorianCalendar;

/**
 * The README's example: an app's part once, behind the licence check ({@link TestLicence}), with the
 * scale stand-ins: build a user, discover, connect, measure, print what the listeners received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private static final String MAC = "C4:DD:57:00:00:81";
    private QNBleDevice found;
    private final QNResultCallback callback = (code, msg) -> System.out.println("result " + code + " " + msg);

    @Test
    public void run() {
        QNBleApi api = TestLicence.open(TestLicence.licence("0981"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        QNUser user = api.buildUser("alice", 168, "female", new GregorianCalendar(1990, 4, 17).getTime(), callback);
        api.setBleDeviceDiscoveryListener(printing(QNBleDeviceDiscoveryListener.class));
        api.setBleConnectionChangeListener(printing(QNBleConnectionChangeListener.class));
        api.setDataListener(printing(QNScaleDataListener.class));
        ScaleGattPeer scale = new ScaleGattPeer(MAC);

        api.startBleDeviceDiscovery(callback);
        new ScaleOnAir(MAC, 100, 0, "0981", 0).advertise();
        TestLicence.idle();
        api.stopBleDeviceDiscovery(callback);
        TestLicence.idle();
        // found is still null here unless the printing discovery proxy received the advertised
        // device.
        api.connectDevice(found, user, callback);
        TestLicence.idle();
        scale.send(ScaleGattPeer.weight(57.3, false, 0, 0, 0), ScaleGattPeer.weight(58.1, false, 0, 0, 0),
                ScaleGattPeer.weight(58.4, true, 520, 470, 75));
        TestLicence.idle();
        api.disconnectDevice(found, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** A listener that prints each call. */
    @SuppressWarnings("unchecked")
    private <T> T printing(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            // Object methods such as equals and hashCode also reach this handler. equals answers
            // by identity and the others return 0.
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == args[0] : 0;
            String line = m.getName();
            for (Object a : args == null ? new Object[0] : args) {
                // Any device argument replaces found, so the last device reported is the one
                // connected. That device is printed by its MAC, and scale data is printed as all
                // its items.
                if (a instanceof QNBleDevice) found = (QNBleDevice) a;
                line += " " + (a == found ? found.getMac() : a instanceof QNScaleData ? ((QNScaleData) a).getAllItem() : a);
            }
            System.out.println(line);
            return null;
        });
    }
}
