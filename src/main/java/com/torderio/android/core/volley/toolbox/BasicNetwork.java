/*
 * Volley's BasicNetwork, built from this package's HttpStack.
 */
package com.torderio.android.core.volley.toolbox;

public class BasicNetwork extends com.android.volley.toolbox.BasicNetwork {
    public BasicNetwork(HttpStack stack) {
        super(stack);
    }
}
