package com.dravidor.rvi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.dravidor.rvi.net.AubeError;
import com.dravidor.rvi.net.DownloadRequest;
import com.dravidor.rvi.net.ResponseListener;
import com.dravidor.rvi.net.StringRequest;
import com.dravidor.rvi.util.CacheDirUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpLoaderTest extends SdkTestSupport {

    /** Records what a listener hears, and whether it heard it on the main thread. */
    static class Recorder<T> implements ResponseListener<T> {
        final List<String> heard = new ArrayList<String>();
        T response;
        AubeError error;

        public void onStart() {
            hear("start");
        }

        public void onResponse(T response) {
            this.response = response;
            hear("response");
        }

        public void onErrorResponse(AubeError error) {
            this.error = error;
            hear("error");
        }

        private void hear(String what) {
            heard.add(Looper.myLooper() == Looper.getMainLooper() ? what : what + " off the main thread");
        }

        boolean done() {
            return response != null || error != null;
        }
    }

    private CommonDataLoader loader() {
        return CommonDataLoader.getInstance(context);
    }

    private HashMap<String, String> themeParams(String themeCode) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "com.dravidor.video.theme");
        params.put("videoid", themeCode);
        return params;
    }

    @Test
    public void postsSignedParamsAndDeliversTheReplyOnTheMainThread() throws Exception {
        AubeAgent.init(context, "app", "key");
        Recorder<String> recorder = new Recorder<String>();
        StringRequest request = new StringRequest(server.url(stubs.ApiServer.API_PATH), themeParams("T1"), recorder);

        loader().startHttpLoader(request);
        await(recorder::done);

        assertEquals(List.of("start", "response"), recorder.heard);
        JSONObject data = new JSONObject(recorder.response).getJSONObject("data");
        assertEquals("com.dravidor.interact", data.getString("packagename"));
        assertEquals(fileUrl("T1.apk"), data.getString("download"));
        assertNotNull(request.getParams().get("sign"));
        assertEquals(context.getPackageName(), request.getParams().get("appName"));
        assertEquals(android.os.Build.MODEL, request.getParams().get("mobileType"));
    }

    @Test
    public void getAndDownloadDeliverBodyAndSavedFile() throws Exception {
        AubeAgent.init(context, "app", "key");
        Files.write(new File(folder, "hello.txt").toPath(), "hello, world".getBytes("UTF-8"));
        Recorder<String> get = new Recorder<String>();
        Recorder<String> download = new Recorder<String>();
        DownloadRequest downloadRequest = new DownloadRequest(fileUrl("hello.txt"), download);
        downloadRequest.setFileName("saved.txt");

        loader().startHttpLoader(new StringRequest(fileUrl("hello.txt"), get));
        loader().startHttpLoader(downloadRequest);
        await(() -> get.done() && download.done());

        assertEquals("hello, world", get.response);
        assertEquals(new File(CacheDirUtils.cacheDir, "saved.txt").getPath(), download.response);
        assertEquals("hello, world", new String(Files.readAllBytes(new File(download.response).toPath()), "UTF-8"));

        Recorder<String> failed = new Recorder<String>();
        downloadRequest = new DownloadRequest(fileUrl("missing.txt"), failed);
        downloadRequest.setFileName("saved.txt");
        loader().startHttpLoader(downloadRequest);
        await(failed::done);
        assertEquals(404, failed.error.networkResponse.statusCode);
        assertEquals("hello, world", new String(Files.readAllBytes(new File(download.response).toPath()), "UTF-8"));
    }

    @Test
    public void serverDownOrNotFoundReachesOnErrorResponse() throws Exception {
        AubeAgent.init(context, "app", "key");
        Recorder<String> missing = new Recorder<String>();
        loader().startHttpLoader(new StringRequest(fileUrl("missing.txt"), missing));
        await(missing::done);
        assertEquals(List.of("start", "error"), missing.heard);
        assertEquals(404, missing.error.networkResponse.statusCode);

        server.stop();
        Recorder<String> down = new Recorder<String>();
        loader().startHttpLoader(new StringRequest(server.url(stubs.ApiServer.API_PATH), themeParams("T1"), down));
        await(down::done);
        assertEquals(List.of("start", "error"), down.heard);
        assertTrue(down.error.getCause() instanceof java.io.IOException);
    }

    @Test
    public void cancelledRequestsDeliverNothing() throws Exception {
        AubeAgent.init(context, "app", "key");
        Recorder<String> tagged = new Recorder<String>();
        Recorder<String> other = new Recorder<String>();
        StringRequest request = new StringRequest(server.url(stubs.ApiServer.API_PATH), themeParams("T1"), tagged);
        request.setTag("screen");

        loader().startHttpLoader(request);
        loader().cancelRequest("screen");
        loader().startHttpLoader(new StringRequest(server.url(stubs.ApiServer.API_PATH), themeParams("T2"), other));
        await(other::done);
        settle(300);
        assertTrue(tagged.heard.isEmpty());

        Recorder<String> all = new Recorder<String>();
        loader().startHttpLoader(new StringRequest(server.url(stubs.ApiServer.API_PATH), themeParams("T1"), all));
        loader().cancelAllRequest();
        settle(500);
        assertTrue(all.heard.isEmpty());
    }
}
