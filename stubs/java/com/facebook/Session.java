// Stands in for the Facebook SDK 3.x Session: a local sign-in; opening for read ends OPENED with a made-up access token.
package com.facebook;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
	private static final String TOKEN_KEY = "com.facebook.Session.token";
	private static Session active;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String token;

	public Session(Context context) { }

	public static Session getActiveSession() { return active; }
	public static void setActiveSession(Session session) { active = session; }

	/** The session that saveSession saved, or null. */
	public static Session restoreSession(Context context, StatusCallback callback, Bundle state) {
		String saved = state.getString(TOKEN_KEY);
		if (saved == null) return null;
		Session session = new Session(context);
		session.addCallback(callback);
		session.token = saved;
		session.state = SessionState.OPENED;
		return session;
	}

	/** A new active session, opened for read. */
	public static Session openActiveSession(Activity activity, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(null).setCallback(callback));
		return session;
	}

	public static void saveSession(Session session, Bundle state) {
		if (session != null && session.isOpened()) state.putString(TOKEN_KEY, session.token);
	}

	public boolean isOpened() { return state == SessionState.OPENED; }
	public boolean isClosed() { return state == SessionState.CLOSED; }
	public String getAccessToken() { return token; }

	public void closeAndClearTokenInformation() { token = null; change(SessionState.CLOSED); }

	public void addCallback(StatusCallback callback) { if (callback != null && !callbacks.contains(callback)) callbacks.add(callback); }
	public void removeCallback(StatusCallback callback) { callbacks.remove(callback); }

	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		token = UUID.randomUUID().toString().replace("-", "");
		change(SessionState.OPENED);
	}

	/** No login activity runs, so no result is this session's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { return false; }

	private void change(SessionState newState) {
		state = newState;
		// Callbacks run at once on the calling thread, so a callback passed to openActiveSession
		// has already seen OPENED before that method returns; the SDK delivers state changes
		// through a handler instead.
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) callback.call(this, newState, null);
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		List<String> permissions;
		StatusCallback callback;

		public OpenRequest(Fragment fragment) { }

		/**
		 * The permissions are stored but never read, so none is asked for or granted, unlike the
		 * SDK.
		 */
		public OpenRequest setPermissions(List<String> permissions) { this.permissions = permissions; return this; }
		public OpenRequest setCallback(StatusCallback callback) { this.callback = callback; return this; }
	}
}
