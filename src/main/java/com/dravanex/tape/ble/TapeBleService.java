package com.dravanex.tape.ble;

import android.content.Context;
import android.content.Intent;

import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.tape.model.TapeUser;

/**
 * The connection to a tape ruler (device type 170): the shared connection of
 * {@link ScaleBleService} plus the ruler's length frames. Static {@link #start}/{@link #stop} keep
 * one current connection. A CMD_RULER_LENGTH frame [u16 0.1 cm][final 0/1] becomes
 * BROADCAST_REAL_TIME_LENGTH (measuring) or BROADCAST_RESULT_LENGTH (final) with EXTRA_LENGTH in cm.
 */
public class TapeBleService extends ScaleBleService {

    protected TapeBleService(Context context, String mac) {
        super(context, mac);
    }

    /** Connects to the ruler named by {@code user} (its MAC), replacing any current connection. */
    public static void start(Context context, TapeUser user) {
        startCurrent(new TapeBleService(context, user.getMac()));
    }

    /** Disconnects the ruler; does nothing when none is connected. */
    public static void stop(Context context) {
        stopCurrent(TapeBleService.class);
    }

    @Override
    protected void onFrame(int cmd, byte[] payload) {
        if (cmd != CMD_RULER_LENGTH || payload.length < 3) {
            super.onFrame(cmd, payload);
            return;
        }
        String action = payload[2] != 0 ? "com.dravanex.tape.BROADCAST_RESULT_LENGTH"
                : "com.dravanex.tape.BROADCAST_REAL_TIME_LENGTH";
        broadcast(new Intent(action).putExtra("com.dravanex.tape.EXTRA_LENGTH", u16(payload, 0) / 10.0));
    }
}
