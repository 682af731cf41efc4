/*
 * Subscribes every topic of a Subscription at its own qos after a connection is made, skipping
 * topics already acknowledged; SubscribeTopicCallback records each success. The connection is
 * checked again before each topic, so if it drops midway the remaining topics are skipped. The
 * acknowledged list is read at request time, before any acknowledgement from this pass has
 * arrived.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.Subscription;

import java.util.concurrent.Callable;

final class SubscribeTopicsTask implements Callable<Object> {
	final SubscribeTopicsContinuation continuation;
	private final Subscription subscription;
    SubscribeTopicsTask(SubscribeTopicsContinuation continuation, Subscription subscription) {
    	this.continuation = continuation;
    	this.subscription = subscription;
    }

    @Override
    public final Object call() throws Exception {
        for (final Subscription.SubscribeTopic topic : subscription.topics) {
            if (continuation.service.isClientConnected() && continuation.service.mqttClient != null) {
                if (!continuation.service.subscribedTopics.contains(topic.topicName)) {
                    continuation.service.mqttClient.subscribe(topic.topicName, topic.qos, null, new SubscribeTopicCallback(this, topic));
                }
            }
        }

        return null;
    }
}
