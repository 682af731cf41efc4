/*
 * Handles a successful chat history reply: it logs the JSON, hides the load-more spinner when a
 * paged load was in progress, and passes the payload to the fragment for parsing.
 */
package com.torderio.android.chat;

import android.view.View;

import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.volley.Response;

import org.json.JSONObject;

final class ChatHistoryResponseListener implements Response.Listener {
    final ChatFragment chatFragment;

    ChatHistoryResponseListener(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public final void onResponse(Object response) {
        JSONObject jsonObject = (JSONObject) response;
        AppLog.info(chatFragment.context, "get chat history success");
        AppLog.debug(chatFragment.context, jsonObject.toString());
        // Only a load-more request touches the spinner; the first load goes straight to parsing.
        if (chatFragment.loadingMore) {
            chatFragment.loadMoreProgress.setVisibility(View.GONE);
        }
        chatFragment.handleMessagesResponse(jsonObject, true);
    }
}
