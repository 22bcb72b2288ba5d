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

    protected ScaleWspBleService(Context context, BleScale scale, BleUser user) {
        super(context, scale, user, false);
    }

    /** Connects to the WSP scale {@code scale} for {@code user}, replacing any current connection. */
    public static void start(Context context, BleScale scale, BleUser user) {
        startCurrent(new ScaleWspBleService(context, scale, user));
    }

    /** Disconnects the WSP scale; does nothing when none is connected. */
    public static void stop(Context context) {
        stopCurrent(ScaleWspBleService.class);
    }

    /** Restores the scale's factory settings (CMD_RESET). */
    public static boolean reset(Context context) {
        ScaleWspBleService service = currentOf(ScaleWspBleService.class);
        return service != null && service.writeFrame(CMD_RESET);
    }

    /** Deletes the users with these indexes from the scale. */
    public static boolean deleteUser(Context context, List<Integer> userIndexes) {
        ScaleWspBleService service = currentOf(ScaleWspBleService.class);
        return service != null && service.deleteUsers(userIndexes);
    }

    /** Updates the weight by which the scale recognises the current user (kg). */
    public static boolean identifyWeight(Context context, double weight) {
        ScaleWspBleService service = currentOf(ScaleWspBleService.class);
        return service != null && service.sendIdentifyWeight(weight);
    }

    /** Switches fat measurement, and eight-electrode body-part measurement, on or off. */
    public static boolean setFatMeasurementSwitch(Context context, boolean openFat, boolean openEightBodyPart) {
        ScaleWspBleService service = currentOf(ScaleWspBleService.class);
        return service != null && service.sendFatSwitch(openFat, openEightBodyPart);
    }
}
