/*
 * Callback contract for a request: onResponse receives the parsed result, onErrorResponse receives
 * the failure, and onStart is called for the start of the request.
 */
package com.dravidor.rvi.net;

public interface ResponseListener<T>
{
    public abstract void onResponse(T response);

    public abstract void onErrorResponse(AubeError error);
    
    public abstract void onStart();
}
