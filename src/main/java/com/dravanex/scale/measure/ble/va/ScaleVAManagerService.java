package com.dravanex.scale.measure.ble.va;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.ota.jieli.JieLiOtaManager;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.ota.jieli.OtaListener;

import java.util.List;

/**
 * Holds the one connection to a VA user scale ({@link ScaleVAManager}) and runs its user commands
 * and its OTA. One instance per process. The commands return false when no VA scale is connected.
 */
public final class ScaleVAManagerService {

    private static ScaleVAManagerService instance;

    /** Default ATT MTU (23) less the 3 bytes of a CMD_JIELI_OTA frame: one block per 20-byte write. */
    private static final int OTA_MTU = 23 - 3;

    private Context context;

    /** The VA connection; null while none. */
    private ScaleVAManager vaManager;

    /** Scale and user of the current connection, kept after the link drops for the OTA reconnect. */
    private BleScale scale;
    private BleUser user;

    /** The OTA of the last {@link #applyOta}; the scale's CMD_JIELI_OTA_DATA goes to it. */
    JieLiOtaManager otaManager;

    private ScaleVAManagerService() {
    }

    public static synchronized ScaleVAManagerService getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleVAManagerService();
        }
        if (instance.context == null && context != null) {
            Context app = context.getApplicationContext();
            instance.context = app != null ? app : context;
        }
        return instance;
    }

    /** Connects to the VA scale {@code scale} for {@code user}, replacing any current connection. */
    public void startConnect(Context context, BleScale scale, BleUser user) {
        stopConnect();
        this.scale = scale;
        this.user = user;
        vaManager = new ScaleVAManager(this.context != null ? this.context : context, scale, user);
        vaManager.open();
    }

    /** Disconnects the VA scale; does nothing when none is connected. */
    public void stopConnect() {
        ScaleVAManager manager = vaManager;
        vaManager = null;
        scale = null;
        user = null;
        OtaEventUtil.removeReConnectTask();
        if (manager != null) {
            manager.disconnect();
        }
    }

    /** Makes {@code user} the scale's current user. */
    public boolean switchUser(BleUser user) {
        ScaleVAManager manager = vaManager;
        if (manager == null || user == null || !manager.switchUser(user)) {
            return false;
        }
        this.user = user; // the OTA reconnect comes back with the switched user
        return true;
    }

    /** Deletes the users with these indexes from the scale. */
    public boolean deleteUser(List<Integer> userIndexes) {
        ScaleVAManager manager = vaManager;
        return manager != null && manager.deleteUsers(userIndexes);
    }

    /** Updates the weight by which the scale recognises the current user (kg). */
    public boolean identifyWeight(double weight) {
        ScaleVAManager manager = vaManager;
        return manager != null && manager.sendIdentifyWeight(weight);
    }

    /** Switches fat measurement, and eight-electrode body-part measurement, on or off. */
    public boolean setFatMeasurementSwitch(boolean openFat, boolean openEightBodyPart) {
        ScaleVAManager manager = vaManager;
        return manager != null && manager.sendFatSwitch(openFat, openEightBodyPart);
    }

    /** Switches the baby-carrying mode on or off. */
    public boolean setBabyCarryingModelSwitch(boolean open) {
        ScaleVAManager manager = vaManager;
        return manager != null && manager.setBabyCarryingModel(open);
    }

    /** Starts the JieLi OTA of the connected (ready) scale with {@code firmware}. */
    public boolean applyOta(byte[] firmware, OtaListener listener) {
        ScaleVAManager manager = vaManager;
        if (manager == null || !manager.isReady()) {
            return false;
        }
        OtaEventUtil.ctx = context;
        OtaEventUtil.otaData = firmware;
        OtaEventUtil.otaListener = listener;
        OtaEventUtil.onOtaStart();
        otaManager = new JieLiOtaManager("JieLiOtaManager");
        // Reporting the MTU reports the connection too, which starts the transfer.
        otaManager.notifyMtuChange(manager.getBluetoothGatt(), OTA_MTU, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    /**
     * {@code manager}'s link has ended: the commands return false until the next connection. When
     * the scale drops it during an upgrade whose image is sent (otaNeedReconnect), it is connected
     * again with the kept scale and user; {@link #stopConnect} (so any connection) cancels that.
     */
    void onDisconnected(ScaleVAManager manager) {
        if (vaManager == manager) {
            vaManager = null;
            if (OtaEventUtil.otaNeedReconnect) {
                OtaEventUtil.startReConnect(() -> startConnect(context, scale, user));
            }
        }
    }

    public ScaleVAManager getVAManager() {
        return vaManager;
    }

    /** The connected scale's Bluetooth device; null while none. */
    public BluetoothDevice getTargetDevice() {
        ScaleVAManager manager = vaManager;
        BluetoothGatt gatt = manager != null ? manager.getBluetoothGatt() : null;
        return gatt != null ? gatt.getDevice() : null;
    }

    public BleScale getScale() {
        return scale;
    }
}
