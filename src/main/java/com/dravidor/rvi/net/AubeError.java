/*
 * Failure of a network request. networkResponse holds the status, body and headers when the server
 * answered with a non-success status, and is null when the failure happened without a usable
 * response.
 */
package com.dravidor.rvi.net;

public class AubeError extends Exception {
    public final NetworkResponse networkResponse;
    
    public AubeError()
    {
        networkResponse = null;
    }

    public AubeError(NetworkResponse response)
    {
        networkResponse = response;
    }

    public AubeError(String exceptionMessage, NetworkResponse response)
    {
        super(exceptionMessage);
        networkResponse = response;
    }

    public AubeError(String exceptionMessage)
    {
        super(exceptionMessage);
        networkResponse = null;
    }

    public AubeError(String exceptionMessage, Throwable reason)
    {
        super(exceptionMessage, reason);
        networkResponse = null;
    }

    public AubeError(Throwable cause)
    {
        super(cause);
        networkResponse = null;
    }
}
