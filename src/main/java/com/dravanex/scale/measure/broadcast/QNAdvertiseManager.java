/*
 * Builds a non-connectable LE advertisement from a scale's MAC, model id and unit, starts it, and
 * arms a main-looper timer that stops it after the configured duration. The one shared state is
 * the current AdvertiseCallback. advertise and stop are synchronized on the instance, and the
 * failure callback also locks the instance before clearing it. Every start first stops the
 * previous advertisement, so at most one runs and at most one timer is pending. Outcomes go
 * through report to the status callback that the latest getInstance call set.
 */
package com.dravanex.scale.measure.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.out.QNConfig;

import app.config.SdkConfigHolder;
import app.filedata.QNLogger;

/**
 * Sends the phone's LE advertisement to broadcast scales ({@link ScaleBleUtils#advertisement}: MAC,
 * model id, display unit). One instance per process; the callback given to the latest
 * {@link #getInstance} call hears whether advertising started. It is not connectable and runs for
 * {@code QNConfig.getDuration()} seconds ({@link #DEFAULT_DURATION_S} when 0).
 */
public final class QNAdvertiseManager {

    private static final String TAG = "QNAdvertiseManager";

    /** Seconds the advertisement runs when QNConfig's duration is 0. */
    public static final int DEFAULT_DURATION_S = 10;

    private static QNAdvertiseManager instance;

    /**
     * Volatile because getInstance may replace it from one thread while report reads it from
     * Bluetooth callbacks. report copies it to a local before the null check.
     */
    private volatile AdvertiseStatusCallback statusCallback;

    /** The advertisement being sent; null while idle. */
    private AdvertiseCallback currentAdvertisement;

    /**
     * Bound to the main looper, so the timed stop runs on the main thread. This class posts only
     * the stop runnable to it, so removeCallbacksAndMessages(null) clears exactly that.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());

    private QNAdvertiseManager() {
    }

    public static synchronized QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        if (instance == null) {
            instance = new QNAdvertiseManager();
        }
        // Replaced on every call, even with null, and a null callback silences report.
        instance.statusCallback = callback;
        return instance;
    }

    /**
     * Starts advertising for the scale {@code mac} / {@code modelId} with the broadcast unit byte
     * {@code unit}, replacing any advertisement already sent.
     */
    public synchronized void advertise(final Context context, String mac, String modelId, int unit) {
        // Stopping first also cancels the previous timer, so an old timer cannot cut the new
        // advertisement short.
        stop(context);
        byte[] payload = ScaleBleUtils.advertisement(mac, modelId, unit);
        if (payload == null) {
            QNLogger.error(TAG, "cannot advertise mac " + mac + ", model " + modelId);
            report(false);
            return;
        }
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        // Null both when Bluetooth is off and when the adapter has no LE advertiser, and both
        // cases are reported as failure.
        BluetoothLeAdvertiser advertiser = adapter == null || !BleUtils.isEnable(context) ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            QNLogger.error(TAG, "no LE advertiser (Bluetooth off or unsupported)");
            report(false);
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(false).build();
        AdvertiseData data = new AdvertiseData.Builder().setIncludeDeviceName(false)
                .addManufacturerData(ScaleBleUtils.COMPANY_ID, payload).build();
        final AdvertiseCallback advertisement = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                report(true);
            }

            @Override
            public void onStartFailure(int errorCode) {
                QNLogger.error(TAG, "advertising failed, code " + errorCode);
                // Clears state only while this is still the current advertisement. A late failure
                // of a replaced advertisement must not wipe its successor's record or cancel its
                // timer.
                synchronized (QNAdvertiseManager.this) {
                    if (currentAdvertisement == this) {
                        currentAdvertisement = null;
                        timer.removeCallbacksAndMessages(null);
                    }
                }
                report(false);
            }
        };
        try {
            advertiser.startAdvertising(settings, data, advertisement);
        } catch (RuntimeException e) {
            // SecurityException without the advertise permission, IllegalStateException when LE is off
            QNLogger.error(TAG, "advertising refused: " + e);
            report(false);
            return;
        }
        // Set only after startAdvertising returns without throwing. Whether advertising actually
        // started is reported later through the callback.
        currentAdvertisement = advertisement;
        QNConfig config = SdkConfigHolder.getInstance().getConfig();
        // Example: a null config or a duration of 0 gives 10 s, so stop runs after 10,000 ms. A
        // duration of 30 gives 30,000 ms.
        int duration = config == null || config.getDuration() <= 0 ? DEFAULT_DURATION_S : config.getDuration();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                stop(context);
            }
        }, duration * 1000L);
        QNLogger.info(TAG, "advertising to " + mac + "/" + modelId + ", unit " + unit + ", for " + duration + " s");
    }

    /** Stops advertising; does nothing while idle. */
    public synchronized void stop(Context context) {
        // This guard also makes a pending timed stop harmless after an earlier stop or a start
        // failure has already cleared the state.
        if (currentAdvertisement == null) {
            return;
        }
        timer.removeCallbacksAndMessages(null);
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        try {
            if (adapter != null && adapter.getBluetoothLeAdvertiser() != null) {
                adapter.getBluetoothLeAdvertiser().stopAdvertising(currentAdvertisement);
            }
        } catch (RuntimeException e) {
            QNLogger.warn(TAG, "stopAdvertising failed: " + e);
        }
        // Cleared even when the adapter or advertiser is missing or stopAdvertising throws, so the
        // manager always ends idle.
        currentAdvertisement = null;
        QNLogger.info(TAG, "advertising stopped");
    }

    /**
     * Not synchronized. It runs both inside advertise and on Bluetooth callback threads, so the
     * listener may be called on either.
     */
    private void report(boolean started) {
        AdvertiseStatusCallback callback = statusCallback;
        if (callback == null) return;
        if (started) {
            callback.onStartSuccess();
        } else {
            callback.onStartFailure();
        }
    }
}
