/*
 * Finishes handleChatMessage for a message whose topic was not yet listed. When status is true and
 * errorCode is 0, it parses the topic and subscribes to group topics by broadcasting MSG_SUBSCRIBE
 * with data.pathSub. It then marks the topic unread, stamps it with the current time and the
 * carried preview, and inserts it at the top of the fragment's list.
 */
package com.torderio.android.chat;

import android.text.TextUtils;

import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class TopicInfoResponseListener implements Response.Listener {
    /**
     * Preview text built by buildMessagePreview when the request was made.
     */
    private final String lastMessage;
    final ChatListFragment chatListFragment;

    TopicInfoResponseListener(final ChatListFragment fragment, final String message) {
        super();
        this.chatListFragment = fragment;
        this.lastMessage = message;
    }

    /**
     * Runs the same steps as onResponse, on a JSONObject that is already cast.
     */
    private void handleTopicInfo(JSONObject jsonOb) {
        AppLog.info(this.chatListFragment.context, "get topic info request success");
        AppLog.debug(jsonOb.toString());

        try {
            boolean status = jsonOb.getBoolean("status");
            int errorCode = jsonOb.getInt("errorCode");
            if (status && errorCode == 0) {
                TopicEntity topic = JsonParser.parseTopic(jsonOb);
                jsonOb = jsonOb.getJSONObject("data");
                if (TextUtils.equals(topic.getType(), "group")) {
                    this.chatListFragment.sendBroadcastMessage(ChatService.MSG_SUBSCRIBE, jsonOb.getString("pathSub"));
                }

                topic.setUnread(true);
                topic.setTime(AppUtils.formatIsoTimestamp(System.currentTimeMillis()));
                topic.setLastMessage(this.lastMessage);
                this.chatListFragment.topics.add(0, topic);
                this.chatListFragment.topicAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onResponse(Object response) {
        JSONObject json = (JSONObject) response;
        AppLog.info(this.chatListFragment.context, "get topic info request success");
        AppLog.debug(json.toString());

        try {
            final boolean status = json.getBoolean("status");
            final int errorCode = json.getInt("errorCode");
            if (status && errorCode == 0) {
                // parseTopic reads the whole response; the data object is then read again only to
                // get pathSub.
                TopicEntity topic = JsonParser.parseTopic(json);
                json = json.getJSONObject("data");
                // Only group topics get a subscription broadcast; other topic types are just
                // listed.
                if (TextUtils.equals(topic.getType(), "group")) {
                    this.chatListFragment.sendBroadcastMessage(ChatService.MSG_SUBSCRIBE, json.getString("pathSub"));
                }

                topic.setUnread(true);
                topic.setTime(AppUtils.formatIsoTimestamp(System.currentTimeMillis()));
                topic.setLastMessage(this.lastMessage);
                // Inserted at index 0 without sorting; its time is the current time, so it is
                // already the newest under TopicTimeComparator.
                this.chatListFragment.topics.add(0, topic);
                this.chatListFragment.topicAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
