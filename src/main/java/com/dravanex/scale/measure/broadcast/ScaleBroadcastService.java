package com.dravanex.scale.measure.broadcast;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Measures with a broadcast scale (device types 120/121/124): reads weight, resistance and the
 * stable flag from the scale's advertisements through the LE scanner, and sends the same scale
 * broadcasts as a GATT connection. A plain class; static {@link #start}/{@link #stop} keep one
 * current measurement.
 */
public final class ScaleBroadcastService {

    private static final String ISSUE = "Connection and measurement";

    /** The running measurement; null while idle. */
    private static ScaleBroadcastService current;

    private ScaleBroadcastService() {
    }

    /** Starts listening for {@code scale}'s advertisements; {@code skipGps} = do not require location. */
    public static void start(Context context, BleScale scale, BleUser user, boolean skipGps) {
        throw new UnsupportedOperationException("ScaleBroadcastService.start: issue \"" + ISSUE + "\"");
    }

    /** Stops the running measurement; does nothing while idle. */
    public static void stop(Context context) {
        if (current == null) {
            return;
        }
        throw new UnsupportedOperationException("ScaleBroadcastService.stop: issue \"" + ISSUE + "\"");
    }
}
