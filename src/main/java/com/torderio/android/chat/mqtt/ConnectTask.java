/*
 * Background step that starts the asynchronous MQTT connect on the client doConnect() created,
 * with ConnectCallback receiving the result. An MqttException thrown at once is handled here
 * instead: an in-progress connect is only logged, and any other reason drops the client and
 * retries.
 */
package com.torderio.android.chat.mqtt;

import android.util.Log;

import com.torderio.android.chat.model.Subscription;
import com.torderio.android.core.bolts.Task;

import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

final class ConnectTask implements Callable {
	final ChatService service;
	private final MqttConnectOptions options;
	private final Subscription subscription;
	
	ConnectTask(ChatService service, MqttConnectOptions options, Subscription subscription) {
		this.service = service;
		this.options = options;
		this.subscription = subscription;
	}

	/**
	 * Always returns null; MqttException is caught here, so such failures do not fail the
	 * background task.
	 */
	private Task<Void> connectClient() throws Exception {
        try {
        	
            service.mqttClient.connect(options, null, new ConnectCallback(this, subscription));
        } catch (MqttException e) {
            service.subscribedTopics.clear();
            switch (e.getReasonCode()) {
                case MqttException.REASON_CODE_CONNECT_IN_PROGRESS:
                    Log.e(ChatService.TAG, "Connect already in progress: " + e.getMessage());
                    break;
                default:
                    e.printStackTrace();
                    Log.e(ChatService.TAG, "Connect failed: " + e.getMessage());

                    service.mqttClient = null;
                    service.retryCount++;
                    // Allows up to nine immediate retries through connect(), which fetches the
                    // subscription again; from the tenth failure on, retries wait for the
                    // 30-second alarm. Example: a failure with retryCount at 9 raises it to 10, so
                    // the alarm is used.
                    if (service.retryCount < 10) {
                        service.connect();
                    } else {
                        service.scheduleReconnect();
                    }

                    break;
            }
        }

        return null;
    }

    @Override
    public final Object call() throws Exception {
        return connectClient();
    }
}
