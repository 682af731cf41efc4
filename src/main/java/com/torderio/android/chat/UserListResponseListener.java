/*
 * Handles the reply listing a chat topic's users: it parses them onto the fragment, saves them
 * under the topic id given at construction, then has the fragment resolve them.
 */
package com.torderio.android.chat;

import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONObject;

final class UserListResponseListener implements Response.Listener {
    private final String topicId;

    final ChatFragment chatFragment;

    UserListResponseListener(ChatFragment chatFragment, String topicId) {
        this.chatFragment = chatFragment;
        this.topicId = topicId;
    }

    @Override
    public final void onResponse(Object response) {
        JSONObject jsonObject = (JSONObject) response;
        AppLog.info(this.chatFragment.context, "get list user chat success");
        AppLog.debug(jsonObject.toString());
        chatFragment.topicUsers = JsonParser.parseUserEntities(jsonObject);
        // Saved before resolving, using the topic id captured when the request was built rather
        // than one read back from the fragment.
        chatFragment.conversationManager.saveTopicUserList(this.topicId, chatFragment.topicUsers);
        chatFragment.resolveTopicUsers();
    }
}
