package com.torderio.android.chat.mqtt;

import android.util.Log;

final class PublishCallback implements b.b.a.a.a.a_2 {
	final MessageReceiver receiver;
	private final String callbackId;
	
	PublishCallback(MessageReceiver receiver, String callbackId) {
		this.receiver = receiver;
		this.callbackId = callbackId;
	}

	@Override
	public final void a(Throwable e) {
		Log.d(ChatService.TAG, "Publish fail onFailure");
	
		receiver.service.broadcast(ChatService.MSG_PUBLISH_FAILED, callbackId, null);
	}

	@Override
	public final void a() {
		receiver.service.broadcast(ChatService.MSG_MESSAGE_SENT, callbackId, null);
	}
}
