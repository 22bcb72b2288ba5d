package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.List;

/**
 * The connection to a new WSP user scale (decoder type 132): the shared connection of
 * {@link ScaleBleService} plus its user and Wi-Fi frames. Static {@link #start}/{@link #stop} keep
 * one current connection; the commands return false when no such scale is connected.
 */
public class ScaleNewWspService extends ScaleBleService {

    private static final String ISSUE = "User scales: WSP and VA";

    /** The current new-WSP connection; null while none. */
    private static ScaleNewWspService current;

    protected ScaleNewWspService(Context context, String mac) {
        super(context, mac);
    }

    /** Connects to the WSP scale {@code scale} for {@code user}, replacing any current connection. */
    public static void start(Context context, BleScale scale, BleUser user) {
        throw new UnsupportedOperationException("ScaleNewWspService.start: issue \"" + ISSUE + "\"");
    }

    /** Disconnects the scale; does nothing when none is connected. */
    public static void stop(Context context) {
        if (current == null) {
            return;
        }
        throw new UnsupportedOperationException("ScaleNewWspService.stop: issue \"" + ISSUE + "\"");
    }

    /** Deletes the users with these indexes from the scale. */
    public static boolean deleteUser(Context context, List<Integer> userIndexes) {
        if (current == null) {
            return false;
        }
        throw new UnsupportedOperationException("ScaleNewWspService.deleteUser: issue \"" + ISSUE + "\"");
    }

    /** Updates the weight by which the scale recognises the current user (kg). */
    public static boolean identifyWeight(Context context, double weight) {
        if (current == null) {
            return false;
        }
        throw new UnsupportedOperationException("ScaleNewWspService.identifyWeight: issue \"" + ISSUE + "\"");
    }
}
