package com.dravanex.scale.model;

/**
 * Wi-Fi settings sent to a Wi-Fi scale: network name and password, the data server, the
 * firmware server and the encryption key of the server connection.
 */
public class WSPWiFIInfo {

    private String wifiName;
    private String wifiPassword;
    private String serverUrl;
    private String fotaUrl;
    private String encryptionKey;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getFotaUrl() {
        return fotaUrl;
    }

    public void setFotaUrl(String fotaUrl) {
        this.fotaUrl = fotaUrl;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /** Logged by the SDK, so the password and the key are masked. */
    @Override
    public String toString() {
        return "WSPWiFIInfo{wifiName='" + wifiName + "', wifiPassword='" + mask(wifiPassword)
                + "', serverUrl='" + serverUrl + "', fotaUrl='" + fotaUrl
                + "', encryptionKey='" + mask(encryptionKey) + "'}";
    }

    private static String mask(String secret) {
        return secret == null ? "null" : "***";
    }
}
