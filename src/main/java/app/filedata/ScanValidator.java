package app.filedata;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * Decides whether a scanned scale may be used under the loaded licence ({@link FileDataUtils}):
 * <ul>
 * <li>if the licence names Bluetooth names ({@link FileDataUtils#allowedScaleNames}), the device's
 * name must be one of them (exact, surrounding blanks ignored);</li>
 * <li>its model id must be one of the licence's models ({@link FileDataUtils#containsModel}),
 * unless the licence's {@code connectOther} is 1.</li>
 * </ul>
 */
public final class ScanValidator {

    private static final String TAG = "ScanValidator";

    private ScanValidator() {
    }

    public static boolean isValid(ScanResult result) {
        if (result == null) {
            return false;
        }
        if (!FileDataUtils.allowedScaleNames.isEmpty()) {
            String name = ScaleBleUtils.getDeviceName(result);
            if (!isAllowedName(name)) {
                QNLogger.debug(TAG, "name not allowed by the licence: " + name);
                return false;
            }
        }
        String modelId = ScaleBleUtils.getModelId(result);
        if (modelId != null && FileDataUtils.containsModel(modelId)) {
            return true;
        }
        if (FileDataUtils.connectOther == 1) {
            return true;
        }
        QNLogger.debug(TAG, "model not in the licence: " + modelId);
        return false;
    }

    private static boolean isAllowedName(String name) {
        if (name == null) {
            return false;
        }
        String trimmed = name.trim();
        for (String allowed : FileDataUtils.allowedScaleNames) {
            if (allowed != null && allowed.trim().equals(trimmed)) {
                return true;
            }
        }
        return false;
    }
}
