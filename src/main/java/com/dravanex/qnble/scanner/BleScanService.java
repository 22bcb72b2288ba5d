package com.dravanex.qnble.scanner;

import android.content.Context;

/**
 * Device discovery over the LE scanner (DESIGN §3). A plain class: the static {@link #startScan}
 * and {@link #stopScan} keep at most one running scan, which reports through LocalBroadcastManager
 * ({@code action_start_scan}, {@code action_stop_scan}, {@code action_device_appear},
 * {@code action_scan_fail}; see the working contract for the extras), with the settings of
 * {@link ScanConfigManager}.
 */
public final class BleScanService {

    private static final String ISSUE = "Scan, discovery and broadcast advertising";

    /** The running scan; null while nothing is scanning. */
    private static BleScanService current;

    private BleScanService() {
    }

    /**
     * Starts scanning under {@code scanId}; {@code skipGps} = do not require location services.
     */
    public static void startScan(Context context, String scanId, boolean skipGps) {
        throw new UnsupportedOperationException("BleScanService.startScan: issue \"" + ISSUE + "\"");
    }

    /** Stops the running scan; does nothing when nothing is scanning. */
    public static void stopScan(Context context) {
        if (current == null) {
            return;
        }
        throw new UnsupportedOperationException("BleScanService.stopScan: issue \"" + ISSUE + "\"");
    }
}
