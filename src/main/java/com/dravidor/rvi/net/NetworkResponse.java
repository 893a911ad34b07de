/*
 * Holds one reply's status, body bytes and headers for a Request subclass's parseNetworkResponse.
 * The constructor stores the array and map it is given, without copying them.
 */
package com.dravidor.rvi.net;

import java.util.Map;

import org.apache.http.HttpStatus;

public class NetworkResponse
{
    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;
    public final boolean notModified;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, boolean notModified)
    {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.notModified = notModified;
    }

    /** A reply read from the cache. */
    public NetworkResponse(byte[] data, Map<String, String> headers)
    {
        // A reply read from the cache is always status 200, with notModified false.
        this(HttpStatus.SC_OK, data, headers, false);
    }
}
