/*
 * Success callback for the chat fetch made when an incoming message names an unknown topic. When
 * the response reports success, it stores the parsed topic and then saves the waiting message
 * data.
 */
package com.torderio.android.chat.mqtt;

import android.util.Log;

import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class TopicFetchListener implements Response.Listener {

    private final JSONObject data;

    final MqttMessageHandler handler;

    TopicFetchListener(MqttMessageHandler handler,JSONObject data) {
        this.handler = handler;
        this.data = data;
    }

    @Override
    public void onResponse(final Object response) {
        // The response is cast directly, so anything other than a JSONObject throws.
        final JSONObject jsonObject = (JSONObject) response;
        Log.d(MqttMessageHandler.TAG, jsonObject.toString());
        try {
            boolean status = jsonObject.getBoolean("status");
            int errorCode = jsonObject.getInt("errorCode");
            if (status && errorCode == 0) {
                TopicEntity topic = JsonParser.parseTopic(jsonObject);
                // The topic must be added before saveMessage, which looks it up again and drops
                // the message if it is not stored.
                handler.conversationManager.addTopicToDB(topic);
                handler.saveMessage(data,topic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
