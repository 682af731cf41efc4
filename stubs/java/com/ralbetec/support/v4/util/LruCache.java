// Stands in for support-v4 LruCache (minified names) over the platform android.util.LruCache.
package com.ralbetec.support.v4.util;

public class LruCache extends android.util.LruCache<Object, Object> {
	public LruCache(int maxSize) { super(maxSize); }

	protected int sizeOf(Object key, Object value) { return b(value); }
	/** sizeOf without its key. */
	protected int b(Object value) { return 1; }
}
