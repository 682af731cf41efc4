/*
 * Handles the chat-info response. On success it parses the topic into the fragment, sets the input
 * hint, marks the fragment ready, loads the avatar, stores and activates the topic, subscribes,
 * then loads the topic's users. Setting ready lets the broadcast receiver start delivering
 * messages, and each later step reads chatFragment.topic, so parsing must come first. A false
 * status or nonzero errorCode shows the server's message as a toast; JSON errors are only printed.
 */
package com.torderio.android.chat;

import android.widget.Toast;

import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class GetChatInfoListener implements Response.Listener {

    final ChatFragment chatFragment;

    GetChatInfoListener(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void onResponse(Object o) {

        JSONObject response = (JSONObject)o;

        AppLog.info(chatFragment.context, "get chat info success");
        AppLog.debug(chatFragment.context, response.toString());

        try {

            // Both status and errorCode must be present; a missing key throws and skips the whole
            // update.
            boolean status = response.getBoolean("status");
            int errorCode = response.getInt("errorCode");

            // Success needs both conditions, e.g. status true with errorCode 3 goes to the toast
            // branch.
            if(status && errorCode == 0) {

                // get chat
                chatFragment.topic = JsonParser.parseTopic(response);
                // get my alias id
                chatFragment.myAliasId = chatFragment.topic.getAliasId();

                // The hint text is looked up by key and language; String.format ignores surplus
                // arguments, so passing the alias name is harmless when the text has no
                // placeholder.
                if(chatFragment.myAliasId !=  null) {
                    chatFragment.messageInput.setHint(
                            String.format(chatFragment.daoManager2.getStringByKey("chatting_as", chatFragment.language),
                                    chatFragment.topic.getAliasName()));
                } else {
                    chatFragment.messageInput.setHint(
                            String.format(chatFragment.daoManager2.getStringByKey("write_a_message", chatFragment.language),
                                    chatFragment.topic.getAliasName()));
                }
                // refresh menu
                chatFragment.ready = true;
                chatFragment.restoreTextColor();

                // set chat avatar
                chatFragment.avatarView.setImageUrl(chatFragment.topic.getImage(), VolleyManager.getImageLoader());

                // save topic id
                chatFragment.settings.setActiveTopic(chatFragment.topic.getTopicId());

                // add this chat to db
                chatFragment.conversationManager.addTopicToDB(chatFragment.topic);

                // subscribe chat
                chatFragment.subscribeTopic(chatFragment.topic.getPathSub());
                // load the chat's users (the partner for the info button), then its messages
                chatFragment.loadTopicUsers(chatFragment.topic.getTopicId());

            } else {
                // show error message
                Toast.makeText(chatFragment.context, response.getString("message"), Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
