/*
 * Carries out the commands and bookkeeping in ACTION_MESSAGE broadcasts by switching on the
 * msgtype extra that ChatService.broadcast sets. Subscribe and keep-alive work runs as background
 * tasks. Unsubscribe and publish are started asynchronously on the broadcast thread, and their
 * callbacks broadcast the result back through this same receiver. Sent and failed results update
 * the stored message status, and a failed publish also starts a new connection attempt.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.util.AppUtils;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

final class MessageReceiver extends MainBroadcastReceiver {
	final ChatService service;
	
	MessageReceiver(ChatService service) {
		this.service = service;
	}

	@Override
	public final void onMessageReceived(Context context, Intent intent) {
		Bundle extra = intent.getExtras();
		switch (extra.getInt("msgtype")) {
		case ChatService.MSG_SUBSCRIBE:
			Log.d(ChatService.TAG, "MQTT subscribe: " + extra.getString("arg1"));

			// Without a client the request is dropped, not queued.
			if (service.mqttClient != null) {
				Task.callInBackground(new SubscribeTask(this, extra));
			}


			break;

		case ChatService.MSG_UNSUBSCRIBE:
			Log.d(ChatService.TAG,
					"MQTT unSubscribe: " + extra.getString("arg1"));

			try {
				if (service.mqttClient != null) {
					final String topic = extra.getString("arg1");
					// Only acknowledged topics are unsubscribed; the topic leaves subscribedTopics
					// when UnsubscribeCallback succeeds, not here.
					if (service.subscribedTopics.contains(topic)) {
						service.mqttClient.unsubscribe(topic, null,
								new UnsubscribeCallback(this, topic));
					}
				}
			} catch (MqttException e) {
				e.printStackTrace();
			}

			break;

		case ChatService.MSG_PUBLISH:
			Log.d(ChatService.TAG,
					"Sending message: " 
			+ extra.getString("arg1") + " ,"
							+ extra.getString("arg2") + ", "
							+ extra.getString("arg3")

			);

			// arg3 holds the id that comes back as arg1 of MSG_MESSAGE_SENT or MSG_PUBLISH_FAILED,
			// which markSent and markFailed then use; arg2 must be non-null or getBytes throws.
			final String callbackId = extra.getString("arg3");
			final MqttMessage message = new MqttMessage();
			message.setPayload(extra.getString("arg2").getBytes());
			message.setQos(1);
			message.setRetained(false);
			try {

				if (service.mqttClient != null) {
					service.mqttClient.publish(extra.getString("arg1"), message, null,
							new PublishCallback(this, callbackId));
				} else {
					Log.d(ChatService.TAG, "MQTT = null. publish fail");
					service.broadcast(ChatService.MSG_PUBLISH_FAILED, callbackId,
							null);
				}
			} catch (MqttException e) {
				e.printStackTrace();
				Log.d(ChatService.TAG, "MqttException");
				service.broadcast(ChatService.MSG_PUBLISH_FAILED, callbackId, null);
			}

			break;

		case ChatService.MSG_DISCONNECT:
			Log.d(ChatService.TAG, "MQTT disConnect");
			service.disconnectMqtt();

			break;

		case ChatService.MSG_PUBLISH_FAILED:
			Log.d(ChatService.TAG,
					"MQTT message send failed " + extra.getString("arg1") + ","
							+ extra.getString("arg2"));

			service.markFailed(extra);
			// connect() either builds a new connection or, when the client is still connected,
			// only requests the missing topics.
			service.connect();
			break;

		case ChatService.MSG_MESSAGE_SENT:
			Log.d(ChatService.TAG,
					"MQTT message sent " + extra.getString("arg1") + ","
							+ extra.getString("arg2"));
			service.markSent(extra);

			break;

		case ChatService.MSG_STOP:
			Log.d(ChatService.TAG, "MQTT stop");
			service.stopMqtt();
			break;

		// Only logged; no reconnect happens in this case.
		case ChatService.MSG_RECONNECT:
			Log.d(ChatService.TAG, "MQTT reConnect: " + extra.getString("arg1") + ","
					+ extra.getString("arg2") + "," + extra.getString("arg3"));

			
			break;

		case ChatService.MSG_MESSAGE_RECEIVED:
			// Messages reach messageHandler here only when the checked package is installed;
			// otherwise ConnectionCallback.messageArrived already handed them over before
			// broadcasting.
			if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
				
				final String destination = extra.getString("arg1");
				final String msg = extra.getString("arg2");
				Log.d(ChatService.TAG, "SDK Message received: " + destination + ", "
						+ msg);
				service.messageHandler.handleMessage(msg);
				
			}

			break;
		case ChatService.MSG_KEEP_ALIVE:
			// After starting the task, control falls through to default, which only breaks.
			Task.callInBackground(new KeepAliveTask(this, extra));
		default:
			break;
		}

	}
}
