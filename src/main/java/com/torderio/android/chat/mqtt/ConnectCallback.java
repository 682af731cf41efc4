/*
 * Receives the result of the asynchronous connect started by ConnectTask. On failure, retrying is
 * left to the 30-second alarm. On success it broadcasts MSG_CONNECTED, installs
 * ConnectionCallback, resets retryCount, cancels any pending alarm, emits the will payload as a
 * keep-alive and subscribes the subscription's topics in the background.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.Subscription;
import com.torderio.android.core.bolts.Task;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class ConnectCallback implements IMqttActionListener {
	final ConnectTask task;
	private final Subscription subscription;
	
	ConnectCallback(ConnectTask task, Subscription subscription) {
		this.task = task;
		this.subscription = subscription;
	}

	/** The connection failed (the broker is down, say): try again later. */
	@Override
	public void onFailure(IMqttToken token, Throwable e) {
		task.service.scheduleReconnect();
	}

	@Override
	public final void onSuccess(IMqttToken token) {
		
		task.service.broadcast(ChatService.MSG_CONNECTED, null, null);
		
		task.service.mqttClient.setCallback(task.service.new ConnectionCallback());
		task.service.retryCount = 0;
		task.service.cancelReconnect();

		// publishWill returns early unless the client reports connected, which is why it is called
		// only here, after the broker has accepted.
		task.service.publishWill(subscription);
		Task.callInBackground(new SubscribeTopicsTask(new SubscribeTopicsContinuation(task.service, subscription), subscription));

	}

}
