package com.dravidor.rvi.net;

public interface ResponseListener<T>
{
    public abstract void onResponse(T paramT);

    public abstract void onErrorResponse(AubeError paramAubeError);
    
    public abstract void onStart();
}
