/*
 * Handles the broker's answer for one topic subscribed by SubscribeTopicsTask: success adds the
 * topic's name to subscribedTopics, which stops later passes from subscribing it again, and
 * failure leaves the list unchanged so the next pass retries.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.Subscription;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class SubscribeTopicCallback implements IMqttActionListener {
	final SubscribeTopicsTask task;
	private final Subscription.SubscribeTopic topic;
	SubscribeTopicCallback(SubscribeTopicsTask task, Subscription.SubscribeTopic topic) {
		this.task = task;
		this.topic = topic;
		
	}
    @Override
    public void onFailure(IMqttToken token, Throwable e) {
    }

    @Override
    public final void onSuccess(IMqttToken token) {
        task.continuation.service.subscribedTopics.add(topic.topicName);
    }
}
