/*
 * Builds a 24-character hex id at construction from the seconds, per-process random bits and a
 * counter shared by all threads.
 */
package com.torderio.android.chat.model;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/** A new 12-byte id: 4 bytes of seconds, 5 random bytes fixed per process, a 3-byte counter. */
public class ObjectId {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long PROCESS = RANDOM.nextLong() & 0xFFFFFFFFFFL;
    private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());
    private final String hex;

    public ObjectId() {
        // The counter is masked to 24 bits, so a raw value of 0x12345678 prints as 345678, and
        // wrapping past Integer.MAX_VALUE still gives six digits.
        hex = String.format("%08x%010x%06x", System.currentTimeMillis() / 1000, PROCESS,
                COUNTER.getAndIncrement() & 0xFFFFFF);
    }

    public String toHexString() { return hex; }
}
