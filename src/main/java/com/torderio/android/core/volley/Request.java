/*
 * Bridges Volley's parsing hook to this package's types. The final override wraps Volley's
 * response, calls the subclass's parser, and converts the result back into Volley's success or
 * error.
 */
package com.torderio.android.core.volley;

/** A request of the served library whose subclasses parse into the SDK's NetworkResponse and Response. */
public abstract class Request<T> extends com.android.volley.Request<T> {
    public Request(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    @Override
    protected final com.android.volley.Response<T> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        Response<T> parsed = parseNetworkResponse(new NetworkResponse(response));
        // A Response whose error is null counts as success, even when its result is null.
        return parsed.isSuccess() ? com.android.volley.Response.success(parsed.result, parsed.cacheEntry)
                : com.android.volley.Response.<T>error(parsed.error);
    }
}
