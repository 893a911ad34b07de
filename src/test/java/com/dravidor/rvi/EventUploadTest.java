package com.dravidor.rvi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.dravidor.rvi.util.CacheDirUtils;
import com.dravidor.rvi.util.GlobalConfig;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventUploadTest extends SdkTestSupport {

    private File[] savedBatches() {
        File[] files = context.getDir("aube-statistic", 0).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void initFillsConfig() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        AubeAgent.init(context, "app-1", "key-1");

        assertEquals(context.getCacheDir().getPath(), CacheDirUtils.cacheDir);
        assertEquals("app-1", GlobalConfig.appId);
        assertEquals("key-1", GlobalConfig.appKey);
        assertEquals(context.getPackageName(), GlobalConfig.packageName);
        assertEquals(android.os.Build.MODEL, GlobalConfig.model);
        assertNotNull(GlobalConfig.deviceInfo);
        assertEquals("a1b2c3", GlobalConfig.deviceId);
    }

    @Test
    public void uploadsRecordedEventsAsOneBatchAndEmptiesTheTable() throws Exception {
        AubeAgent.init(context, "app", "key");
        connectWifi();
        AubeAgent.report(context, "play", "1");
        AubeAgent.report(context, "pause", "2");

        AubeAgent.report(context);
        for (int i = 0; i < 1000 && requestsOf("POST com.dravidor.app.event.report") == 0; i++) {
            Thread.sleep(10); // the main looper waits, so the batch's onStart has not run yet
        }
        AubeAgent.report(context, "stop", "3");
        settle(300);

        JSONArray batch = new JSONArray(events().trim());
        assertEquals(2, batch.length());
        assertEquals("play", batch.getJSONObject(0).getString("event"));
        assertEquals("2", batch.getJSONObject(1).getString("value"));
        assertEquals(0, savedBatches().length);

        AubeAgent.report(context);
        await(() -> requestsOf("POST com.dravidor.app.event.report") == 2);
        settle(300);
        batch = new JSONArray(events().split("\n")[1]);
        assertEquals(1, batch.length());
        assertEquals("stop", batch.getJSONObject(0).getString("event"));
        AubeAgent.report(context);
        settle(500);
        assertEquals(2, requestsOf("POST com.dravidor.app.event.report"));
    }

    @Test
    public void failedBatchIsSavedAndResentOnNextUpload() throws Exception {
        AubeAgent.init(context, "app", "key");
        connectWifi();
        AubeAgent.report(context, "play", "1");
        server.stop();

        AubeAgent.report(context);
        await(() -> savedBatches().length == 1);
        assertEquals("", events());

        server = new stubs.ApiServer(0, folder, "com.dravidor.interact");
        server.start();
        GlobalConfig.serverUrl = server.url(stubs.ApiServer.API_PATH);
        AubeAgent.init(context, "app", "key");
        await(() -> savedBatches().length == 0);

        assertEquals(1, requestsOf("POST com.dravidor.app.event.report"));
        assertEquals("play", new JSONArray(events().trim()).getJSONObject(0).getString("event"));
    }

    @Test
    public void nothingIsSentWithoutWifi() throws Exception {
        AubeAgent.init(context, "app", "key");
        AubeAgent.report(context, "play", "1");

        AubeAgent.report(context);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null); // no Wi-Fi adapter
        AubeAgent.report(context);
        settle(500);

        assertTrue(server.requests.isEmpty());
    }
}
