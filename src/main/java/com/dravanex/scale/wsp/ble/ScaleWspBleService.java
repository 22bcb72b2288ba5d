package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.List;

/**
 * The connection to an old WSP user scale (decoder type 131): the shared connection of
 * {@link ScaleBleService} plus the WSP user, Wi-Fi and settings frames. Static
 * {@link #start}/{@link #stop} keep one current connection; the commands return false when no such
 * scale is connected.
 */
public class ScaleWspBleService extends ScaleBleService {

    private static final String ISSUE = "User scales: WSP and VA";

    /** The current WSP connection; null while none. */
    private static ScaleWspBleService current;

    protected ScaleWspBleService(Context context, String mac) {
        super(context, mac);
    }

    /** Connects to the WSP scale {@code scale} for {@code user}, replacing any current connection. */
    public static void start(Context context, BleScale scale, BleUser user) {
        throw new UnsupportedOperationException("ScaleWspBleService.start: issue \"" + ISSUE + "\"");
    }

    /** Disconnects the WSP scale; does nothing when none is connected. */
    public static void stop(Context context) {
        if (current == null) {
            return;
        }
        throw new UnsupportedOperationException("ScaleWspBleService.stop: issue \"" + ISSUE + "\"");
    }

    /** Restores the scale's factory settings. */
    public static boolean reset(Context context) {
        if (current == null) {
            return false;
        }
        throw new UnsupportedOperationException("ScaleWspBleService.reset: issue \"" + ISSUE + "\"");
    }

    /** Deletes the users with these indexes from the scale. */
    public static boolean deleteUser(Context context, List<Integer> userIndexes) {
        if (current == null) {
            return false;
        }
        throw new UnsupportedOperationException("ScaleWspBleService.deleteUser: issue \"" + ISSUE + "\"");
    }

    /** Updates the weight by which the scale recognises the current user (kg). */
    public static boolean identifyWeight(Context context, double weight) {
        if (current == null) {
            return false;
        }
        throw new UnsupportedOperationException("ScaleWspBleService.identifyWeight: issue \"" + ISSUE + "\"");
    }

    /** Switches fat measurement, and eight-electrode body-part measurement, on or off. */
    public static boolean setFatMeasurementSwitch(Context context, boolean openFat, boolean openEightBodyPart) {
        if (current == null) {
            return false;
        }
        throw new UnsupportedOperationException("ScaleWspBleService.setFatMeasurementSwitch: issue \"" + ISSUE + "\"");
    }
}
