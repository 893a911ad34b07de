/*
 * Builds a RequestQueue wired to an HttpStack-backed BasicNetwork and a disk Cache in the
 * "aube-http" directory under the app's cache dir, and starts it before returning it.
 */
package com.dravidor.rvi.net;

import android.content.Context;

import java.io.File;

public class RequestQueues
{
    /** A started queue with threadPoolSize network threads and its disk cache in the app's cache dir. */
    public static RequestQueue newRequestQueue(Context context, int threadPoolSize)
    {
        Cache cache = new Cache(new File(context.getCacheDir(), "aube-http"));
        RequestQueue queue = new RequestQueue(cache, new BasicNetwork(new HttpStack()), threadPoolSize, new ResponseDelivery());
        queue.start();
        return queue;
    }
}
