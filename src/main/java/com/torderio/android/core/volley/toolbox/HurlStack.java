/*
 * Volley's HttpURLConnection stack, also typed as this package's HttpStack.
 */
package com.torderio.android.core.volley.toolbox;

public class HurlStack extends com.android.volley.toolbox.HurlStack implements HttpStack {
}
