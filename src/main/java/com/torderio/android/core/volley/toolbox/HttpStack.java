/*
 * Ties Volley's HttpStack to this package's network classes; it adds no methods.
 */
package com.torderio.android.core.volley.toolbox;

public interface HttpStack extends com.android.volley.toolbox.HttpStack {
}
