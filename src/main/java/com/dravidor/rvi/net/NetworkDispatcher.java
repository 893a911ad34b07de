/*
 * A worker thread on the network queue that RequestQueue shares among several dispatchers. Each
 * pass takes a request, drops it if cancelled, and fails cache-only image requests. Every other
 * request is run through BasicNetwork, parsed on this thread, stored in Cache when allowed, and
 * its outcome posted through ResponseDelivery. Threads share the Cache, whose synchronized methods
 * keep file access one thread at a time.
 */
package com.dravidor.rvi.net;

import java.util.concurrent.BlockingQueue;

/**
 * Takes requests off the network queue, runs them through BasicNetwork, keeps cacheable replies
 * in the Cache and delivers the result.
 */
public class NetworkDispatcher extends Thread
{
    private final BlockingQueue<Request> networkQueue;
    private final BasicNetwork network;
    private final Cache cache;
    private final ResponseDelivery delivery;
    /**
     * volatile so that a quit on another thread is seen here.
     */
    private volatile boolean quit;

    public NetworkDispatcher(BlockingQueue<Request> networkQueue, BasicNetwork network, Cache cache, ResponseDelivery delivery)
    {
        this.networkQueue = networkQueue;
        this.network = network;
        this.cache = cache;
        this.delivery = delivery;
    }

    public void quit()
    {
        quit = true;
        // The interrupt wakes a thread blocked in take. An interrupt that lands while a request
        // runs stays pending, so the next take throws at once and, with quit set, the thread
        // returns.
        interrupt();
    }

    public void run()
    {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            Request request;
            try {
                request = networkQueue.take();
            } catch (InterruptedException e) {
                if (quit) {
                    return;
                }
                // An interrupt without quit is ignored, and the loop waits again.
                continue;
            }
            if (request.isCanceled()) {
                request.finish("network-discard-cancelled");
                continue;
            }
            // A cache-only image request that reaches this queue had no cache answer, so it fails
            // without going out; postStart is not sent for it.
            if (request instanceof ImageRequest && ((ImageRequest) request).isOnlyCache()) {
                delivery.postError(request, new AubeError("not in cache: " + request.getCacheKey()));
                continue;
            }
            // Posted before the network call, so onStart always comes before the result.
            delivery.postStart(request);
            try {
                NetworkResponse networkResponse = network.performRequest(request);
                if (networkResponse == null) {
                    delivery.postError(request, new AubeError("request failed: " + request.getUrl()));
                    continue;
                }
                Response response = request.parseNetworkResponse(networkResponse);
                // Skips DownloadRequest, which never caches, replies marked no-cache or no-store
                // (null entry), and error responses, whose entry is null. The entry is written
                // before delivery.
                if (request.shouldCache() && response.cacheEntry != null) {
                    cache.put(request.getCacheKey(), response.cacheEntry);
                }
                delivery.postResponse(request, response);
            } catch (AubeError e) {
                delivery.postError(request, e);
            } catch (Exception e) {
                delivery.postError(request, new AubeError(e));
            }
        }
    }
}
