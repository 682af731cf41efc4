/*
 * Rewraps a Volley NetworkResponse by copying its status, body, headers, not-modified flag and
 * timing.
 */
package com.torderio.android.core.volley;

public class NetworkResponse extends com.android.volley.NetworkResponse {
    public NetworkResponse(com.android.volley.NetworkResponse response) {
        super(response.statusCode, response.data, response.headers, response.notModified, response.networkTimeMs);
    }
}
