/*
 * A request that goes straight to the network and hands its listener a String, with no decoding
 * beyond the default charset.
 */
package com.dravidor.rvi.net;

/**
 * A GET whose body BasicNetwork saves as getCacheFile(fileName); the listener gets the file's path.
 */
public class DownloadRequest extends Request<String>
{
    private String fileName;

    public DownloadRequest(String url, ResponseListener<String> listener)
    {
        super(GET, url, listener);
        // Not caching makes RequestQueue.add send it directly to the network queue, skipping
        // CacheDispatcher, and NetworkDispatcher never calls Cache.put for it.
        setShouldCache(false);
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void deliverResponse(String response)
    {
        mListener.onResponse(response);
    }

    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        // Uses the platform default charset and passes no cache entry, so nothing from this reply
        // is ever stored.
        return Response.success(new String(response.data), null);
    }
}
