/*
 * Receives the server's JSON reply to a Google login. It hides the loading dialog, tracks
 * login_google_success or login_google_error, then passes the reply to the fragment's
 * handleLoginResponse.
 */
package com.torderio.android.home;

import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONObject;

final class GoogleLoginResponseListener implements Response.Listener<JSONObject> {
	
	final LoginTabFragment loginFragment;
	
	// Constructors
	GoogleLoginResponseListener(LoginTabFragment loginFragment){
		this.loginFragment = loginFragment;
	}
	
	// Methods
	@Override
	public final void onResponse(JSONObject object) {
		handleGoogleLoginResponse(object);
	}
	
	private void handleGoogleLoginResponse(JSONObject result) {
		AppLog.info(loginFragment.context, "Google login request success");
		loginFragment.loadingDialog.hideLoading();
		boolean status = JsonParser.optBoolean(result, "status");
		int error_code = JsonParser.optInt(result, "errorCode");
		// Both checks must pass: status true and errorCode 0. A reply with status false, or with
		// any nonzero errorCode, is tracked as an error but is still handed on.
		if (status && error_code == 0) {
			loginFragment.authClient.trackLogin("login_google_success");
		} else {
			loginFragment.authClient.trackLogin("login_google_error");
		}
		loginFragment.handleLoginResponse(result);
	}
}
