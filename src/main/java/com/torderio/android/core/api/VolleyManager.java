/*
 * Lazily builds one request queue and one image loader shared by the SDK. Every accessor is
 * synchronized on the class, so concurrent first calls create a single instance. The image loader
 * sends through that same queue.
 */
package com.torderio.android.core.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.torderio.android.core.volley.RequestQueue;
import com.torderio.android.core.volley.toolbox.BasicNetwork;
import com.torderio.android.core.volley.toolbox.DiskBasedCache;
import com.torderio.android.core.volley.toolbox.HurlStack;
import com.torderio.android.core.volley.toolbox.ImageLoader;
import com.torderio.android.core.volley.toolbox.Volley;

import java.io.File;

/** Holds the SDK's one request queue and image loader. */
public final class VolleyManager {
    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;

    /** Creates the queue on the first call; later calls keep it. */
    public static synchronized void init(Context context) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
    }

    /** Without init, the queue caches in the platform's temp dir (the app's cache dir on Android). */
    static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Reached only when init never ran.
            requestQueue = new RequestQueue(new DiskBasedCache(new File(System.getProperty("java.io.tmpdir"), "volley")),
                    new BasicNetwork(new HurlStack()));
            // Started here because a queue only dispatches after start; the init path gets a queue
            // that Volley.newRequestQueue has already started.
            requestQueue.start();
        }
        return requestQueue;
    }

    public static synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // Bounded at 4 MiB counted in bitmap bytes: a 512x512 ARGB_8888 bitmap takes 512*512*4
            // = 1,048,576 bytes, so four fit before the least recently used one is evicted.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
