package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.Subscription;

final class SubscribeTopicCallback implements b.b.a.a.a.a_2 {
	final SubscribeTopicsTask task;
	private final Subscription.SubscribeTopic topic;
	SubscribeTopicCallback(SubscribeTopicsTask task, Subscription.SubscribeTopic topic) {
		this.task = task;
		this.topic = topic;
		
	}
    @Override
    public void a(Throwable e) {
    }

    @Override
    public final void a() {
        task.continuation.service.subscribedTopics.add(topic.topicName);
    }
}
