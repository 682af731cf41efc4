/*
 * Background subscribe for the single MSG_SUBSCRIBE topic in arg1 at QoS 1, skipped if already
 * acknowledged; SubscribeCallback records success. MessageReceiver checks mqttClient for null
 * before starting it.
 */
package com.torderio.android.chat.mqtt;

import android.os.Bundle;

import java.util.concurrent.Callable;

final class SubscribeTask implements Callable<Object> {
	final MessageReceiver receiver;
	private final Bundle bundle;

	SubscribeTask(MessageReceiver receiver, Bundle bundle) {
		this.receiver = receiver;
		this.bundle = bundle;
	}

	@Override
	public final Object call() throws Exception {
		final String topic = bundle.getString("arg1");
		if (!receiver.service.subscribedTopics.contains(topic)) {
			receiver.service.mqttClient.subscribe(topic, 1, null,
					new SubscribeCallback(this, topic));
		}

		return null;
	}
}
