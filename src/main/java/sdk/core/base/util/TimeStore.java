package sdk.core.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small persistent store of times (SharedPreferences "qnsdk_time_store"); the SDK keeps the
 * last licence refresh per appId in it.
 */
public final class TimeStore {

    private static final String PREFS_NAME = "qnsdk_time_store";

    private static TimeStore instance;

    private final Context context;
    private final SharedPreferences preferences;

    private TimeStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The store of this application (a new one when the application context changes). */
    public static synchronized TimeStore getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new TimeStore(app);
        }
        return instance;
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
