package com.torderio.android.chat.mqtt;

import android.util.Log;

import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

/** A failed subscription request is only logged; the next connect() asks again. */
final class ErrorResponseListener implements Response.ErrorListener {
	final ChatService service;

	ErrorResponseListener(ChatService service) {
		this.service = service;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Log.d(ChatService.TAG, "Subscription request failed: " + error);
	}
}
