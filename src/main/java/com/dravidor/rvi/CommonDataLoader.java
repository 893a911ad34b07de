/*
 * Process-wide holder for one request queue, one ImageLoader and its memory cache, all built from
 * the application context, so every network and image request shares the same queue and cached
 * bitmaps. The image methods resize URLs through ImageUrls and hand requests to the loader, and
 * startHttpLoader queues any request directly. The cancel, stop and start methods act on that
 * shared queue. release stops it and drops the singleton, so the next getInstance builds
 * everything anew.
 */
package com.dravidor.rvi;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dravidor.rvi.net.ImageLoader;
import com.dravidor.rvi.net.ImageRequest;
import com.dravidor.rvi.net.Request;
import com.dravidor.rvi.net.RequestQueue;
import com.dravidor.rvi.net.RequestQueues;
import com.dravidor.rvi.net.ResponseListener;
import com.dravidor.rvi.util.StringUtils;

/**
 * Description: 网络数据加载类 <br>
 *
 */
public class CommonDataLoader {

    private static CommonDataLoader mInstance = null;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private ImageLoader.ImageCache mBitmapCache;

    /**
     * RGB_565 uses two bytes per pixel and has no alpha, half the memory of ARGB_8888.
     */
    private final static Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;

    private CommonDataLoader(Context application) {
        mRequestQueue = RequestQueues.newRequestQueue(application, 5);
        mBitmapCache = new BitmapMemoryCache();
        mImageLoader = new ImageLoader(mRequestQueue, mBitmapCache);
    }

    /**
     * 得到当前的实例
     *
     * @param application ApplicationContext Object
     *
     * @return 实例的唯一对象
     */
    public static CommonDataLoader getInstance(Context application) {
        // The first call creates the instance from the application context, and later calls return
        // it until release clears it.
        if (mInstance == null) {
            mInstance = new CommonDataLoader(application.getApplicationContext());
        }
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public ImageLoader.ImageCache getImageCache() {
        return mBitmapCache;
    }

    /**
     * 停止请求队列中的所有请求
     */
    public void stop() {
        try {
            // The null checks keep stop usable after release has cleared the queue and the loader.
            // Exceptions are swallowed.
            if (mRequestQueue != null) {
                mRequestQueue.stop();
            }
            if (mImageLoader != null) {
                mImageLoader.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 开始请求队列中的所有请求
     */
    public void start() {
        try {
            // Only the queue is started; this method has no matching call on the ImageLoader.
            if (mRequestQueue != null) {
                mRequestQueue.start();
            }
        } catch (Exception e) {
        }
    }

    public void clearImgCache() {
        if (mImageLoader != null) {
            mImageLoader.clearCache();
        }
    }

    /**
     * 根据Tag取消请求
     *
     * @param tag
     */
    public void cancelRequest(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /** 取消所有普通和图片请求 */
    public void cancelAllRequest() {
        if (mRequestQueue != null) {
            // A filter that accepts every request cancels everything queued, whatever its tag.
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {

                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }


    /** 取消所有Http请求 */
    public void cancelAllHttpRequest() {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {

                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

	public ImageLoader getmImageLoader() {
		return mImageLoader;
	}

    /*图片加载*/
    public void startImageLoader(ImageView view, String url, int defaultImgResId, int width, int height) {
        if (StringUtils.isBlank(url)) {
            return;
        }
        // The URL is resized only when both dimensions are nonzero: 0×200 leaves it as given. The
        // final URL becomes the view's tag before loading.
        if (width != 0 && height != 0) {
            url = ImageUrls.sizeUrl(url, width, height);
        }

        view.setTag(url);
        mImageLoader.displayImage(url, view, defaultImgResId, 0, 0, false);
    }

    public void startImageLoader(ImageView view, String url, int width, int height) {
        startImageLoader(view, url, 0, width, height);
    }

    /*图片下载，可自定义大小*/
    public void startImageRequest(String url, int width, int height, ResponseListener<Bitmap> responseListener) {
        if (StringUtils.isBlank(url)) {
            return;
        }
        // The size is always passed on here, but sizeUrl still returns the URL unchanged when
        // either dimension is 0 or the URL lacks "aube-tv".
        url = ImageUrls.sizeUrl(url, width, height);

        // Resizing is done only through the URL suffix; the request itself gets 0, 0 as its size
        // arguments.
        ImageRequest imageRequest = new ImageRequest(url, responseListener, 0, 0, BITMAP_CONFIG);
        startImageRequest(imageRequest);
    }

    /*图片下载，可自定义大小, 含超时时间*/
    public void startImageRequest(String url, int width, int height, ResponseListener<Bitmap> responseListener,int timeOut) {
        if (StringUtils.isBlank(url)) {
            return;
        }
        url = ImageUrls.sizeUrl(url, width, height);

        ImageRequest imageRequest = new ImageRequest(url, responseListener, 0, 0, BITMAP_CONFIG);
        imageRequest.setTimeOut(timeOut);
        startImageRequest(imageRequest);
    }

    /*图片下载，可自定义大小*/
    public void startImageRequest(String url, String tag, int width, int height, ResponseListener<Bitmap> responseListener) {
        if (StringUtils.isBlank(url)) {
            return;
        }
        url = ImageUrls.sizeUrl(url, width, height);

        ImageRequest imageRequest = new ImageRequest(url, tag, responseListener, 0, 0, BITMAP_CONFIG);
        startImageRequest(imageRequest);
    }

    public void startImageRequest(String url, String tag, int width, int height, ResponseListener<Bitmap> responseListener,boolean onlyCache) {
        if (StringUtils.isBlank(url)) {
            return;
        }
        url = ImageUrls.sizeUrl(url, width, height);

        // The tag is set after construction here, while the other tagged variant passes it to the
        // constructor.
        ImageRequest imageRequest = new ImageRequest(url, responseListener, 0, 0, BITMAP_CONFIG);
        imageRequest.setOnlyCache(onlyCache);
        imageRequest.setTag(tag);

        startImageRequest(imageRequest);
    }

    private void startImageRequest(ImageRequest imageRequest) {
        // Bitmap requests go through the ImageLoader rather than straight onto the queue.
        mImageLoader.addRequest(imageRequest);
    }

    /*http请求*/
    public void startHttpLoader(Request<?> request) {
        mRequestQueue.add(request);
    }

    public Bitmap getCachedBitmapLoader(String url) {
        //从缓存直接读取BitMap
        if (StringUtils.isBlank(url)) {
            return null;
        }
        return mImageLoader.getCachedBitmap(url, 0, 0);
    }

    public void release() {
        // After release, only the methods that null-check the queue or loader still work on this
        // instance. The next getInstance builds a new one.
        stop();
        mImageLoader = null;
        mRequestQueue = null;
        mInstance = null;
    }

}
