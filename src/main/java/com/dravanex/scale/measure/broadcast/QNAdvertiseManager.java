package com.dravanex.scale.measure.broadcast;

import android.bluetooth.le.AdvertiseCallback;
import android.content.Context;

import com.dravanex.scale.decoder.AdvertiseStatusCallback;

/**
 * Sends the phone's LE advertisement to broadcast scales (MAC, model id and the display unit as a
 * {@link com.dravanex.scale.decoder.utils.UnitTransform} byte). One instance per process; the
 * callback given to the latest {@link #getInstance} call hears whether advertising started.
 */
public final class QNAdvertiseManager {

    private static final String ISSUE = "Scan, discovery and broadcast advertising";

    private static QNAdvertiseManager instance;

    private volatile AdvertiseStatusCallback statusCallback;

    /** The advertisement being sent; null while idle. */
    private AdvertiseCallback currentAdvertisement;

    private QNAdvertiseManager() {
    }

    public static synchronized QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        if (instance == null) {
            instance = new QNAdvertiseManager();
        }
        instance.statusCallback = callback;
        return instance;
    }

    /**
     * Starts advertising for the scale {@code mac} / {@code modelId} with the broadcast unit byte
     * {@code unit}, replacing any advertisement already sent.
     */
    public void advertise(Context context, String mac, String modelId, int unit) {
        throw new UnsupportedOperationException("QNAdvertiseManager.advertise: issue \"" + ISSUE + "\"");
    }

    /** Stops advertising; does nothing while idle. */
    public void stop(Context context) {
        if (currentAdvertisement == null) {
            return;
        }
        throw new UnsupportedOperationException("QNAdvertiseManager.stop: issue \"" + ISSUE + "\"");
    }
}
