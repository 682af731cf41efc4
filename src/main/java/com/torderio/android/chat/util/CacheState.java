package com.torderio.android.chat.util;

/**
 * Represents state of a cache record
 *
 */
public enum CacheState {
    // Cache is expired
    EXPIRED,
    // Cache record is absent
    EMPTY,
    // Cache is valid
    VALID
}
