/*
 * Volley's ByteArrayPool, with the given size limit in bytes.
 */
package com.torderio.android.core.volley.toolbox;

public class ByteArrayPool extends com.android.volley.toolbox.ByteArrayPool {
    public ByteArrayPool(int sizeLimit) {
        super(sizeLimit);
    }
}
