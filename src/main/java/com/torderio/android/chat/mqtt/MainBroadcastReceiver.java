package com.torderio.android.chat.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receiver of the SDK's "com.ralbetec.torderio.MESSAGE" broadcasts; each subclass handles them in onMessageReceived. */
public abstract class MainBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		onMessageReceived(context, intent);
	}

	public abstract void onMessageReceived(Context context, Intent intent);
}
