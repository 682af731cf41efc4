/*
 * Adds a topic to the service's subscribedTopics once the broker acknowledges a single subscribe
 * from SubscribeTask; a failed subscribe leaves the list unchanged, so a later MSG_SUBSCRIBE tries
 * again.
 */
package com.torderio.android.chat.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class SubscribeCallback implements IMqttActionListener {
	final SubscribeTask task;
	private final String topic;
	
	SubscribeCallback(SubscribeTask task, String topic) {
		this.task = task;
		this.topic = topic;
	}

	@Override
	public void onFailure(IMqttToken token, Throwable e) {
	}

	@Override
	public final void onSuccess(IMqttToken token) {
		task.receiver.service.subscribedTopics.add(topic);
	}
}
