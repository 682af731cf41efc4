/*
 * Wraps any Throwable, copying its message and keeping it as the cause.
 */
package com.torderio.android.core.volley;

/** The SDK's request error: the served Volley error, so it passes wherever the served library hands one on. */
public class VolleyError extends com.android.volley.VolleyError {
    public VolleyError(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
