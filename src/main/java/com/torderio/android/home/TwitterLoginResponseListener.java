/*
 * Receives the server's JSON reply to a Twitter login. It hides the loading dialog, tracks
 * login_twitter_success or login_twitter_error, then gives the reply to the fragment's
 * handleLoginResponse for the shared handling.
 */
package com.torderio.android.home;

import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONObject;

final class TwitterLoginResponseListener implements Response.Listener<JSONObject> {
	
	final LoginTabFragment loginFragment;
	
	// Constructors
	TwitterLoginResponseListener(LoginTabFragment loginFragment){
		this.loginFragment = loginFragment;
	}
	
	// Methods
	@Override
	public final void onResponse(JSONObject object) {
		handleTwitterLoginResponse(object);
	}
	
	private void handleTwitterLoginResponse(JSONObject result) {
		AppLog.info(loginFragment.context, "Twitter login request success");
		loginFragment.loadingDialog.hideLoading();
		boolean status = JsonParser.optBoolean(result, "status");
		int error_code = JsonParser.optInt(result, "errorCode");
		// Success requires status true together with errorCode 0. For example, status true with
		// errorCode 2 is recorded as login_twitter_error. The fragment receives the reply
		// regardless of the outcome.
		if (status && error_code == 0) {
			loginFragment.authClient.trackLogin("login_twitter_success");
		} else {
			loginFragment.authClient.trackLogin("login_twitter_error");
		}
		loginFragment.handleLoginResponse(result);
	}
}
