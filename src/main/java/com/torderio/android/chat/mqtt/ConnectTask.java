package com.torderio.android.chat.mqtt;

import android.util.Log;

import b.b.a.a.a.j;
import b.b.a.a.a.l;

import com.torderio.android.chat.model.Subscription;
import com.torderio.android.core.bolts.Task;

import java.util.concurrent.Callable;

final class ConnectTask implements Callable {
	final ChatService service;
	private final j options;
	private final Subscription subscription;
	
	ConnectTask(ChatService service, j options, Subscription subscription) {
		this.service = service;
		this.options = options;
		this.subscription = subscription;
	}

	private Task<Void> subscribeAndConnect() throws Exception {
        try {
        	
            service.mqttClient.a(options, new ConnectCallback(this, subscription));
        } catch (l e) {
            service.subscribedTopics.clear();
            switch (e.a()) {
                case 32110:
                    Log.e(ChatService.TAG, "g " + e.getMessage());
                    break;
                default:
                    e.printStackTrace();
                    Log.e(ChatService.TAG, "f " + e.getMessage());

                    service.mqttClient = null;
                    service.retryCount++;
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
        return subscribeAndConnect();
    }
}
