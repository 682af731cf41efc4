/*
 * Handles the reply to a single-topic fetch, made when a chat event names a topic the fragment
 * does not list yet. A successful reply becomes a new unread topic at the top of the fragment's
 * shared list, carrying the event's preview text and the current time.
 */
package com.torderio.android.chat.sticker;

import android.text.TextUtils;
import android.util.Log;

import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class TopicCreateResponseListener implements Response.Listener<JSONObject> {
    final TopicListFragment fragment;
    /**
     * Preview text built from the triggering event; it becomes the new topic's last message.
     */
    private final String message;

    TopicCreateResponseListener(TopicListFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    public void onResponse(final JSONObject object) {
        Log.d(fragment.TAG, object.toString());

        try {
            final boolean status = object.getBoolean("status");
            final int errorCode = object.getInt("errorCode");

            // A false status, a non-zero errorCode or a JSONException each leave the list
            // unchanged.
            if (status && errorCode == 0) {
                TopicEntity topic = JsonParser.parseTopic(object);
                JSONObject data = object.getJSONObject("data");
                // Only group topics need a subscribe request, which is sent with their pathSub as
                // arg1.
                if(TextUtils.equals(topic.getType(), "group")) {
                    fragment.broadcast(ChatService.MSG_SUBSCRIBE, data.getString("pathSub"));
                }

                topic.setUnread(true);
                topic.setTime(AppUtils.formatIsoTimestamp(System.currentTimeMillis()));
                topic.setLastMessage(message);

                // Index 0 puts the topic first whatever its time.
                fragment.topics.add(0, topic);
                fragment.adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
