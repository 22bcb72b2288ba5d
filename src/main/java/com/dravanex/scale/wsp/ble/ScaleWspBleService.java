package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.List;

/**
 * The connection to an old WSP user scale (decoder type 131): the user-scale connection of
 * {@link UserScaleBleService} plus factory reset and the fat-measurement switch. Static
 * {@link #start}/{@link #stop} keep one current connection; the commands return false when no such
 * scale is connected.
 */
public class ScaleWspBleService extends UserScaleBleService {

    /** The current WSP connection; null while none. */
    private static ScaleWspBleService current;

    protected ScaleWspBleService(Context context, BleScale scale, BleUser user) {
        super(context, scale, user, false);
    }

    /** Connects to the WSP scale {@code scale} for {@code user}, replacing any current connection. */
    public static void start(Context context, BleScale scale, BleUser user) {
        stop(context);
        current = new ScaleWspBleService(context, scale, user);
        current.connect();
    }

    /** Disconnects the WSP scale; does nothing when none is connected. */
    public static void stop(Context context) {
        ScaleWspBleService service = current;
        current = null;
        if (service != null) {
            service.disconnect();
        }
    }

    /** Restores the scale's factory settings (CMD_RESET). */
    public static boolean reset(Context context) {
        return current != null && current.writeFrame(CMD_RESET);
    }

    /** Deletes the users with these indexes from the scale. */
    public static boolean deleteUser(Context context, List<Integer> userIndexes) {
        return current != null && current.deleteUsers(userIndexes);
    }

    /** Updates the weight by which the scale recognises the current user (kg). */
    public static boolean identifyWeight(Context context, double weight) {
        return current != null && current.sendIdentifyWeight(weight);
    }

    /** Switches fat measurement, and eight-electrode body-part measurement, on or off. */
    public static boolean setFatMeasurementSwitch(Context context, boolean openFat, boolean openEightBodyPart) {
        return current != null && current.sendFatSwitch(openFat, openEightBodyPart);
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        if (current == this) {
            current = null;
        }
    }
}
