package sdk.core.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the current licence of an appId with a plain HTTP GET. The address is not in the code:
 * it is the system property {@code qnsdk.licence.url}. A {@code {appId}} in it is replaced by the
 * appId; otherwise {@code appId=<appId>} is added as a query parameter. The licence refresh
 * ({@code QNBleApi}) calls this only after the licence has been accepted.
 */
public final class RemoteFileLoader {

    /** System property holding the licence address. */
    private static final String URL_PROPERTY = "qnsdk.licence.url";

    private static final int TIMEOUT_MS = 10000;

    private RemoteFileLoader() {
    }

    /**
     * @return the body of the answer (UTF-8)
     * @throws IOException when the address is not set, the server cannot be reached or does not
     *                     answer 200
     */
    public static String download(String appId) throws IOException {
        String address = System.getProperty(URL_PROPERTY);
        if (address == null || address.trim().isEmpty()) {
            throw new IOException("licence address not set (system property " + URL_PROPERTY + ")");
        }
        if (appId == null) {
            throw new IOException("appId is null");
        }
        URL url = new URL(urlFor(address.trim(), appId));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("licence server answered " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                return FileStorage.readAll(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String urlFor(String address, String appId) throws UnsupportedEncodingException {
        String encoded = URLEncoder.encode(appId, "UTF-8");
        if (address.contains("{appId}")) {
            return address.replace("{appId}", encoded);
        }
        return address + (address.indexOf('?') >= 0 ? "&" : "?") + "appId=" + encoded;
    }
}
