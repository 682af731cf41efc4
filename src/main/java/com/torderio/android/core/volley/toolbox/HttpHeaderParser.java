/*
 * Volley's header parser under this package's name; its static helpers are inherited unchanged.
 */
package com.torderio.android.core.volley.toolbox;

public class HttpHeaderParser extends com.android.volley.toolbox.HttpHeaderParser {
}
