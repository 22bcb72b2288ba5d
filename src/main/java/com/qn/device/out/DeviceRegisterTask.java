package com.qn.device.out;

import android.os.AsyncTask;

import com.qn.device.listener.QNResultCallback;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Registers a dual-mode scale with the registration server: params are appId, MAC and model id,
 * in that order. It reports to the callback itself and adds the MAC to the registered list on
 * success.
 */
public class DeviceRegisterTask extends AsyncTask<String, Void, Boolean> {

    private final WeakReference<QNBleApi> apiRef;
    private final QNResultCallback callback;
    private final List<String> registeredMacs;

    public DeviceRegisterTask(QNBleApi api, QNResultCallback callback, List<String> registeredMacs) {
        this.apiRef = new WeakReference<>(api);
        this.callback = callback;
        this.registeredMacs = registeredMacs;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        throw new UnsupportedOperationException(
                "DeviceRegisterTask.doInBackground: issue \"Kitchen scale, ruler, protocol handler, Wi-Fi registration\"");
    }
}
