/*
 * Issues a GET for a URL and hands the response body to a listener as text. parseNetworkResponse
 * decodes the bytes with the charset named in the response headers and attaches cache metadata
 * taken from those headers. deliverResponse then passes the string to the success listener. The
 * error listener is handed to the Request superclass.
 */
package com.torderio.android.core.volley.toolbox;

import com.torderio.android.core.volley.NetworkResponse;
import com.torderio.android.core.volley.Request;
import com.torderio.android.core.volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * A canned request for retrieving the response body at a given URL as a String.
 */
public final class StringRequest extends Request<String> {
    private final Response.Listener<String> listener;

    public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    private StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
            byte flag) {
        this(url, listener, errorListener);
    }

    private void notifyListener(String response) {
        listener.onResponse(response);
    }

    @Override
    protected final Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // If the header names a charset the runtime does not support, the bytes are decoded
            // with the platform default charset rather than failing the request.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected final void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
