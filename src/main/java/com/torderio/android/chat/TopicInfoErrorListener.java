/*
 * Logs a failed topic-info request and prints the error; the list stays unchanged, so the message
 * that triggered the request is not shown.
 */
package com.torderio.android.chat;

import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

final class TopicInfoErrorListener implements Response.ErrorListener {
    final ChatListFragment chatListFragment;

    TopicInfoErrorListener(final ChatListFragment fragment) {
        super();
        this.chatListFragment = fragment;
    }

    public final void onErrorResponse(final VolleyError error) {
        AppLog.info(this.chatListFragment.context, "get topic info request error");
        error.printStackTrace();
    }
}
