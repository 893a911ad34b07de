/*
 * Fetches an image and decodes it into a Bitmap on the dispatcher's thread, in
 * parseNetworkResponse. The Response it returns carries a cache entry built from the reply
 * headers, which NetworkDispatcher may store in Cache. The onlyCache flag is read by
 * NetworkDispatcher, which fails such a request instead of sending it.
 */
package com.dravidor.rvi.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Fetches an image and decodes it into a Bitmap, scaled down to fit maxWidth x maxHeight when
 * they are given (0 keeps that side as it is).
 */
public class ImageRequest extends Request<Bitmap>
{
    /**
     * A bound of 0 or less leaves that side unbounded, because both checks test for values above
     * 0.
     */
    private final int maxWidth;
    private final int maxHeight;
    private final Bitmap.Config config;
    private boolean onlyCache;

    public ImageRequest(String url, ResponseListener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config config)
    {
        super(GET, url, listener);
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.config = config;
    }

    public ImageRequest(String url, Object tag, ResponseListener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config config)
    {
        this(url, listener, maxWidth, maxHeight, config);
        setTag(tag);
    }

    /** Answer from the caches only: a miss is an error, and the network is never asked. */
    public void setOnlyCache(boolean onlyCache)
    {
        this.onlyCache = onlyCache;
    }

    public boolean isOnlyCache()
    {
        return onlyCache;
    }

    public int getMaxWidth()
    {
        return maxWidth;
    }

    public int getMaxHeight()
    {
        return maxHeight;
    }

    public void deliverResponse(Bitmap response)
    {
        mListener.onResponse(response);
    }

    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length, options);
        } catch (OutOfMemoryError e) {
            // Running out of memory while decoding becomes an error response, not a thrown Error.
            return Response.error(new AubeError("out of memory decoding " + getUrl(), e));
        }
        if (bitmap == null) {
            // decodeByteArray returns null for bytes that are not a decodable image.
            return Response.error(new AubeError("not an image: " + getUrl(), response));
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The height check uses the height already scaled for width, so both bounds hold and the
        // scale only ever shrinks. Example: 400 x 200 with bounds 100 x 40 gives 0.25, then 200 x
        // 0.25 = 50 > 40 gives 0.2, for 80 x 40.
        double scale = 1;
        if (maxWidth > 0 && width > maxWidth) {
            scale = (double) maxWidth / width;
        }
        if (maxHeight > 0 && height * scale > maxHeight) {
            scale = (double) maxHeight / height;
        }
        if (scale < 1) {
            // The floor of 1 keeps very thin images valid: 1000 x 1 scaled to width 100 would give
            // height 0.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), true);
        }
        // The entry holds the raw reply bytes, not the scaled bitmap, so a later cache read
        // decodes and scales again.
        return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
    }
}
