/*
 * Volley's HttpClientStack over an AndroidHttpClient, also typed as this package's HttpStack.
 */
package com.torderio.android.core.volley.toolbox;

import android.net.http.AndroidHttpClient;

public class HttpClientStack extends com.android.volley.toolbox.HttpClientStack implements HttpStack {
    public HttpClientStack(AndroidHttpClient client) {
        super(client);
    }
}
