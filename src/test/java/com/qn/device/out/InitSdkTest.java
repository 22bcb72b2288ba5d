/*
 * Tests the path, URI and inline-content forms of initSdk, along with the licence parsing, package
 * and appId checks and network refresh behind them. Private QNBleApi members are reached through
 * reflection. Result codes go into a blocking queue, and expect() takes them one at a time in
 * arrival order. Several calls can therefore be made before their codes are checked.
 */
package com.qn.device.out;

import static com.qn.device.constant.CheckStatus.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.*;

import app.filedata.*;
import sdk.core.base.util.*;

/** initSdk in its three forms, and the licence reading, checking and refresh behind it. */
@RunWith(RobolectricTestRunner.class)
public class InitSdkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A blocking queue lets expect() wait for codes delivered later or from another thread.
     */
    private final LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
    private final QNResultCallback cb = (code, msg) -> codes.add(code);

    /**
     * poll returns null after 5 seconds, so a callback that never arrives fails the assertion
     * instead of hanging the test.
     */
    private void expect(CheckStatus status) throws InterruptedException {
        assertEquals(Integer.valueOf(status.getCode()), codes.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Writes into the app's files directory, which is where a relative licence path is resolved.
     */
    private File write(String name, String text) throws IOException {
        return Files.writeString(new File(app.getFilesDir(), name).toPath(), text).toFile();
    }

    @Test
    public void everyLicenceFileIsRefusedByThePacker() throws Exception {
        QNBleApi api = TestLicence.freshApi();
        File file = write("licence.qn", "packed\nlicence\n");
        api.initSdk("app", "licence.qn", cb); // relative: inside the app's files
        expect(ERROR_INIT_FILE);
        api.initSdk("app", file.toURI(), cb);
        expect(ERROR_INIT_FILE);
        api.initSdk("app", "packed licence", true, cb);
        expect(ERROR_INIT_FILE);
        // A refused licence leaves the SDK uninitialised, so later calls report ERROR_NOT_INIT_SDK
        // and return null.
        assertNull(api.buildUser("u", 170, "male", new java.util.Date(0), cb));
        expect(ERROR_NOT_INIT_SDK);
    }

    @Test
    public void fileAndArgumentErrors() throws Exception {
        QNBleApi api = TestLicence.freshApi();
        // A missing file and a whitespace-only file both give ERROR_FIRST_DATA_FILE_URI.
        api.initSdk("app", new File(app.getFilesDir(), "missing.qn").getPath(), cb);
        expect(ERROR_FIRST_DATA_FILE_URI);
        api.initSdk("app", write("empty.qn", "\n  \n").getPath(), cb);
        expect(ERROR_FIRST_DATA_FILE_URI);
        // A null appId is refused in all three forms, before the path or content is looked at.
        api.initSdk(null, "x.qn", cb);
        api.initSdk(null, URI.create("file:///x.qn"), cb);
        api.initSdk(null, "content", true, cb);
        for (int i = 0; i < 3; i++) expect(ERROR_INVALIDATE_APP_ID);
        // A null path, a null URI, empty content and a non-file URI scheme all give
        // ERROR_ILLEGAL_ARGUMENT.
        api.initSdk("app", (String) null, cb);
        api.initSdk("app", (URI) null, cb);
        api.initSdk("app", "", true, cb);
        api.initSdk("app", URI.create("http://host/licence.qn"), cb);
        for (int i = 0; i < 4; i++) expect(ERROR_ILLEGAL_ARGUMENT);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void licenceCheckMatchesAppIdAndPackageName() throws Exception {
        QNBleApi api = TestLicence.freshApi();
        // The string "1" for connectOther is stored as the int 1, and the model is found by "0A0B"
        // although the file holds "0a0b".
        FileDataUtils.loadFileData(FileDataParser.parse("{'appId':'a1','connectOther':'1','models':[{'internalModel':'0a0b'}]}"));
        assertEquals(1, FileDataUtils.connectOther);
        assertEquals(4, FileDataUtils.findModel("0A0B").getMethod()); // the file's default method
        // A model entry without internalModel makes the whole parse return null.
        assertNull(FileDataParser.parse("{'appId':'a1','models':[{'model':'S1'}]}"));
        field("appId").set(api, "a1");
        // The live field list, so names added below change what verifyPackageName sees.
        List<String> names = (List<String>) field("packageNames").get(api);
        Method verify = QNBleApi.class.getDeclaredMethod("verifyPackageName", QNResultCallback.class);
        verify.setAccessible(true);
        verify.invoke(api, cb); // no package list: any package
        expect(OK);
        assertTrue(QNBleApi.sdkInitialized);
        // Once the list is non-empty, a list without this app's package is refused.
        names.add("other.app");
        verify.invoke(api, cb);
        expect(ERROR_PACKAGE_NAME);
        names.add(app.getPackageName());
        // The licence holds "a1", so "A1" fails even though the package now matches; the
        // comparison is case-sensitive.
        field("appId").set(api, "A1");
        verify.invoke(api, cb);
        expect(ERROR_INVALIDATE_APP_ID);
    }

    @Test
    public void licenceRefreshIsAPlainGetAtMostEvery30Minutes() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 picks a free local port. Each request is recorded and answered with the 6 bytes
        // "packed".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/licence", ex -> {
            asked.add(ex.getRequestURI().toString());
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("packed".getBytes());
            ex.close();
        });
        server.start();
        try {
            // The configured URL already has a query, so the appId is appended with "&".
            System.setProperty("qnsdk.licence.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/licence?v=2");
            QNBleApi api = TestLicence.open(TestLicence.licence("0981"));
            Method refresh = QNBleApi.class.getDeclaredMethod("refreshDataFromNet", String.class);
            refresh.setAccessible(true);
            TimeStore store = TimeStore.getInstance(app);
            // TimeStore keeps the last request time in milliseconds per appId; one minute ago is
            // inside the 30-minute window.
            store.putLong("a1", System.currentTimeMillis() - 60000);
            refresh.invoke(api, "a1"); // asked a minute ago: not again
            // A timestamp of 1 ms lies far outside the window, so this call requests the licence,
            // and it finishes before invoke returns.
            store.putLong("a1", 1);
            refresh.invoke(api, "a1");
            assertEquals(List.of("/licence?v=2&appId=a1"), asked);
            assertEquals(1, store.getLong("a1", 0)); // the packer refused the answer: no cooldown
        } finally {
            // Cleared in finally so later tests do not fetch from this stopped server.
            System.clearProperty("qnsdk.licence.url");
            server.stop(0);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = QNBleApi.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
