package com.qn.device.out;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import app.filedata.QNLogger;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Registers a dual-mode scale with the registration server: params are appId, MAC and model id,
 * in that order. It reports to the callback itself and adds the MAC to the registered list on
 * success.
 * <p>
 * The server's address is the system property {@value #URL_PROPERTY}; the request is a POST of
 * the form fields {@code appId}, {@code mac} and {@code model}, and HTTP 200 means registered.
 */
public class DeviceRegisterTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "DeviceRegisterTask";
    /** System property with the registration address. */
    public static final String URL_PROPERTY = "qnsdk.register.url";

    private final WeakReference<QNBleApi> apiRef;
    private final QNResultCallback callback;
    private final List<String> registeredMacs;
    private String mac;

    public DeviceRegisterTask(QNBleApi api, QNResultCallback callback, List<String> registeredMacs) {
        this.apiRef = new WeakReference<>(api);
        this.callback = callback;
        this.registeredMacs = registeredMacs;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String address = System.getProperty(URL_PROPERTY);
        if (TextUtils.isEmpty(address) || params == null || params.length < 3) {
            QNLogger.error(TAG, "no registration address (" + URL_PROPERTY + ") or missing parameters");
            return false;
        }
        mac = params[1];
        HttpURLConnection connection = null;
        try {
            String body = "appId=" + encode(params[0]) + "&mac=" + encode(params[1]) + "&model=" + encode(params[2]);
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            QNLogger.info(TAG, "register " + mac + ": HTTP " + code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            QNLogger.error(TAG, "register " + mac + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean registered) {
        CheckStatus status = Boolean.TRUE.equals(registered) ? CheckStatus.OK : CheckStatus.ERROR_REGISTER_DEVICE;
        if (status == CheckStatus.OK && !registeredMacs.contains(mac)) {
            registeredMacs.add(mac);
        }
        if (apiRef.get() != null) {
            QNBleApi.currentStatus = status;
        }
        callback.onResult(status.getCode(), status.getMsg());
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
