package com.torderio.android.core.volley;

import com.android.volley.Cache;
import com.android.volley.Network;

public class RequestQueue extends com.android.volley.RequestQueue {
    /** A pool size of 0 means the default of 4 dispatcher threads. */
    public RequestQueue(Cache cache, Network network, byte threadPoolSize) {
        super(cache, network, threadPoolSize > 0 ? threadPoolSize : 4);
    }
}
