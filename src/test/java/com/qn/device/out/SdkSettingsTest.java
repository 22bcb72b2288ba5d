/*
 * Exercises the QNBleApi calls that need no scale: config and weight conversion, the system
 * Bluetooth state and its listener, the licence's model list and notification text, and the log
 * listener. Each test gets its api from TestLicence. freshApi gives an api with the SDK marked not
 * initialised, and open gives one past the licence check with a given FileData. Robolectric's
 * shadowed package manager, adapter and permissions decide the Bluetooth state that is read.
 */
package com.qn.device.out;

import static android.Manifest.permission.*;
import static android.bluetooth.BluetoothAdapter.*;
import static com.qn.device.constant.CheckStatus.*;
import static com.qn.device.constant.QNBLEState.*;
import static com.qn.device.constant.QNUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.qn.device.bean.FileData;
import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

import app.filedata.QNLogger;

/** Config, unit conversion, Bluetooth state, licence info, log and notification calls. */
@RunWith(RobolectricTestRunner.class)
public class SdkSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One-slot array so the callback lambda can store the last result code; tests reset it to 0
     * before a call so a stale code cannot pass.
     */
    private final int[] last = {0};
    private final QNResultCallback cb = (code, msg) -> last[0] = code;

    /**
     * Grants both the legacy and the newer Bluetooth permissions; after this getCurSystemBleState
     * moves from Unauthiorized to the adapter's own state.
     */
    private void grantBluetooth() {
        shadowOf(app).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
    }

    private void adapterBroadcast(int state) {
        app.sendBroadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, state));
        // The api's receiver runs on the main looper, so the broadcast reaches the state listener
        // only once the looper is idled.
        TestLicence.idle();
    }

    @Test
    public void configAndWeightUnits() {
        QNBleApi api = TestLicence.freshApi();
        QNConfig config = api.getConfig();
        config.setUnit(WEIGHT_UNIT_LB);
        assertSame(config, api.getConfig());
        // 70 kg is 154.32 lb, and 70 / 6.35 ≈ 11.02 st.
        assertEquals(154.32, api.convertWeight(70, WEIGHT_UNIT_LB), 0);
        assertEquals(11.02, api.convertWeight(70, WEIGHT_UNIT_ST), 0);
        assertEquals("154.3", api.convertWeightWithTargetUnit(70, WEIGHT_UNIT_LB));
        // 154.3 lb is 11 × 14 = 154 lb plus 0.3 lb, hence stone and pounds written as 11:0.3.
        assertEquals("11:0.3", api.convertWeightWithTargetUnit(70, WEIGHT_UNIT_ST_LB)); // 154.3 lb
    }

    @Test
    public void bleStateFromTheAdapter() {
        QNBleApi api = TestLicence.open(TestLicence.licence("0981"));
        List<QNBLEState> states = new ArrayList<>();
        assertEquals(Unauthiorized.ordinal(), api.getCurSystemBleState());
        api.setBleStateListener(states::add); // no Bluetooth permission: told at once
        grantBluetooth();
        assertEquals(PoweredOn.ordinal(), api.getCurSystemBleState());
        // Registering again once permission is granted reports nothing at once; the next entry in
        // the expected list comes from the first broadcast.
        api.setBleStateListener(states::add);
        // Setting the shadow adapter's state sends no broadcast, so the listener hears nothing
        // while the polled state turns to PoweredOff.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setState(STATE_OFF);
        assertEquals(PoweredOff.ordinal(), api.getCurSystemBleState());
        adapterBroadcast(STATE_OFF);
        // STATE_TURNING_ON reaches the listener as Resetting.
        adapterBroadcast(STATE_TURNING_ON);
        adapterBroadcast(STATE_ON);
        api.setBleStateListener(null); // stops listening
        adapterBroadcast(STATE_OFF);
        api.setBleStateListener(states::add); // listens again
        adapterBroadcast(STATE_ON);
        // Unauthiorized from the first registration, then OFF, TURNING_ON and ON, and the final
        // ON; the OFF sent while unregistered is dropped.
        assertEquals(List.of(Unauthiorized, PoweredOff, Resetting, PoweredOn, PoweredOn), states);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Without the BLE system feature the state is Unsupported, even though the permissions are
        // granted.
        assertEquals(Unsupported.ordinal(), api.getCurSystemBleState());
    }

    @Test
    public void licenceInfoAndNotificationNeedTheLicence() {
        QNBleApi api = TestLicence.freshApi();
        // freshApi leaves the SDK uninitialised, so both calls answer ERROR_NOT_INIT_SDK and the
        // list read returns null.
        assertNull(api.readAuthDeviceInfoList(cb));
        assertEquals(ERROR_NOT_INIT_SDK.getCode(), last[0]);
        last[0] = 0;
        api.setNotificationInfo("Measuring", "App", cb);
        assertEquals(ERROR_NOT_INIT_SDK.getCode(), last[0]);
        FileData licence = TestLicence.licence("0981", "0A01");
        licence.setUpdateTimeStamp(1700000000000L);
        api = TestLicence.open(licence);
        // The map holds the licence's update timestamp as a string, plus each internal model id
        // mapped to its display name.
        assertEquals(Map.of("update_time_stamp", "1700000000000", "0981", "Model 0981", "0A01", "Model 0A01"),
                api.readAuthDeviceInfoList(cb));
        assertEquals(OK.getCode(), last[0]);
        last[0] = 0;
        api.setNotificationInfo("Measuring", "App", cb);
        assertEquals(OK.getCode(), last[0]);
    }

    @Test
    public void everyLogLineReachesTheAppsListener() {
        QNBleApi api = TestLicence.open(TestLicence.licence("0981"));
        List<String> lines = new ArrayList<>();
        api.setLogListener(lines::add);
        // Gender "robot" is refused, and the refusal is logged as a warning that reaches the
        // listener with the api's tag in front.
        api.buildUser("u", 175, "robot", new Date(0), cb);
        // A null tag is logged under QNSdk.
        QNLogger.warn(null, "no tag");
        api.setLogListener(null);
        // With the listener cleared this line reaches nobody, so only two lines are expected.
        QNLogger.error("T", "dropped");
        assertEquals(List.of("QNBleApi-qnsdkX-2.21.2: buildUser--设置gender异常;gender:robot", "QNSdk: no tag"), lines);
    }
}
