package com.dravidor.rvi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest extends SdkTestSupport {

    private CommonDataLoader loader() {
        return CommonDataLoader.getInstance(context);
    }

    private static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void showsDefaultImageThenTheBitmapAndCachesIt() throws Exception {
        AubeAgent.init(context, "app", "key");
        ImageView view = new ImageView(context);

        loader().startImageLoader(view, fileUrl("image.png"), android.R.drawable.ic_menu_camera, 0, 0);
        assertEquals(android.R.drawable.ic_menu_camera, shadowOf(view.getDrawable()).getCreatedFromResId());
        await(() -> shadowOf(view.getDrawable()).getCreatedFromResId() != android.R.drawable.ic_menu_camera);
        assertEquals(40, shown(view).getWidth());
        assertEquals(30, shown(view).getHeight());
        assertNotNull(loader().getCachedBitmapLoader(fileUrl("image.png")));

        ImageView second = new ImageView(context);
        loader().startImageLoader(second, fileUrl("image.png"), 0, 0);
        assertNotNull(shown(second));
        assertEquals(1, requestsOf("GET /files/image.png"));

        loader().clearImgCache();
        assertNull(loader().getCachedBitmapLoader(fileUrl("image.png")));
    }

    @Test
    public void blankUrlDoesNothing() {
        ImageView view = new ImageView(context);
        loader().startImageLoader(view, " ", android.R.drawable.ic_menu_camera, 0, 0);
        assertNull(view.getDrawable());
    }

    @Test
    public void fetchesBitmapToListenerThenAnswersOnlyCacheFromDisk() throws Exception {
        AubeAgent.init(context, "app", "key");
        HttpLoaderTest.Recorder<Bitmap> fetched = new HttpLoaderTest.Recorder<Bitmap>();
        loader().startImageRequest(fileUrl("image.png"), 0, 0, fetched, 2000);
        await(fetched::done);
        assertEquals(40, fetched.response.getWidth());

        loader().clearImgCache();
        HttpLoaderTest.Recorder<Bitmap> cached = new HttpLoaderTest.Recorder<Bitmap>();
        loader().startImageRequest(fileUrl("image.png"), "t", 0, 0, cached, true);
        await(cached::done);
        assertNotNull(cached.response);
        assertEquals(1, requestsOf("GET /files/image.png"));
    }

    @Test
    public void onlyCacheMissNotFoundAndUndecodableReachOnErrorResponse() throws Exception {
        AubeAgent.init(context, "app", "key");
        Files.write(new File(folder, "bad.png").toPath(), "not an image".getBytes("UTF-8"));
        HttpLoaderTest.Recorder<Bitmap> miss = new HttpLoaderTest.Recorder<Bitmap>();
        HttpLoaderTest.Recorder<Bitmap> missing = new HttpLoaderTest.Recorder<Bitmap>();
        HttpLoaderTest.Recorder<Bitmap> bad = new HttpLoaderTest.Recorder<Bitmap>();

        loader().startImageRequest(fileUrl("image.png"), "t", 0, 0, miss, true);
        loader().startImageRequest(fileUrl("missing.png"), 0, 0, missing);
        loader().startImageRequest(fileUrl("bad.png"), 0, 0, bad);
        await(() -> miss.done() && missing.done() && bad.done());

        assertNotNull(miss.error);
        assertNotNull(missing.error);
        assertNotNull(bad.error);
        assertEquals(0, requestsOf("GET /files/image.png"));
    }

    @Test
    public void taggedRequestCancelledDeliversNothing() throws Exception {
        AubeAgent.init(context, "app", "key");
        HttpLoaderTest.Recorder<Bitmap> tagged = new HttpLoaderTest.Recorder<Bitmap>();
        HttpLoaderTest.Recorder<Bitmap> other = new HttpLoaderTest.Recorder<Bitmap>();

        loader().startImageRequest(fileUrl("image.png"), "gallery", 0, 0, tagged);
        loader().cancelRequest("gallery");
        loader().startImageRequest(fileUrl("missing.png"), 0, 0, other);
        await(other::done);
        settle(300);

        assertTrue(tagged.heard.isEmpty());
        assertNull(loader().getCachedBitmapLoader(fileUrl("image.png")));
    }
}
