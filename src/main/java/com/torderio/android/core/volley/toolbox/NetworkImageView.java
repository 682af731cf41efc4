package com.torderio.android.core.volley.toolbox;

import android.content.Context;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {
    public NetworkImageView(Context context) {
        super(context);
    }

    public void a(String url, ImageLoader imageLoader) {
        setImageUrl(url, imageLoader);
    }
}
