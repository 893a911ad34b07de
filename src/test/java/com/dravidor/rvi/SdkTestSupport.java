package com.dravidor.rvi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dravidor.player.module.ModuleManager;
import com.dravidor.player.module.PluginManager;
import com.dravidor.rvi.statistic.AubeDatabaseHelper;
import com.dravidor.rvi.util.GlobalConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.ApiServer;

/**
 * Each test gets a fresh SDK (its singletons dropped) and the API server's stand-in on a free
 * port, serving the plugin APK as T1.apk and T2.apk and a 40x30 PNG as image.png.
 */
public abstract class SdkTestSupport {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Context context;
    protected File folder;
    protected ApiServer server;

    @Before
    public void startSdk() throws Exception {
        resetSingletons();
        context = RuntimeEnvironment.getApplication();
        folder = temp.newFolder("server");
        copy(pluginApk(), new File(folder, "T1.apk"));
        copy(pluginApk(), new File(folder, "T2.apk"));
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "image.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server = new ApiServer(0, folder, "com.dravidor.interact");
        server.start();
        GlobalConfig.serverUrl = server.url(ApiServer.API_PATH);
    }

    @After
    public void stopSdk() throws Exception {
        server.stop();
        resetSingletons();
    }

    private static void resetSingletons() throws Exception {
        CommonDataLoader loader = (CommonDataLoader) field(CommonDataLoader.class, "mInstance").get(null);
        if (loader != null) {
            loader.stop();
            loader.release();
        }
        field(AubeDatabaseHelper.class, "mInstance").set(null, null);
        field(ModuleManager.class, "instance").set(null, null);
        field(PluginManager.class, "instance").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static File pluginApk() {
        return new File(System.getProperty("plugin.apk"));
    }

    protected static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    protected String fileUrl(String name) {
        return server.url("/files/" + name);
    }

    protected int requestsOf(String line) {
        int count = 0;
        synchronized (server.requests) {
            for (String request : server.requests) {
                count += request.equals(line) ? 1 : 0;
            }
        }
        return count;
    }

    /** Runs the main looper until done holds (10 s at most). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for ms milliseconds. */
    protected static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Wi-Fi connected, as the device reports it. */
    protected void connectWifi() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected String events() throws IOException {
        File file = new File(folder, "events.jsonl");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }
}
