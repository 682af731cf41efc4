package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.Subscription;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

/** Subscribes the subscription's topics in the background. */
final class SubscribeTopicsContinuation implements Continuation {
	final ChatService service;
	private final Subscription subscription;

	SubscribeTopicsContinuation(ChatService service, Subscription subscription) {
		this.service = service;
		this.subscription = subscription;
	}

	@Override
	public Object then(Task task) throws Exception {
		return Task.callInBackground(new SubscribeTopicsTask(this, subscription));
	}
}
