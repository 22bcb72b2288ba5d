package com.dravanex.scale.decoder;

/**
 * Told by {@link com.dravanex.scale.measure.broadcast.QNAdvertiseManager} whether the LE
 * advertisement it was asked to send has started.
 */
public interface AdvertiseStatusCallback {

    void onStartSuccess();

    void onStartFailure();
}
