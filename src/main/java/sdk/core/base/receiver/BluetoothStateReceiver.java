/*
 * Maps each Bluetooth adapter state-change broadcast to a QNBLEState, logs the raw and mapped
 * state, and passes the result to the listener set through setStateListener. A null intent or a
 * broadcast with any other action is ignored.
 */
package sdk.core.base.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleStateListener;

import app.filedata.QNLogger;

/**
 * Turns the system's Bluetooth adapter state broadcast into {@link QNBleStateListener} callbacks.
 * Registered on the context (it is a system broadcast), not on LocalBroadcastManager.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    private static final String TAG = "BluetoothStateReceiver";

    /**
     * Copied into a local in onReceive, so the null check and the call use the same listener even
     * if it is replaced between them; null means no callback is made.
     */
    private QNBleStateListener stateListener;

    public BluetoothStateReceiver() {
    }

    public void setStateListener(QNBleStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;

        // If EXTRA_STATE is missing, the value falls back to BluetoothAdapter.ERROR, which matches
        // no case and is reported as Unknown.
        int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        QNBLEState state;
        switch (adapterState) {
            case BluetoothAdapter.STATE_ON:
                state = QNBLEState.PoweredOn;
                break;
            case BluetoothAdapter.STATE_OFF:
                state = QNBLEState.PoweredOff;
                break;
            // Both transitional states map to Resetting, so turning the adapter off reaches the
            // listener as Resetting and then as PoweredOff.
            case BluetoothAdapter.STATE_TURNING_ON:
            case BluetoothAdapter.STATE_TURNING_OFF:
                state = QNBLEState.Resetting;
                break;
            default:
                state = QNBLEState.Unknown;
                break;
        }
        QNLogger.info(TAG, "Bluetooth adapter state " + adapterState + " -> " + state);
        QNBleStateListener listener = stateListener;
        if (listener != null) {
            listener.onBleSystemState(state);
        }
    }
}
