package com.torderio.android.chat.mqtt;

final class UnsubscribeCallback implements b.b.a.a.a.a_2 {
	final MessageReceiver receiver;
	private final String topic;
	
	UnsubscribeCallback(MessageReceiver receiver, String topic) {
		this.receiver = receiver;
		this.topic = topic;
	}

	@Override
	public final void a(Throwable e) {
		
	}

	@Override
	public final void a() {
		receiver.service.subscribedTopics.remove(topic);

		
	}

}
