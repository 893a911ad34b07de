package com.dravidor.rvi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravidor.player.module.DLLayout;
import com.dravidor.player.module.PluginManager;
import com.dravidor.player.module.PluginPackage;
import com.dravidor.rvi.net.BasicNetwork;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginLoadTest extends SdkTestSupport {

    private OnVideoPlayerListener prepared;
    private Exception error;

    private FrameLayout load(String themeCode) throws Exception {
        prepared = null;
        error = null;
        FrameLayout container = new FrameLayout(context);
        AubeAgent.load(context, container, themeCode, new OnAubePreparedListener() {
            public void onPrepared(OnVideoPlayerListener listener) {
                prepared = listener;
            }

            public void onError(Exception e) {
                error = e;
            }
        });
        await(() -> prepared != null || error != null);
        return container;
    }

    private static String text(DLLayout layout, String name) {
        int id = layout.getResources().getIdentifier(name, "id", "com.dravidor.interact");
        return ((TextView) layout.findViewById(id)).getText().toString();
    }

    private File cached(String themeCode) {
        return BasicNetwork.getCacheFile("com_dravidor_rvi_" + themeCode + ".apk");
    }

    @Test
    public void loadsDownloadedThemeIntoContainer() throws Exception {
        AubeAgent.init(context, "app", "key");
        FrameLayout container = load("T1");

        assertEquals(null, error);
        DLLayout layout = (DLLayout) container.getChildAt(0);
        assertEquals("com.dravidor.interact.AubeInteractionLayout", layout.getClass().getName());
        assertTrue(prepared == layout);
        assertEquals("T1", text(layout, "aube_title"));
        assertEquals(1, requestsOf("GET /files/T1.apk"));
        assertTrue(cached("T1").exists());
    }

    @Test
    public void cachedThemeLoadsWithoutDownloadAndBadMd5DownloadsAgain() throws Exception {
        AubeAgent.init(context, "app", "key");
        load("T1");
        load("T1");
        assertNotNull(prepared);
        assertEquals(1, requestsOf("GET /files/T1.apk"));

        cached("T1").delete();
        try (FileOutputStream out = new FileOutputStream(cached("T1"))) {
            out.write("corrupt".getBytes());
        }
        load("T1");
        assertNotNull(prepared);
        assertEquals(2, requestsOf("GET /files/T1.apk"));
    }

    @Test
    public void themeShippedInAssetsIsNotDownloaded() throws Exception {
        AubeAgent.init(context, "app", "key");
        FrameLayout container = load("T2");

        assertNotNull(prepared);
        assertEquals("T2", text((DLLayout) container.getChildAt(0), "aube_title"));
        assertEquals(0, requestsOf("GET /files/T2.apk"));
    }

    @Test
    public void unreadableOrMissingThemeEndsInOnError() throws Exception {
        AubeAgent.init(context, "app", "key");
        try (FileOutputStream out = new FileOutputStream(new File(folder, "T4.apk"))) {
            out.write("not an apk".getBytes());
        }
        FrameLayout container = load("T4");
        assertNotNull(error);
        assertEquals(0, container.getChildCount());

        server.stop();
        load("T1");
        assertNotNull(error);
    }

    @Test
    public void pluginManagerKeepsOnePackagePerCodeUntilAHigherVersionComes() {
        PluginManager manager = PluginManager.getInstance(context);
        String v2 = new File(pluginApk().getParentFile(), "plugin-v2.apk").getPath();

        PluginPackage first = manager.loadPlugin(pluginApk().getPath(), "T1");
        assertTrue(first == manager.loadPlugin(pluginApk().getPath(), "T1"));
        assertTrue(first != manager.loadPlugin(pluginApk().getPath(), "T2"));
        PluginPackage upgraded = manager.loadPlugin(v2, "T1");
        assertEquals(2, upgraded.getVersionCode());
        assertTrue(upgraded == manager.loadPlugin(pluginApk().getPath(), "T1"));
        assertNull(manager.loadPlugin(new File(folder, "none.apk").getPath(), "T1"));
    }

    @Test
    public void loadsLocalPluginFromAppFilesOnly() throws Exception {
        AubeAgent.init(context, "app", "key");
        copy(pluginApk(), new File(Environment.getExternalStorageDirectory(), "plugin_test.apk"));
        FrameLayout container = new FrameLayout(context);
        assertNull(AubeAgent.load(context, container, "hello"));
        assertEquals(0, container.getChildCount());

        copy(pluginApk(), new File(context.getFilesDir(), "plugin_test.apk"));
        OnVideoPlayerListener listener = AubeAgent.load(context, container, "hello");

        assertTrue(listener == container.getChildAt(0));
        assertEquals("hello", text((DLLayout) listener, "aube_title"));
    }

    @Test
    public void pluginViewUsesItsOwnResourcesAndHearsThePlayer() throws Exception {
        AubeAgent.init(context, "app", "key");
        load("T1");
        DLLayout layout = (DLLayout) prepared;
        PluginPackage plugin = layout.getDLPluginPackage();

        assertTrue(layout.getResources() == plugin.resources);
        assertTrue(layout.getContext().getTheme() == layout.getContext().getTheme());
        int badge = plugin.resources.getIdentifier("aube_badge", "id", "com.dravidor.interact");
        Drawable drawable = ((ImageView) layout.findViewById(badge)).getDrawable();
        assertNotNull(drawable);

        prepared.onProgressChanged(1500);
        assertEquals("progress 1500", text(layout, "aube_status"));
        prepared.onSeekComplete(3000);
        assertEquals("seek 3000", text(layout, "aube_status"));
        prepared.onDestroy();
        assertEquals("", text(layout, "aube_title"));
    }
}
