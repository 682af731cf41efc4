package com.torderio.android.core.volley.toolbox;

import java.io.File;

public class DiskBasedCache extends com.android.volley.toolbox.DiskBasedCache {
    /** A size of 0 means the default of 5 MB. */
    public DiskBasedCache(File rootDirectory, byte maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes > 0 ? maxCacheSizeInBytes : 5 * 1024 * 1024);
    }
}
