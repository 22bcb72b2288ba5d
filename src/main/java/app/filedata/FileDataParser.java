/*
 * Parses the licence JSON into a FileData with its model list. parse reads the top-level keys
 * through small helpers that fall back to a default when a key is absent or JSON null. It then
 * reads each models entry, whose own defaults are the top-level default values just set. A JSON
 * error, a missing appId or a model without internalModel makes the whole result null rather than
 * a partly loaded licence.
 */
package app.filedata;

import android.text.TextUtils;

import com.qn.device.bean.FileData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the licence text (what {@code com.yl.pack.YLPacker.unpack} gives back) into a
 * {@link FileData}: one JSON object with FileData's keys and a {@code models} array of
 * ModelsBean's. Only {@code appId} and each model's {@code internalModel} are required; list
 * fields may also be JSON arrays.
 */
public final class FileDataParser {

    private static final String TAG = "FileDataParser";

    private FileDataParser() {
    }

    /** @return the licence, or null when the text is not a valid one */
    public static FileData parse(String json) {
        // Null and empty text are rejected before the JSON constructor, which would otherwise
        // throw.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(json);
            // With an empty default and trim, an absent appId and a whitespace-only appId are both
            // treated as missing.
            String appId = root.optString("appId", "").trim();
            if (appId.isEmpty()) {
                QNLogger.error(TAG, "licence without appId");
                return null;
            }
            FileData data = new FileData();
            data.setAppId(appId);
            data.setServerType(intOf(root, "serverType", 0));
            data.setPackageNameArray(listOf(root, "packageNameArray"));
            data.setConnectOther(intOf(root, "connectOther", 0));
            // Example: a licence without defaultModel gives every model that has no model key of
            // its own the name Scale.
            data.setDefaultModel(stringOf(root, "defaultModel", "Scale"));
            data.setDefaultMethod(intOf(root, "defaultMethod", 4));
            data.setDefaultIndexFlag(longOf(root, "defaultIndexFlag", 7L));
            data.setDefaultAddedFlag(intOf(root, "defaultAddedFlag", 0));
            data.setUpdateTimeStamp(longOf(root, "updateTimeStamp", 0L));
            data.setPhysiqueFlag(intOf(root, "physiqueFlag", 0));
            data.setDockerSecretKey(stringOf(root, "dockerSecretKey", ""));
            data.setFollowMethodFlag(intOf(root, "followMethodFlag", 0));
            data.setEncryptResFlag(intOf(root, "encryptResFlag", 0));
            data.setDefaultScaleName(listOf(root, "defaultScaleName"));

            List<FileData.ModelsBean> models = new ArrayList<>();
            // A missing or null models key gives an empty list and is accepted; a models value
            // that is not an array makes getJSONArray throw, which rejects the licence.
            if (root.has("models") && !root.isNull("models")) {
                JSONArray array = root.getJSONArray("models");
                for (int i = 0; i < array.length(); i++) {
                    // An element that is not an object also throws here and rejects the whole
                    // licence.
                    JSONObject item = array.getJSONObject(i);
                    String internalModel = item.optString("internalModel", "").trim();
                    if (internalModel.isEmpty()) {
                        QNLogger.error(TAG, "licence model " + i + " without internalModel");
                        return null;
                    }
                    FileData.ModelsBean model = new FileData.ModelsBean();
                    // Upper-cased with Locale.ROOT so the result is the same under every device
                    // locale; for example, ab12 becomes AB12.
                    model.setInternalModel(internalModel.toUpperCase(Locale.ROOT));
                    // Per-model fields fall back to the top-level defaults stored above, so those
                    // setters must run before this loop.
                    model.setModel(stringOf(item, "model", data.getDefaultModel()));
                    model.setMethod(intOf(item, "method", data.getDefaultMethod()));
                    model.setBodyIndexFlag(longOf(item, "bodyIndexFlag", data.getDefaultIndexFlag()));
                    model.setAddedIndexFlag(intOf(item, "addedIndexFlag", data.getDefaultAddedFlag()));
                    models.add(model);
                }
            }
            data.setModels(models);
            return data;
        } catch (JSONException e) {
            QNLogger.error(TAG, "licence is not valid JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * A key that is present but not readable as a number throws JSONException, which parse turns
     * into a null licence.
     */
    private static int intOf(JSONObject o, String key, int def) throws JSONException {
        return o.has(key) && !o.isNull(key) ? o.getInt(key) : def;
    }

    private static long longOf(JSONObject o, String key, long def) throws JSONException {
        return o.has(key) && !o.isNull(key) ? o.getLong(key) : def;
    }

    private static String stringOf(JSONObject o, String key, String def) throws JSONException {
        return o.has(key) && !o.isNull(key) ? o.getString(key) : def;
    }

    /** A comma-separated string, or a JSON array of strings joined with commas; absent = "". */
    private static String listOf(JSONObject o, String key) throws JSONException {
        if (!o.has(key) || o.isNull(key)) {
            return "";
        }
        Object value = o.get(key);
        // Example: the array ["com.a","com.b"] becomes com.a,com.b, and an empty array becomes an
        // empty string.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(array.getString(i));
            }
            return sb.toString();
        }
        // Any other value is returned through getString as the key's single string.
        return o.getString(key);
    }
}
