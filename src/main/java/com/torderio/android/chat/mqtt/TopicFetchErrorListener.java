/*
 * Error callback for the topic fetch in handleMessage. It only logs the error, so the message that
 * started the fetch is never saved.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

final class TopicFetchErrorListener implements Response.ErrorListener {

    final MqttMessageHandler handler;

    TopicFetchErrorListener(MqttMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
    	error.printStackTrace();
    }
}
