/*
 * Base for typed requests: subclasses parse a reply in parseNetworkResponse on a dispatcher thread
 * and hand the result on in deliverResponse. RequestQueue.add attaches the queue so that finish
 * can remove the request from its tracking. By default a request is cached, has a 10 s timeout, no
 * extra headers and no params.
 */
package com.dravidor.rvi.net;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request in the RequestQueue; its listener hears onStart when it goes out, then
 * onResponse or onErrorResponse on the main thread.
 */
public abstract class Request<T>
{
    /**
     * HttpStack tests only for POST, so any other value is sent as a GET.
     */
    public static final int GET = 0;
    public static final int POST = 1;

    private final int method;
    private final String url;
    /**
     * Protected and not final, because ImageLoader swaps in a wrapping listener before queuing.
     */
    protected ResponseListener<T> mListener;
    private Object tag;
    private boolean shouldCache = true;
    /**
     * Set by cancel on any thread and read by NetworkDispatcher before it sends the request.
     */
    private volatile boolean canceled;
    /**
     * 10000 ms, used for both the connect and the read.
     */
    private int timeOut = 10000;
    private RequestQueue requestQueue;

    public Request(int method, String url, ResponseListener<T> listener)
    {
        this.method = method;
        this.url = url;
        this.mListener = listener;
    }

    public int getMethod()
    {
        return method;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * The URL alone, so requests to one URL with different methods or params share a cache entry.
     */
    public String getCacheKey()
    {
        return url;
    }

    public Map<String, String> getHeaders()
    {
        // A fresh empty map on each call; subclasses override this to add headers.
        return new HashMap<String, String>();
    }

    public Map<String, String> getParams()
    {
        // Null means no form fields; HttpStack then sends an empty POST body.
        return null;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    public Object getTag()
    {
        return tag;
    }

    public void setShouldCache(boolean shouldCache)
    {
        this.shouldCache = shouldCache;
    }

    public boolean shouldCache()
    {
        return shouldCache;
    }

    /** Bounds the connection and the read, in milliseconds. */
    public void setTimeOut(int timeOut)
    {
        this.timeOut = timeOut;
    }

    public int getTimeOut()
    {
        return timeOut;
    }

    public void cancel()
    {
        canceled = true;
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * The network reply follows the one already delivered from the cache; the delivery hands on
     * both as they come, so nothing is kept here.
     */
    public void markOverride()
    {
    }

    /**
     * The expired entry that CacheDispatcher found; BasicNetwork sends no conditional request, so
     * the network reply stands alone and the entry is not kept.
     */
    public void setCacheEntry(Cache.Entry entry)
    {
    }

    void setRequestQueue(RequestQueue requestQueue)
    {
        this.requestQueue = requestQueue;
    }

    /**
     * Removes the request from its queue's tracked set; before add there is no queue, and nothing
     * happens.
     */
    void finish(String reason)
    {
        if (requestQueue != null) {
            requestQueue.finish(this);
        }
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    public abstract void deliverResponse(T response);

    /**
     * With no listener the error is dropped.
     */
    public void deliverError(AubeError error)
    {
        if (mListener != null) {
            mListener.onErrorResponse(error);
        }
    }

    public void deliverStart()
    {
        if (mListener != null) {
            mListener.onStart();
        }
    }
}
