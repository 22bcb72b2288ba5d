package com.qn.device.out;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The Wi-Fi network a dual-mode (Bluetooth + Wi-Fi) scale joins, and the server it sends its
 * measurements to.
 */
public class QNWiFiConfig {

    /** Longest SSID, in bytes (IEEE 802.11). */
    private static final int MAX_SSID_BYTES = 32;
    /** Shortest and longest WPA passphrase, in characters. */
    private static final int MIN_PASSPHRASE_LENGTH = 8;
    private static final int MAX_PASSPHRASE_LENGTH = 63;
    /** Length of a raw WPA key written as hex digits. */
    private static final int HEX_KEY_LENGTH = 64;

    private String ssid;
    private String pwd;
    private String serveUrl;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /** @return the address the scale sends its measurements to */
    public String getServeUrl() {
        return serveUrl;
    }

    public void setServeUrl(String serveUrl) {
        this.serveUrl = serveUrl;
    }

    /** @return whether the server address is a non-empty http or https URL with a host */
    public boolean checkServerVail() {
        if (TextUtils.isEmpty(serveUrl)) {
            return false;
        }
        String url = serveUrl.trim();
        String lower = url.toLowerCase(Locale.US);
        String rest;
        if (lower.startsWith("http://")) {
            rest = url.substring("http://".length());
        } else if (lower.startsWith("https://")) {
            rest = url.substring("https://".length());
        } else {
            return false;
        }
        int end = rest.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        String host = rest.substring(0, end);
        return !host.isEmpty() && !host.startsWith(":") && host.indexOf(' ') < 0;
    }

    /** @return whether the SSID is set and at most 32 bytes long (UTF-8) */
    public boolean checkSSIDVail() {
        return !TextUtils.isEmpty(ssid)
                && ssid.getBytes(StandardCharsets.UTF_8).length <= MAX_SSID_BYTES;
    }

    /**
     * @return whether the password fits a network: empty or null for an open network, a WPA
     * passphrase of 8 to 63 characters, or a raw key of 64 hex digits
     */
    public boolean checkPWDVail() {
        if (TextUtils.isEmpty(pwd)) {
            return true;
        }
        int length = pwd.length();
        if (length >= MIN_PASSPHRASE_LENGTH && length <= MAX_PASSPHRASE_LENGTH) {
            return true;
        }
        return length == HEX_KEY_LENGTH && pwd.matches("[0-9a-fA-F]+");
    }
}
