/*
 * Relays tape-ruler events to a single QNBleRulerListener through LocalBroadcastManager. register
 * subscribes to the two length actions and the shared connection-state action, and a flag makes
 * repeated calls harmless; unregister undoes the subscription. onReceive takes the current
 * listener and device, drops broadcasts for any other address, and then reports a live length, a
 * final length or a connection state from 0 to 3. Callbacks run directly in onReceive, without
 * posting to another thread.
 */
package app.ruler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.out.QNBleRulerDevice;

import app.filedata.QNLogger;

/**
 * Turns the tape ruler's broadcasts (length while measuring, final length, connection state) into
 * {@link QNBleRulerListener} callbacks for the connected ruler. It registers itself.
 */
public class RulerReceiver extends BroadcastReceiver {

    private static final String TAG = "RulerReceiver";

    private QNBleRulerListener listener;
    private QNBleRulerDevice rulerDevice;
    /**
     * Tracks the LocalBroadcastManager registration, so register and unregister can each be called
     * more than once.
     */
    private boolean registered;

    public RulerReceiver() {
    }

    /** A null listener silences the receiver without unregistering it. */
    public void setListener(QNBleRulerListener listener) {
        this.listener = listener;
    }

    /** The ruler being connected; broadcasts for any other address are ignored. */
    public void setRulerDevice(QNBleRulerDevice rulerDevice) {
        this.rulerDevice = rulerDevice;
    }

    /** Registers for the ruler broadcasts; a second call while registered does nothing. */
    public void register(Context context) {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.tape.BROADCAST_REAL_TIME_LENGTH");
        filter.addAction("com.dravanex.tape.BROADCAST_RESULT_LENGTH");
        // The connection-state action is shared with scale connections, so the address check in
        // onReceive keeps the states of other devices out.
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        registered = true;
    }

    public void unregister(Context context) {
        if (!registered) {
            return;
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || null == intent.getAction()) return;

        // Both are read once, so one broadcast uses the same listener and device throughout even
        // if a setter is called meanwhile.
        QNBleRulerListener rulerListener = listener;
        QNBleRulerDevice device = rulerDevice;
        if (rulerListener == null || device == null) {
            return;
        }
        String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        // Only the device given to setRulerDevice is reported; a broadcast without an address
        // extra is dropped.
        if (address == null || !address.equals(device.getMac())) {
            return;
        }

        switch (intent.getAction()) {
            case "com.dravanex.tape.BROADCAST_REAL_TIME_LENGTH":
                // hasExtra is checked because getDoubleExtra would otherwise report the default 0
                // as a real length.
                if (intent.hasExtra("com.dravanex.tape.EXTRA_LENGTH")) {
                    rulerListener.onGetReceiveRealTimeData(device,
                            intent.getDoubleExtra("com.dravanex.tape.EXTRA_LENGTH", 0));
                } else {
                    QNLogger.error(TAG, "length broadcast without a length");
                }
                break;
            case "com.dravanex.tape.BROADCAST_RESULT_LENGTH":
                if (intent.hasExtra("com.dravanex.tape.EXTRA_LENGTH")) {
                    double length = intent.getDoubleExtra("com.dravanex.tape.EXTRA_LENGTH", 0);
                    QNLogger.info(TAG, "ruler " + address + " result " + length);
                    rulerListener.onGetReceiveResultData(device, length);
                } else {
                    QNLogger.error(TAG, "result broadcast without a length");
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                // A missing state extra gives -1, which the range check below drops.
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1);
                // 0 disconnected, 1 connecting, 2 connected, 3 disconnecting; nothing else occurs
                // on a ruler.
                if (state >= 0 && state <= 3) {
                    QNLogger.info(TAG, "ruler " + address + " state " + state);
                    rulerListener.onRulerConnectState(device, state);
                }
            }
            break;
            default:
                break;
        }
    }
}
