/*
 * Turns the result of one publish into a broadcast that carries the callback id as arg1:
 * MSG_MESSAGE_SENT on success and MSG_PUBLISH_FAILED on failure. MessageReceiver then updates that
 * message's status and, on failure, calls connect().
 */
package com.torderio.android.chat.mqtt;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class PublishCallback implements IMqttActionListener {
	final MessageReceiver receiver;
	private final String callbackId;
	
	PublishCallback(MessageReceiver receiver, String callbackId) {
		this.receiver = receiver;
		this.callbackId = callbackId;
	}

	@Override
	public final void onFailure(IMqttToken token, Throwable e) {
		Log.d(ChatService.TAG, "Publish fail onFailure");
	
		receiver.service.broadcast(ChatService.MSG_PUBLISH_FAILED, callbackId, null);
	}

	@Override
	public final void onSuccess(IMqttToken token) {
		receiver.service.broadcast(ChatService.MSG_MESSAGE_SENT, callbackId, null);
	}
}
