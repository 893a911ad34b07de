/*
 * In-memory bitmap cache for ImageLoader with least-recently-used eviction and a byte-size limit.
 * It also counts gets and puts per key, in a map shared by all instances.
 */
package com.dravidor.rvi;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.dravidor.rvi.net.ImageLoader;

import java.util.HashMap;

public class BitmapMemoryCache implements ImageLoader.ImageCache {

    private LruCache<String, Bitmap> cache;

    private static HashMap<String, Integer> hitCounts = new HashMap<String, Integer>();

    public BitmapMemoryCache() {

        // The limit is one eighth of the VM's maximum heap in bytes: a 256 MB heap gives a 32 MB
        // budget. sizeOf charges each entry its bitmap's byte count, so both values use the same
        // unit.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8); // use 1/8 Memory
        cache = new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * to record hit times
     * @param key
     */
    private void recordHit(String key) {
        if (hitCounts == null) {
            hitCounts = new HashMap<String, Integer>();
        }
        if (hitCounts.containsKey(key)) {
            int hits = hitCounts.get(key).intValue();
            hitCounts.put(key, ++hits);
        } else {
            hitCounts.put(key, 1);
        }
    }

    @Override
    public Bitmap get(String key) {
        // Every lookup is counted, whether it hits or misses.
        recordHit(key);
        return cache.get(key);
    }

    @Override
    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
        recordHit(key);
    }

    @Override
    public void clear() {
        if (cache != null) {
            cache.evictAll();
        }
        // clear empties the counts shared by all instances, while remove drops only the bitmap and
        // keeps its count.
        if (hitCounts != null) {
            hitCounts.clear();
        }
    }

    @Override
    public void remove(String key) {
        if (cache != null) {
            cache.remove(key);
        }
    }

}
