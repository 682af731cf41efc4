/*
 * Holds either a result with its cache entry or an error, made through success() or error();
 * isSuccess tells the two apart by the error alone.
 */
package com.torderio.android.core.volley;

import com.android.volley.Cache;

/** A parsed response; its listeners are the served library's, so they pass straight into its requests. */
public class Response<T> {
    public interface Listener<T> extends com.android.volley.Response.Listener<T> {
    }

    public interface ErrorListener extends com.android.volley.Response.ErrorListener {
        void onErrorResponse(VolleyError error);

        /** The served library delivers its own error type; it arrives here as the SDK's one. */
        @Override
        default void onErrorResponse(com.android.volley.VolleyError error) {
            // Volley calls this overload. An error already of the SDK type passes through; any
            // other is wrapped, keeping its message and cause.
            onErrorResponse(error instanceof VolleyError ? (VolleyError) error : new VolleyError(error));
        }
    }

    public final T result;
    public final Cache.Entry cacheEntry;
    public final VolleyError error;

    /**
     * Private, so instances come only from the two factories.
     */
    private Response(T result, Cache.Entry cacheEntry, VolleyError error) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = error;
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<T>(result, cacheEntry, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<T>(null, null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
