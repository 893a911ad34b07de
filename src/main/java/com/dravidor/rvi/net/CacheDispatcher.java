/*
 * Background thread that takes requests off cacheQueue and answers them from the cache when it
 * can, forwarding the rest to networkQueue. Downloads and cache misses go straight to the network.
 * Expired entries are attached to the request before it is forwarded, except for image requests,
 * which are served from the stale entry. Fresh hits are delivered directly. Entries that need a
 * refresh or are marked hybridLoad are delivered as intermediate results, and the request is
 * queued for the network after that delivery. quit sets a flag and interrupts the blocking take.
 */
package com.dravidor.rvi.net;

import android.graphics.Bitmap;

import com.dravidor.rvi.util.LogUtils;

import java.util.concurrent.BlockingQueue;

public class CacheDispatcher extends Thread
{
    private final BlockingQueue<Request> cacheQueue;
    private final BlockingQueue<Request> networkQueue;
    private final Cache cache;
    private final ResponseDelivery delivery;
    /**
     * Volatile so that a quit() call made on another thread is seen by the run loop.
     */
    private volatile boolean quit;

    public CacheDispatcher(BlockingQueue<Request> cacheQueue, BlockingQueue<Request> networkQueue, Cache cache, ResponseDelivery delivery)
    {
        quit = false;
        this.cacheQueue = cacheQueue;
        this.networkQueue = networkQueue;
        this.cache = cache;
        this.delivery = delivery;
    }

    public void quit()
    {
        quit = true;
        interrupt();
    }

    public void run()
    {
        LogUtils.logInfo("start new dispatcher");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The cache is initialized on this thread before the first request is taken.
        cache.initialize();
        do
        {
            try
            {
                Request request = cacheQueue.take();
                if(request.isCanceled())
                {
                    request.finish("cache-discard-canceled");
                    continue;
                }
                // Download requests never read from the cache; they always go to the network.
                if(request instanceof DownloadRequest) {
                	networkQueue.put(request);
                	continue;
                }
                Cache.Entry entry = cache.get(request.getCacheKey());
                if (entry == null) {
                		LogUtils.logInfoWithTag("VOLLEYIMG", "no cache, send request:" +request.getCacheKey());
                    networkQueue.put(request);
                    continue;
                }
                // Image requests skip this branch, so an expired image entry is still parsed and
                // shown from the cache.
                if (entry.isExpired() && !(request instanceof ImageRequest)) {
                    request.setCacheEntry(entry);
                    networkQueue.put(request);
                    continue;
                }
                //use local
                Response response = request.parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
                if (entry.refreshNeeded() || entry.hybridLoad) {
                    if (entry.hybridLoad) {
                    		LogUtils.logInfoWithTag("VOLLEYIMG", "we do hybird load hit:"+request.getCacheKey());
                        request.markOverride();
                    }
                    // Marks this delivery as a preliminary result, because a network fetch for the
                    // same request follows.
                    response.intermediate = true;


                    // The Runnable runs after the cached response is posted, so the network
                    // request is queued only once the local data has been delivered.
                    delivery.postResponse(request, response, new Runnable() {
                        public void run() {
                            try {
                                CacheDispatcher.this.networkQueue.put(request);
                            } catch (InterruptedException e) {
                            }
                        }
                    });
                } else {
                		if(response.result != null) {
                			if(response.result instanceof android.graphics.Bitmap) {
                				LogUtils.logInfoWithTag("VOLLEYIMG", "diskcache hit:"+request.getCacheKey()+" size:"+((Bitmap)response.result).getWidth());
                			}
                		}
                    delivery.postResponse(request, response);
                }
            }
            catch(InterruptedException e)
            {
                // An interrupt without quit is ignored and the loop waits for the next request.
                if(quit)
                    return;
            }
        } while(true);
    }
}
