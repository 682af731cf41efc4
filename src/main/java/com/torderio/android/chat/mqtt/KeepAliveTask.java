/*
 * Publishes a presence payload for a MSG_KEEP_ALIVE broadcast: the topic comes from arg1 and the
 * payload from arg2, published at QoS 1. Runs on a background thread started by MessageReceiver
 * and does not publish when no client exists.
 */
package com.torderio.android.chat.mqtt;

import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

final class KeepAliveTask implements Callable<Object> {
	final MessageReceiver receiver;
	private final Bundle bundle;
	
	KeepAliveTask(MessageReceiver receiver, Bundle bundle) {
		this.receiver = receiver;
		this.bundle = bundle;
	}

	@Override
	public final Object call() throws Exception {
		String payload = bundle.getString("arg2");
		// arg2 must be non-null; replace changes every occurrence, so "a offline b offline"
		// becomes "a online b online".
		payload = payload.replace("offline", "online");
		Log.d(ChatService.TAG, "Sending keep alive to: "
				+ bundle.getString("arg1") +" with " + payload);
		final MqttMessage message = new MqttMessage();
		try {
			message.setPayload(payload.getBytes());
			message.setQos(1);

			if (receiver.service.mqttClient != null) {
				receiver.service.mqttClient.publish(
						bundle.getString("arg1"), message);
			}
			
		} catch (MqttException e) {
			e.printStackTrace();

			return null;
		}

		return null;
	}
}
