package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.Subscription;
import com.torderio.android.core.bolts.Task;

final class ConnectCallback implements b.b.a.a.a.a_2 {
	final ConnectTask task;
	private final Subscription subscription;
	
	ConnectCallback(ConnectTask task, Subscription subscription) {
		this.task = task;
		this.subscription = subscription;
	}

	/** The connection failed (the broker is down, say): try again later. */
	@Override
	public void a(Throwable e) {
		task.service.scheduleReconnect();
	}

	@Override
	public final void a() {
		
		task.service.broadcast(ChatService.MSG_CONNECTED, null, null);
		
		task.service.mqttClient.a(task.service.new ConnectionCallback());
		task.service.retryCount = 0;
		task.service.cancelReconnect();

		task.service.publishWill(subscription);
		Task.callInBackground(new SubscribeTopicsTask(new SubscribeTopicsContinuation(task.service, subscription), subscription));

	}

}
