package com.dravanex.qnble.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;

/**
 * Checks of the phone's Bluetooth LE support, state and permissions, and the "ignore
 * advertisement" switch of the scanner.
 */
public final class BleUtils {

    private static final int ANDROID_12 = 31;
    private static final int ANDROID_10 = 29;
    private static final int ANDROID_9 = 28;

    private static volatile boolean ignoreAdvertise;

    private BleUtils() {
    }

    /** True when the phone has Bluetooth LE and a Bluetooth adapter. */
    public static boolean isSupportBLE(Context context) {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return getBluetoothAdapter(context) != null;
    }

    /** True when the Bluetooth adapter is switched on. */
    public static boolean isEnable(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null) {
            return false;
        }
        try {
            return adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * True when both the phone (API 31+) and the app's target SDK (31+) use the Android 12
     * Bluetooth permissions, under which scanning needs no location.
     */
    public static boolean isRunOnAndroid12Mode(Context context) {
        return Build.VERSION.SDK_INT >= ANDROID_12
                && context != null
                && context.getApplicationInfo() != null
                && context.getApplicationInfo().targetSdkVersion >= ANDROID_12;
    }

    /** True when the app may use the location (fine, or coarse before Android 10). */
    public static boolean hasLocationPermission(Context context) {
        if (isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        }
        return Build.VERSION.SDK_INT < ANDROID_10
                && isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** True when the phone's location is switched on. */
    public static boolean isLocationOpen(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= ANDROID_9) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when the app holds the Bluetooth permissions it needs: BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT in Android 12 mode, BLUETOOTH and BLUETOOTH_ADMIN otherwise.
     */
    public static boolean hasBlePermission(Context context) {
        if (isRunOnAndroid12Mode(context)) {
            return isGranted(context, Manifest.permission.BLUETOOTH_SCAN)
                    && isGranted(context, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return isGranted(context, Manifest.permission.BLUETOOTH)
                && isGranted(context, Manifest.permission.BLUETOOTH_ADMIN);
    }

    /** The phone's Bluetooth adapter, or null when there is none. */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        if (context == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** Sets whether the scanner ignores the advertisement contents of scales. */
    public static void setIgnoreAdvertise(boolean ignore) {
        ignoreAdvertise = ignore;
    }

    public static boolean isIgnoreAdvertise() {
        return ignoreAdvertise;
    }

    private static boolean isGranted(Context context, String permission) {
        if (context == null) {
            return false;
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
