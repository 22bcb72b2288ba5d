package com.dravanex.tape.ble;

import android.content.Context;

import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.tape.model.TapeUser;

/**
 * The connection to a tape ruler (device type 170): the shared connection of
 * {@link ScaleBleService} plus the ruler's length frames. Static {@link #start}/{@link #stop} keep
 * one current connection.
 */
public class TapeBleService extends ScaleBleService {

    private static final String ISSUE = "Kitchen scale, ruler, protocol handler, Wi-Fi registration";

    /** The current ruler connection; null while none. */
    private static TapeBleService current;

    protected TapeBleService(Context context, String mac) {
        super(context, mac);
    }

    /** Connects to the ruler named by {@code user} (its MAC), replacing any current connection. */
    public static void start(Context context, TapeUser user) {
        throw new UnsupportedOperationException("TapeBleService.start: issue \"" + ISSUE + "\"");
    }

    /** Disconnects the ruler; does nothing when none is connected. */
    public static void stop(Context context) {
        if (current == null) {
            return;
        }
        throw new UnsupportedOperationException("TapeBleService.stop: issue \"" + ISSUE + "\"");
    }
}
