/*
 * Tests QNBleApi device discovery under Robolectric: ScaleOnAir advertisements reach the shadow
 * Bluetooth LE scanner, and every listener callback is recorded as a string in heard, so each test
 * can assert the exact order of callbacks. Most tests call scanning(), which opens the API with a
 * licence for the given models, grants fine location, installs the listener and starts discovery.
 * TestLicence.idle() runs queued work after advertising and before asserting. tearDown resets the
 * scan service, the advertise manager singleton, the ignore-advertise flag and the scan config,
 * because that state outlives a single test and would leak into the next one.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;

import com.dravanex.fake.ScaleOnAir;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Discovery and enhanced broadcast through QNBleApi. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * Each entry joins the kind, address and model id, so one string comparison checks all three;
     * scan lifecycle events are recorded as "start", "stop" and "fail" plus the error code.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Status code of the most recent result callback; is() compares against it.
     */
    private int code;
    /**
     * The last scale reported, kept so a test can connect to it.
     */
    private QNBleDevice found;
    private QNResultCallback result = (c, msg) -> code = c;
    private QNBleDeviceDiscoveryListener listener = new QNBleDeviceDiscoveryListener() {
        public void onDeviceDiscover(QNBleDevice d) { found = d; heard.add("scale" + d.getMac() + d.getModeId()); }
        public void onKitchenDeviceDiscover(QNBleKitchenDevice d) { heard.add("kitchen" + d.getMac() + d.getModeId()); }
        public void onRulerDeviceDiscover(QNBleRulerDevice d) { heard.add("ruler" + d.getMac() + d.getModeId()); }
        // Records only "b" with no address, so a broadcast device appears in heard but cannot be
        // told apart from another.
        public void onBroadcastDeviceDiscover(QNBleBroadcastDevice d) { heard.add("b"); }
        public void onStartScan() { heard.add("start"); }
        public void onStopScan() { heard.add("stop"); }
        public void onScanFail(int c) { heard.add("fail" + c); }
    };

    /**
     * Clears static and singleton state so each test starts with no scan, no advertising and the
     * default config.
     */
    @After
    public void tearDown() {
        BleScanService.stopScan(app());
        QNAdvertiseManager.getInstance(null).stop(app());
        BleUtils.setIgnoreAdvertise(false);
        ScanConfigManager.getInstance().setConfig(null);
    }

    /**
     * Asserts OK at once, so any test built on this fails here if discovery refuses to start.
     */
    private QNBleApi scanning(String... models) {
        QNBleApi api = TestLicence.open(TestLicence.licence(models));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        api.setBleDeviceDiscoveryListener(listener);
        api.startBleDeviceDiscovery(result);
        is(CheckStatus.OK);
        return api;
    }

    private void is(CheckStatus status) {
        assertEquals(status.getCode(), code);
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Number of scan callbacks still registered on the shadow scanner; 0 means no scan is running.
     */
    private static int scans() {
        return shadowOf(ScaleOnAir.scanner()).getScanCallbacks().size();
    }

    /**
     * Formats n as two hex digits in the last octet, e.g. mac(120) gives "C4:DD:57:00:01:78".
     */
    private static String mac(int n) {
        return String.format("C4:DD:57:00:01:%02X", n);
    }

    @Test
    public void discoveryReportsEachDeviceAndStops() {
        // Set before discovery starts so the scan is created with these settings, which the next
        // assertion reads from the first active scan.
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().setScanMode(SCAN_MODE_BALANCED).build());
        QNBleApi api = scanning("0981", "0A01", "0B01");
        assertEquals(SCAN_MODE_BALANCED, shadowOf(ScaleOnAir.scanner()).getActiveScans().get(0).scanSettings().getScanMode());
        // Device types 100, 123 and 170 are expected to come back as the scale, kitchen and ruler
        // callbacks respectively.
        new ScaleOnAir(mac(1), 100, 0, "0981", 0).advertise();
        new ScaleOnAir(mac(2), 123, 0, "0A01", 0).advertise();
        new ScaleOnAir(mac(3), 170, 0, "0B01", 0).advertise();
        // Delivers the advertisements before stopping, otherwise they would be lost with the scan.
        TestLicence.idle();
        api.stopBleDeviceDiscovery(result);
        TestLicence.idle();
        assertEquals(Arrays.asList("start", "scale" + mac(1) + "0981", "kitchen" + mac(2) + "0A01",
                "ruler" + mac(3) + "0B01", "stop"), heard);
        assertEquals(0, scans());
    }

    @Test
    public void stopWhileBroadcastScaleMeasuresKeepsScanning() {
        QNBleApi api = scanning("0981");
        // A data listener that answers every call with null, so the connect has a listener without
        // the test watching any data.
        api.setDataListener((QNScaleDataListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{QNScaleDataListener.class}, (o, m, a) -> null));
        new ScaleOnAir(mac(120), 120, 0, "0981", 0).measuring(60.5, 500, false).advertise();
        TestLicence.idle();
        api.connectDevice(found, null, result);
        api.stopBleDeviceDiscovery(null); // no callback to tell
        TestLicence.idle();
        // "stop" is still reported even though scanning goes on, as the scans() count below shows.
        assertEquals(Arrays.asList("start", "scale" + mac(120) + "0981", "stop"), heard);
        assertEquals(2, scans()); // a broadcast scale skips the scan-stop flow: discovery and measuring
    }

    @Test
    public void discoveryRefusalsAndFailures() {
        // The refusals are hit in order: not initialised, no listener, no location permission,
        // Bluetooth off. Each step fixes the previous cause to reach the next.
        QNBleApi api = TestLicence.freshApi();
        api.setBleDeviceDiscoveryListener(listener);
        api.startBleDeviceDiscovery(result);
        is(CheckStatus.ERROR_NOT_INIT_SDK);
        // Cleared so that after opening, the missing-listener check is the first one to fail.
        api.setBleDeviceDiscoveryListener(null);
        api = TestLicence.open(TestLicence.licence("0981"));
        api.startBleDeviceDiscovery(result);
        is(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER);
        api.setBleDeviceDiscoveryListener(listener);
        api.startBleDeviceDiscovery(result);
        is(CheckStatus.ERROR_LOCATION_PERMISSION);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(ScaleOnAir.adapter()).setEnabled(false);
        api.startBleDeviceDiscovery(result);
        is(CheckStatus.ERROR_BLUETOOTH_CLOSED);
        shadowOf(ScaleOnAir.adapter()).setEnabled(true);
        api.startBleDeviceDiscovery(result);
        new ScaleOnAir(mac(9), 100, 0, "0999", 0).advertise(); // unlicensed model
        // SCAN_FAILED_FEATURE_UNSUPPORTED has the value 4, hence "fail4" in the expected list. The
        // unlicensed 0999 scale adds nothing.
        shadowOf(ScaleOnAir.scanner()).getScanCallbacks().iterator().next()
                .onScanFailed(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED);
        TestLicence.idle();
        assertEquals(Arrays.asList("start", "fail4"), heard);
    }

    @Test
    public void ignoreAdvertiseHidesOnlyBroadcastScales() {
        QNBleApi api = scanning("0981");
        // While set, broadcast types 120, 121 and 124 are not reported but the ordinary type 100
        // still is; once cleared, type 120 is reported again.
        api.setIgnoreAdvertise(true);
        for (int type : new int[]{120, 121, 124}) {
            new ScaleOnAir(mac(type), type, 0, "0981", 0).measuring(60.5, 500, true).advertise();
        }
        new ScaleOnAir(mac(1), 100, 0, "0981", 0).advertise();
        TestLicence.idle();
        api.setIgnoreAdvertise(false);
        new ScaleOnAir(mac(120), 120, 0, "0981", 0).measuring(60.5, 500, true).advertise();
        TestLicence.idle();
        assertEquals(Arrays.asList("start", "scale" + mac(1) + "0981", "scale" + mac(120) + "0981"), heard);
    }

    @Test
    public void enhancedBroadcastSendsUnitForDuration() {
        QNBleApi api = scanning("0981");
        QNConfig config = api.getConfig();
        // Changed after scanning() already started discovery; the second startBleDeviceDiscovery
        // call below is the one that begins advertising.
        config.setEnhanceBleBroadcast(true);
        config.setUnit(QNUnit.WEIGHT_UNIT_LB);
        config.setDuration(5);
        api.startBleDeviceDiscovery(result);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(ScaleOnAir.adapter().getBluetoothLeAdvertiser());
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 2},
                advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x5A51));
        // Advancing the main looper by the configured 5 seconds ends the advertisement; restarting
        // discovery starts it again, and stopping discovery ends it early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        api.startBleDeviceDiscovery(result);
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        api.stopBleDeviceDiscovery(result);
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }
}
