package com.qn.device.out;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.qn.device.listener.QNBleProtocolDelegate;

/**
 * Runs the scale protocol over the app's own transport: it writes through the delegate, and the
 * app hands it the bytes it receives.
 */
public class QNBleProtocolHandler {

    private final BleScale scale;
    private final BleUser user;
    private final QNBleDevice device;
    private final QNBleProtocolDelegate delegate;
    private final Context context;

    public QNBleProtocolHandler(BleScale scale, BleUser user, QNBleDevice device,
                                QNBleProtocolDelegate delegate, Context context) {
        this.scale = scale;
        this.user = user;
        this.device = device;
        this.delegate = delegate;
        this.context = context;
    }
}
