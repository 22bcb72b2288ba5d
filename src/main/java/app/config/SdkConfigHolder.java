package app.config;

import com.qn.device.out.QNConfig;

/**
 * Holds the app's current {@link QNConfig} for the whole SDK. {@code QNBleApi} stores a fresh
 * config when it is created; {@link #getConfig()} is null only before that.
 */
public final class SdkConfigHolder {

    private static final SdkConfigHolder INSTANCE = new SdkConfigHolder();

    private volatile QNConfig config;

    private SdkConfigHolder() {
    }

    public static SdkConfigHolder getInstance() {
        return INSTANCE;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }

    public QNConfig getConfig() {
        return config;
    }
}
