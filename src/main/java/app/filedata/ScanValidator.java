/*
 * Checks a scanned scale against the licence fields in FileDataUtils. A non-empty allowed-name
 * list is applied first as a gate. After that, the model id must be in the licence, unless
 * connectOther is 1, which admits any model that passed the name gate.
 */
package app.filedata;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * Decides whether a scanned scale may be used under the loaded licence ({@link FileDataUtils}):
 * its name and model must be among the licence's, where the licence names any.
 */
public final class ScanValidator {

    private static final String TAG = "ScanValidator";

    private ScanValidator() {
    }

    public static boolean isValid(ScanResult result) {
        if (result == null) {
            return false;
        }
        // An empty name list means the licence names none, so every name passes this step.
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
        // Both sides are trimmed, so a name with trailing spaces matches the same name without
        // them; the comparison is case-sensitive.
        String trimmed = name.trim();
        for (String allowed : FileDataUtils.allowedScaleNames) {
            if (allowed != null && allowed.trim().equals(trimmed)) {
                return true;
            }
        }
        return false;
    }
}
