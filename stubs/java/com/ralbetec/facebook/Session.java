// Stands in for the Facebook SDK 3.x Session (minified names): a local sign-in; opening for read ends OPENED with a made-up access token.
package com.ralbetec.facebook;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
	private static final String TOKEN_KEY = "com.ralbetec.facebook.Session.token";
	private static Session active;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String token;

	public Session(Context context) { }

	/** getActiveSession / setActiveSession. */
	public static Session k() { return active; }
	public static void a(Session session) { active = session; }

	/** restoreSession: the session that a(Session, Bundle) saved, or null. */
	public static Session a(Context context, StatusCallback callback, Bundle state) {
		String saved = state.getString(TOKEN_KEY);
		if (saved == null) return null;
		Session session = new Session(context);
		session.a(callback);
		session.token = saved;
		session.state = SessionState.OPENED;
		return session;
	}

	/** openActiveSession: a new active session, opened for read. */
	public static Session a(Activity activity, StatusCallback callback) {
		Session session = new Session(activity);
		a(session);
		session.a(new OpenRequest(null).b(callback));
		return session;
	}

	/** saveSession. */
	public static void a(Session session, Bundle state) {
		if (session != null && session.b()) state.putString(TOKEN_KEY, session.token);
	}

	public boolean b() { return state == SessionState.OPENED; }
	public boolean c() { return state == SessionState.CLOSED; }
	public String f() { return token; }

	/** closeAndClearTokenInformation. */
	public void j() { token = null; change(SessionState.CLOSED); }

	public void a(StatusCallback callback) { if (callback != null && !callbacks.contains(callback)) callbacks.add(callback); }
	public void b(StatusCallback callback) { callbacks.remove(callback); }

	/** openForRead. */
	public void a(OpenRequest request) {
		a(request.callback);
		token = UUID.randomUUID().toString().replace("-", "");
		change(SessionState.OPENED);
	}

	/** No login activity runs, so no result is this session's. */
	public boolean a(Activity activity, int requestCode, int resultCode, Intent data) { return false; }
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { return a(activity, requestCode, resultCode, data); }

	private void change(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) callback.a(this, newState, null);
	}

	/** call(...) under its minified name a(...); either may be implemented. */
	public interface StatusCallback {
		default void a(Session session, SessionState state, Exception exception) { call(session, state, exception); }
		default void call(Session session, SessionState state, Exception exception) { }
	}

	public static class OpenRequest {
		List<String> permissions;
		StatusCallback callback;

		public OpenRequest(Fragment fragment) { }

		public OpenRequest b(List<String> permissions) { this.permissions = permissions; return this; }
		public OpenRequest b(StatusCallback callback) { this.callback = callback; return this; }
	}
}
