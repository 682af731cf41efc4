/*
 * Follows the same success path as the chat-info listener: parse the topic, set the hint, set
 * ready, store it in the database and as active, load the avatar, subscribe and load users. It
 * differs in that a false status or nonzero errorCode is silently ignored, with no toast. A
 * JSONException is printed; if thrown before ready is set, ready keeps its previous value.
 */
package com.torderio.android.chat;

import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class GetTopicInfoListener implements Response.Listener {

    final ChatFragment chatFragment;

    GetTopicInfoListener(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void onResponse(Object o) {

        JSONObject response = (JSONObject) o;

        AppLog.info(chatFragment.context, "get topic info success");
        AppLog.debug(chatFragment.context, response.toString());

        try {

            boolean status = response.getBoolean("status");
            int errorCode = response.getInt("errorCode");

            // Both status and errorCode must be present and status true with errorCode 0, or
            // nothing changes.
            if(status && errorCode == 0) {

                // parsing response
                chatFragment.topic = JsonParser.parseTopic(response);

                // A null alias id means the user chats under their own identity, which selects the
                // "write_a_message" hint and, in the broadcast receiver, comparison against
                // myUserId.
                chatFragment.myAliasId = chatFragment.topic.getAliasId();

                if(chatFragment.myAliasId !=  null) {
                    chatFragment.messageInput.setHint(
                            String.format(chatFragment.daoManager2.getStringByKey("chatting_as", chatFragment.language),
                                    chatFragment.topic.getAliasName()));
                } else {
                    chatFragment.messageInput.setHint(
                            String.format(chatFragment.daoManager2.getStringByKey("write_a_message", chatFragment.language),
                                    chatFragment.topic.getAliasName()));
                }

                // Once true, the broadcast receiver starts handling incoming messages for this
                // topic.
                chatFragment.ready = true;
                chatFragment.restoreTextColor();

                chatFragment.conversationManager.addTopicToDB(chatFragment.topic);

                chatFragment.settings.setActiveTopic(chatFragment.topic.getTopicId());

                chatFragment.avatarView.setImageUrl(chatFragment.topic.getImage(), VolleyManager.getImageLoader());
                // subscribe topic
                chatFragment.subscribeTopic(chatFragment.topic.getPathSub());
                // load the chat's users (the partner for the info button), then its messages
                chatFragment.loadTopicUsers(chatFragment.topic.getTopicId());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
