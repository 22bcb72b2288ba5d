package com.dravanex.heightscale.ble;

import android.content.Context;

import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * The connection to a height scale (device type 160): the shared connection of
 * {@link ScaleBleService} plus its height frames and the "measuring height failed" broadcast.
 * Static {@link #start}/{@link #stop} keep one current connection.
 */
public class HeightScaleBleService extends ScaleBleService {

    private static final String ISSUE = "Connection and measurement";

    /** The current height-scale connection; null while none. */
    private static HeightScaleBleService current;

    protected HeightScaleBleService(Context context, String mac) {
        super(context, mac);
    }

    /** Connects to the height scale {@code scale} for {@code user}, replacing any current connection. */
    public static void start(Context context, BleScale scale, BleUser user) {
        throw new UnsupportedOperationException("HeightScaleBleService.start: issue \"" + ISSUE + "\"");
    }

    /** Disconnects the height scale; does nothing when none is connected. */
    public static void stop(Context context) {
        if (current == null) {
            return;
        }
        throw new UnsupportedOperationException("HeightScaleBleService.stop: issue \"" + ISSUE + "\"");
    }
}
