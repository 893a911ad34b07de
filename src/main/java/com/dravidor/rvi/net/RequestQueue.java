/*
 * Owns a cache queue and a network queue, one CacheDispatcher and threadPoolSize
 * NetworkDispatchers, all sharing one Cache and one ResponseDelivery. currentRequests tracks added
 * requests for cancelAll until finish removes them. add only enqueues; nothing moves until start
 * has run. RequestQueues.newRequestQueue calls start.
 */
package com.dravidor.rvi.net;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Requests go to the CacheDispatcher (and from there to the network when the cache can't answer),
 * or straight to the NetworkDispatchers when they are not to be cached.
 */
public class RequestQueue
{
    public interface RequestFilter
    {
        boolean apply(Request<?> request);
    }

    /**
     * Guarded by its own lock in add, finish and cancelAll.
     */
    private final Set<Request<?>> currentRequests = new HashSet<Request<?>>();
    private final BlockingQueue<Request> cacheQueue = new LinkedBlockingQueue<Request>();
    private final BlockingQueue<Request> networkQueue = new LinkedBlockingQueue<Request>();
    private final Cache cache;
    private final BasicNetwork network;
    private final ResponseDelivery delivery;
    private final NetworkDispatcher[] dispatchers;
    private CacheDispatcher cacheDispatcher;

    public RequestQueue(Cache cache, BasicNetwork network, int threadPoolSize, ResponseDelivery delivery)
    {
        this.cache = cache;
        this.network = network;
        this.delivery = delivery;
        // A size of 0 starts no network threads, so the network queue is never drained; a negative
        // size throws NegativeArraySizeException.
        this.dispatchers = new NetworkDispatcher[threadPoolSize];
    }

    public void start()
    {
        // Quits any earlier threads first, so calling start twice does not leave two sets running;
        // queued requests stay put, and the new threads take them.
        stop();
        cacheDispatcher = new CacheDispatcher(cacheQueue, networkQueue, cache, delivery);
        cacheDispatcher.start();
        for (int i = 0; i < dispatchers.length; i++) {
            dispatchers[i] = new NetworkDispatcher(networkQueue, network, cache, delivery);
            dispatchers[i].start();
        }
    }

    public void stop()
    {
        if (cacheDispatcher != null) {
            cacheDispatcher.quit();
        }
        for (NetworkDispatcher dispatcher : dispatchers) {
            if (dispatcher != null) {
                dispatcher.quit();
            }
        }
    }

    public <T> Request<T> add(Request<T> request)
    {
        // Set before queuing, so a dispatcher can call finish.
        request.setRequestQueue(this);
        synchronized (currentRequests) {
            currentRequests.add(request);
        }
        // shouldCache picks the path: cached requests meet the CacheDispatcher first, the rest go
        // straight to the network threads.
        if (request.shouldCache()) {
            cacheQueue.add(request);
        } else {
            networkQueue.add(request);
        }
        return request;
    }

    void finish(Request<?> request)
    {
        synchronized (currentRequests) {
            currentRequests.remove(request);
        }
    }

    public void cancelAll(RequestFilter filter)
    {
        synchronized (currentRequests) {
            // cancel only sets the flag; a request still in the set but already sent is not
            // interrupted.
            for (Request<?> request : currentRequests) {
                if (filter.apply(request)) {
                    request.cancel();
                }
            }
        }
    }

    public void cancelAll(final Object tag)
    {
        cancelAll(new RequestFilter() {
            public boolean apply(Request<?> request) {
                // Objects.equals makes a null tag match every request without a tag.
                return Objects.equals(tag, request.getTag());
            }
        });
    }
}
