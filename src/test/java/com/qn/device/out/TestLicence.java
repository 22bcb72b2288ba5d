package com.qn.device.out;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.filedata.FileDataUtils;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts an app's session behind the licence check, as the package allows.
 * The packer stand-in refuses every licence, so {@code initSdk} with a missing file registers the
 * receivers and fails; the test then loads its own {@link FileData} and marks the SDK initialised.
 */
public final class TestLicence {

    public static final String APP_ID = "test-app";

    private TestLicence() {
    }

    /** A licence that allows these model ids (method 4, every body index), physique on. */
    public static FileData licence(String... modelIds) {
        FileData fileData = new FileData();
        fileData.setAppId(APP_ID);
        fileData.setDefaultModel("Scale");
        fileData.setDefaultMethod(4);
        fileData.setDefaultIndexFlag(0xFFFFL);
        fileData.setPhysiqueFlag(1);
        List<FileData.ModelsBean> models = new ArrayList<>();
        for (String id : modelIds) {
            FileData.ModelsBean model = new FileData.ModelsBean();
            model.setModel("Model " + id);
            model.setInternalModel(id);
            model.setMethod(4);
            model.setBodyIndexFlag(0xFFFFL);
            models.add(model);
        }
        fileData.setModels(models);
        return fileData;
    }

    /** A fresh QNBleApi for this test's application, with Bluetooth LE on. */
    public static QNBleApi freshApi() {
        try {
            Class<?> holder = Class.forName("com.qn.device.out.QNBleApi$InstanceHolder");
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        QNBleApi.sdkInitialized = false;
        QNBleApi.currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
        return QNBleApi.getInstance(app);
    }

    /** A fresh QNBleApi past the licence check with {@code fileData} loaded. */
    public static QNBleApi open(FileData fileData) {
        QNBleApi api = freshApi();
        CountDownLatch refused = new CountDownLatch(1);
        api.initSdk(APP_ID, "no-licence-here.qn", (code, msg) -> refused.countDown());
        try {
            refused.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
        FileDataUtils.loadFileData(fileData);
        QNBleApi.sdkInitialized = true;
        QNBleApi.currentStatus = CheckStatus.OK;
        return api;
    }

    /** Runs what is queued on the main looper (LocalBroadcastManager delivers there). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
