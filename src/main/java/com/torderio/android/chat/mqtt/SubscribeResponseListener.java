/*
 * Handles the subscription details returned for connect(). When status is true and errorCode is 0,
 * it parses a Subscription and either builds a new connection through doConnect() or, if a client
 * is already connected, broadcasts MSG_SUBSCRIBE for each topic not yet acknowledged. Any other
 * status, or a response missing either field, only prints an exception.
 */
package com.torderio.android.chat.mqtt;

import android.util.Log;

import com.torderio.android.chat.model.Subscription;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class SubscribeResponseListener implements Response.Listener {
	final ChatService service;
	
	SubscribeResponseListener(ChatService service) {
		this.service = service;
	}

	private void handleSubscribeResponse(JSONObject response) {
		// The response carries the MQTT credentials, so only its arrival is logged
		Log.d(ChatService.TAG, "Subscription response received");
		try {
			boolean status = response.getBoolean("status");
			int errorCode = response.getInt("errorCode");

			if (status && errorCode == 0) {

				Subscription subscription = JsonParser
						.parseSubscription(response);

				// Example: after a publish failure with the client still up, connect() ends here
				// and only topics missing from subscribedTopics are requested; SubscribeTask
				// subscribes them at QoS 1, not at each topic's qos.
				if (!service.isClientConnected()) {
					service.doConnect(subscription);
				} else {
					
					for (final Subscription.SubscribeTopic topic : subscription.topics) {

						if (!service.subscribedTopics
								.contains(topic.topicName)) {
							service.broadcast(ChatService.MSG_SUBSCRIBE, topic.topicName, null);
						}
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public final void onResponse(Object response) {
		handleSubscribeResponse((JSONObject) response);
	}

}
