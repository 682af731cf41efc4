/*
 * Volley's disk cache rooted at the given directory, using Volley's default size.
 */
package com.torderio.android.core.volley.toolbox;

import java.io.File;

public class DiskBasedCache extends com.android.volley.toolbox.DiskBasedCache {
    public DiskBasedCache(File rootDirectory) {
        super(rootDirectory);
    }
}
