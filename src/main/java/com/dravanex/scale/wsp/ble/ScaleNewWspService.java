package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.List;

/**
 * The connection to a new WSP user scale (decoder type 132): the user-scale connection of
 * {@link UserScaleBleService}. Static {@link #start}/{@link #stop} keep one current connection;
 * the commands return false when no such scale is connected.
 */
public class ScaleNewWspService extends UserScaleBleService {

    protected ScaleNewWspService(Context context, BleScale scale, BleUser user) {
        super(context, scale, user, false);
    }

    /** Connects to the WSP scale {@code scale} for {@code user}, replacing any current connection. */
    public static void start(Context context, BleScale scale, BleUser user) {
        startCurrent(new ScaleNewWspService(context, scale, user));
    }

    /** Disconnects the scale; does nothing when none is connected. */
    public static void stop(Context context) {
        stopCurrent(ScaleNewWspService.class);
    }

    /** Deletes the users with these indexes from the scale. */
    public static boolean deleteUser(Context context, List<Integer> userIndexes) {
        ScaleNewWspService service = currentOf(ScaleNewWspService.class);
        return service != null && service.deleteUsers(userIndexes);
    }

    /** Updates the weight by which the scale recognises the current user (kg). */
    public static boolean identifyWeight(Context context, double weight) {
        ScaleNewWspService service = currentOf(ScaleNewWspService.class);
        return service != null && service.sendIdentifyWeight(weight);
    }
}
