package com.dravanex.heightscale.ble;

import android.content.Context;
import android.content.Intent;

import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.Date;

/**
 * The connection to a height scale (device type 160): the shared connection of
 * {@link ScaleBleService} plus its height frames. CMD_HEIGHT (height in 0.1 cm, weight) becomes a
 * measurement computed with the measured height (BROADCAST_GET_REAL_TIME_DATA); CMD_HEIGHT_FAIL
 * becomes {@code com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL}.
 * Static {@link #start}/{@link #stop} keep one current connection.
 */
public class HeightScaleBleService extends ScaleBleService {

    protected HeightScaleBleService(Context context, String mac) {
        super(context, mac);
    }

    /** Connects to the height scale {@code scale} for {@code user}, replacing any current connection. */
    public static void start(Context context, BleScale scale, BleUser user) {
        HeightScaleBleService service = new HeightScaleBleService(context, scale.getMac());
        service.scale = scale;
        service.user = user;
        startCurrent(service);
    }

    /** Disconnects the height scale; does nothing when none is connected. */
    public static void stop(Context context) {
        stopCurrent(HeightScaleBleService.class);
    }

    @Override
    protected void onFrame(int cmd, byte[] payload) {
        if (cmd == CMD_HEIGHT && payload.length >= 4 && user != null) {
            double height = u16(payload, 0) / 10.0;
            int userHeight = user.getHeight();
            user.setHeight((int) Math.round(height));
            BleScaleData data = measurement(u16(payload, 2) / 100.0, 0, 0, new Date());
            user.setHeight(userHeight);
            data.setHeight(height);
            sendData(context, mac, data);
        } else if (cmd == CMD_HEIGHT_FAIL) {
            broadcast(new Intent("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL"));
        } else {
            super.onFrame(cmd, payload);
        }
    }
}
