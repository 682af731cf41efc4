/*
 * Volley's ImageLoader under this package's name. Its ImageListener also extends the SDK
 * ErrorListener, so listeners implement onErrorResponse with the SDK's VolleyError.
 */
package com.torderio.android.core.volley.toolbox;

import com.android.volley.RequestQueue;
import com.torderio.android.core.volley.Response;

/** The served image loader; its listeners take the SDK's VolleyError. */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {
    public interface ImageListener extends com.android.volley.toolbox.ImageLoader.ImageListener, Response.ErrorListener {
    }

    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
