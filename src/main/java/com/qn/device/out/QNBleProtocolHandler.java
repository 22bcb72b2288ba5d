package com.qn.device.out;

import android.content.Context;

import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.qn.device.listener.QNBleProtocolDelegate;

import app.filedata.QNLogger;

/**
 * Runs the scale protocol over the app's own transport: it writes through the delegate, and the
 * app hands it the bytes it receives. The frames are decoded by the shared connection
 * ({@link ScaleBleService}), so the results reach the same receivers and listeners as a
 * connection of the SDK's own.
 * <p>
 * The app connects to the scale, enables notifications on {@link ScaleBleService#NOTIFY_UUID},
 * calls {@link #prepare} with the service it found, and passes each notification to
 * {@link #onGetBleData}.
 */
public class QNBleProtocolHandler {

    private static final String TAG = "QNBleProtocolHandler";

    private final QNBleDevice device;
    private final QNBleProtocolDelegate delegate;
    private final Link link;

    public QNBleProtocolHandler(BleScale scale, BleUser user, QNBleDevice device,
                                QNBleProtocolDelegate delegate, Context context) {
        this.device = device;
        this.delegate = delegate;
        this.link = new Link(context, device.getMac(), scale, user);
    }

    /** The app's transport found {@code serviceUuid}: sends the setup frames; false for another service. */
    public boolean prepare(String serviceUuid) {
        if (!ScaleBleService.SERVICE_UUID.toString().equalsIgnoreCase(serviceUuid)) {
            QNLogger.error(TAG, "prepare: " + serviceUuid + " is not the scale's service");
            return false;
        }
        link.ready();
        return true;
    }

    /** Bytes the app received from {@code characteristicUuid} of the scale; other characteristics are ignored. */
    public void onGetBleData(String serviceUuid, String characteristicUuid, byte[] data) {
        if (ScaleBleService.NOTIFY_UUID.toString().equalsIgnoreCase(characteristicUuid)) {
            link.receive(data);
        }
    }

    /** The shared connection with the app's transport in place of the GATT. */
    private final class Link extends ScaleBleService {

        Link(Context context, String mac, BleScale scale, BleUser user) {
            super(context, mac);
            this.scale = scale;
            this.user = user;
        }

        void ready() {
            onReady();
        }

        void receive(byte[] data) {
            handleNotification(data);
        }

        @Override
        protected boolean writeFrame(int cmd, byte... payload) {
            delegate.writeCharacteristicValue(SERVICE_UUID.toString(), WRITE_UUID.toString(), frame(cmd, payload));
            return true;
        }
    }
}
