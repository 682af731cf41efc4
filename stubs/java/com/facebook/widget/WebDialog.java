// Stands in for the Facebook SDK 3.x WebDialog: the requests dialog completes at once with a made-up request id.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog extends Dialog {
	private final OnCompleteListener listener;

	WebDialog(Context context, OnCompleteListener listener) { super(context); this.listener = listener; }

	@Override
	public void show() {
		Bundle values = new Bundle();
		values.putString("request", UUID.randomUUID().toString());
		if (listener != null) listener.onComplete(values, null);
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) { this.context = context; }

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) { this.listener = listener; return this; }
		public WebDialog build() { return new WebDialog(context, listener); }
	}
}
