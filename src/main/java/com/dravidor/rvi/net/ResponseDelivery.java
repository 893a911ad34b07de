package com.dravidor.rvi.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a request's start, reply or error to its listener on the main thread. A request cancelled
 * by then hears nothing.
 */
public class ResponseDelivery
{
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void postStart(final Request<?> request)
    {
        handler.post(new Runnable() {
            public void run() {
                if (!request.isCanceled()) {
                    request.deliverStart();
                }
            }
        });
    }

    public void postResponse(Request<?> request, Response<?> response)
    {
        postResponse(request, response, null);
    }

    /** runnable runs after the delivery, e.g. to send an intermediate reply's request on. */
    public void postResponse(final Request request, final Response response, final Runnable runnable)
    {
        handler.post(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                if (request.isCanceled()) {
                    request.finish("canceled-at-delivery");
                    return;
                }
                if (response.isSuccess()) {
                    request.deliverResponse(response.result);
                } else {
                    request.deliverError(response.error);
                }
                if (!response.intermediate) {
                    request.finish("done");
                }
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    public void postError(Request<?> request, AubeError error)
    {
        postResponse(request, Response.error(error));
    }
}
