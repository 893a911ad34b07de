/*
 * The outcome of parseNetworkResponse: a success with its result and an optional cache entry, or
 * an error with an AubeError. isSuccess looks at error alone, so a success with a null result
 * still counts as a success.
 */
package com.dravidor.rvi.net;

public class Response<T>
{
    public final T result;
    public final Cache.Entry cacheEntry;
    public final AubeError error;
    /** A reply from the cache that a network reply is still to follow. */
    public boolean intermediate;

    private Response(T result, Cache.Entry cacheEntry, AubeError error)
    {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = error;
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry)
    {
        return new Response<T>(result, cacheEntry, null);
    }

    public static <T> Response<T> error(AubeError error)
    {
        return new Response<T>(null, null, error);
    }

    public boolean isSuccess()
    {
        return error == null;
    }
}
