/*
 * Serves bitmaps for URLs, memory first. addRequest looks up the ImageCache under a key built from
 * the URL and the size bounds, and on a hit answers at once on the calling thread. On a miss it
 * wraps the caller's listener, so a network result is put into the ImageCache and dropped from
 * pending before the caller hears it. displayImage builds on addRequest for an ImageView, and stop
 * cancels everything still in pending.
 */
package com.dravidor.rvi.net;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads images through the RequestQueue and keeps the bitmaps in an ImageCache, which answers
 * a URL it holds without a request.
 */
public class ImageLoader
{
    public interface ImageCache
    {
        Bitmap get(String key);

        void put(String key, Bitmap bitmap);

        void clear();

        void remove(String key);
    }

    private final RequestQueue requestQueue;
    private final ImageCache imageCache;
    /**
     * Added on the caller's thread and removed in listener callbacks; stop iterates it while
     * holding its lock, as a synchronizedSet requires.
     */
    private final Set<ImageRequest> pending = Collections.synchronizedSet(new HashSet<ImageRequest>());

    public ImageLoader(RequestQueue requestQueue, ImageCache imageCache)
    {
        this.requestQueue = requestQueue;
        this.imageCache = imageCache;
    }

    private static String getCacheKey(String url, int maxWidth, int maxHeight)
    {
        // Example: url "u" with bounds 100 x 50 gives "#W100#H50u", so the same URL at other
        // bounds is a separate entry.
        return "#W" + maxWidth + "#H" + maxHeight + url;
    }

    public Bitmap getCachedBitmap(String url, int maxWidth, int maxHeight)
    {
        return imageCache.get(getCacheKey(url, maxWidth, maxHeight));
    }

    /** Answers from the ImageCache when it holds the URL, else queues the request. */
    public void addRequest(final ImageRequest request)
    {
        final String key = getCacheKey(request.getUrl(), request.getMaxWidth(), request.getMaxHeight());
        final ResponseListener<Bitmap> listener = request.mListener;
        // On a hit onStart is never called and onResponse runs on the calling thread before
        // addRequest returns; the request is never queued.
        Bitmap cached = imageCache.get(key);
        if (cached != null) {
            listener.onResponse(cached);
            return;
        }
        // The wrapper must replace mListener before requestQueue.add, so the dispatcher and
        // delivery only ever see the wrapper.
        request.mListener = new ResponseListener<Bitmap>() {
            public void onStart() {
                listener.onStart();
            }

            public void onResponse(Bitmap bitmap) {
                pending.remove(request);
                imageCache.put(key, bitmap);
                listener.onResponse(bitmap);
            }

            public void onErrorResponse(AubeError error) {
                pending.remove(request);
                listener.onErrorResponse(error);
            }
        };
        // Added before queuing, so that a response arriving at once still finds the request to
        // remove.
        pending.add(request);
        requestQueue.add(request);
    }

    /**
     * Shows defaultImgResId (when not 0), then the URL's bitmap while the view's tag is still url.
     */
    public void displayImage(final String url, final ImageView imageView, int defaultImgResId,
                             int maxWidth, int maxHeight, boolean onlyCache)
    {
        if (defaultImgResId != 0) {
            imageView.setImageResource(defaultImgResId);
        }
        ImageRequest request = new ImageRequest(url, new ResponseListener<Bitmap>() {
            public void onStart() {
            }

            public void onResponse(Bitmap bitmap) {
                // displayImage never sets the tag itself; the caller must tag the view with url. A
                // view reused for another URL then ignores the late bitmap, and on a cache hit
                // this runs inside addRequest.
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            public void onErrorResponse(AubeError error) {
            }
        }, maxWidth, maxHeight, Bitmap.Config.RGB_565);
        request.setOnlyCache(onlyCache);
        addRequest(request);
    }

    public void clearCache()
    {
        imageCache.clear();
    }

    /** Its pending requests deliver nothing more. */
    public void stop()
    {
        // Holds the set's lock so no callback can remove an entry while the loop runs.
        synchronized (pending) {
            for (ImageRequest request : pending) {
                request.cancel();
            }
            pending.clear();
        }
    }
}
