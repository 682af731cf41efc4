package com.torderio.android.core.volley.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.torderio.android.core.volley.RequestQueue;

import java.io.File;

public final class Volley {
    /** Default on-disk cache directory. */
    private static final String DEFAULT_CACHE_DIR = "volley";

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context)
    {
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

        // This fallback stays if the package lookup fails.
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        HttpStack stack;
        // API level 9 and above use HurlStack. userAgent is only passed to the older stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            stack = new HurlStack();
        } else {
            // Older API levels use the Apache HTTP client.
            stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
        }

        BasicNetwork network = new BasicNetwork(stack);

        // The disk cache lives under the app cache directory in a "volley" subfolder.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        // The queue is returned already started, so callers should not start it again.
        queue.start();

        return queue;
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */
    private static RequestQueue newDefaultQueue(Context context) {
        return newRequestQueue(context);
    }
}
