package com.torderio.android.chat.mqtt;

import android.os.Bundle;
import android.util.Log;

import b.b.a.a.a.l;
import b.b.a.a.a.m;

import java.util.concurrent.Callable;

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
		payload = payload.replace("offline", "online");
		Log.d(ChatService.TAG, "Sending keep alive to: "
				+ bundle.getString("arg1") +" with " + payload);
		final m message = new m();
		try {
			message.a(payload.getBytes());
			message.b(1);

			if (receiver.service.mqttClient != null) {
				receiver.service.mqttClient.a(
						bundle.getString("arg1"), message);
			}
			
		} catch (l e) {
			e.printStackTrace();

			return null;
		}

		return null;
	}
}
