package com.torderio.android.chat.mqtt;

final class SubscribeCallback implements b.b.a.a.a.a_2 {
	final SubscribeTask task;
	private final String topic;
	
	SubscribeCallback(SubscribeTask task, String topic) {
		this.task = task;
		this.topic = topic;
	}

	@Override
	public void a(Throwable e) {
	}

	@Override
	public final void a() {
		task.receiver.service.subscribedTopics.add(topic);
	}
}
