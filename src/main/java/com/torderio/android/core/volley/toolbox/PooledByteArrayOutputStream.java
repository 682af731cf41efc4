package com.torderio.android.core.volley.toolbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Customized version of {@link ByteArrayOutputStream} that pulls buffers from a pool instead of
 * always allocating them directly. A small initial default size is set to avoid overallocation
 * but we will never shrink smaller than the initial size.
 */
public final class PooledByteArrayOutputStream extends ByteArrayOutputStream {
    // Default size for the initial backing byte array. Thereafter we always request size-bounded
    // byte arrays from the byte array pool.
    private static final int DEFAULT_BUFFER_SIZE = 256;
    private final ByteArrayPool pool;

    private PooledByteArrayOutputStream(ByteArrayPool pool) {
        this(pool, DEFAULT_BUFFER_SIZE);
    }

    public PooledByteArrayOutputStream(ByteArrayPool pool, int initialBufferSize) {
        this.pool = pool;
        // Always requests at least DEFAULT_BUFFER_SIZE, so an initialBufferSize of 64 still asks
        // the pool for 256 bytes.
        buf = pool.getBuf(Math.max(initialBufferSize, DEFAULT_BUFFER_SIZE));
    }

    @Override
    public final void close() throws IOException {
        // The buffer goes back to the pool and buf becomes null, so this stream must not be
        // written after close.
        pool.returnBuf(buf);
        buf = null;
        super.close();
    }

    @Override
    public final void finalize() {
        pool.returnBuf(buf);
    }

    /**
     * minimumCapacity counts the bytes about to be added, not a total. Growth doubles the needed
     * size: with count 200 and a 100-byte write, a 600-byte buffer is requested.
     */
    private void ensureCapacity(int minimumCapacity) {
        // Is the buffer already large enough?
        if (count + minimumCapacity <= buf.length) {
            return;
        }

        // Otherwise get a larger buffer.
        byte[] newbuf = pool.getBuf((count + minimumCapacity) * 2);

        // Copy the existing contents into the new buffer.
        System.arraycopy(buf, 0, newbuf, 0, count);

        // Return the current buffer to the pool.
        pool.returnBuf(buf);

        // Finally switch to using the new buffer in subsequent operation.
        buf = newbuf;
    }

    @Override
    public final synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    @Override
    public final synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }
}
