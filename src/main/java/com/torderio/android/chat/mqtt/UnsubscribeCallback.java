/*
 * Removes a topic from the service's subscribedTopics once the broker confirms the unsubscribe
 * sent by MessageReceiver; on failure the topic stays listed, so a later MSG_UNSUBSCRIBE can try
 * again.
 */
package com.torderio.android.chat.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class UnsubscribeCallback implements IMqttActionListener {
	final MessageReceiver receiver;
	private final String topic;
	
	UnsubscribeCallback(MessageReceiver receiver, String topic) {
		this.receiver = receiver;
		this.topic = topic;
	}

	@Override
	public final void onFailure(IMqttToken token, Throwable e) {
		
	}

	@Override
	public final void onSuccess(IMqttToken token) {
		receiver.service.subscribedTopics.remove(topic);

		
	}

}
