/*
 * Receives the server's JSON reply to a plain login request. It hides the loading dialog, records
 * login_success or login_error, and forwards the reply to the fragment's handleLoginResponse,
 * which does the shared handling.
 */
package com.torderio.android.home;

import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONObject;

final class LoginResponseListener implements Response.Listener<JSONObject> {
	
	final LoginTabFragment loginFragment;
	
	// Constructors
	LoginResponseListener(LoginTabFragment loginFragment){
		this.loginFragment = loginFragment;
	}
	
	// Methods
	@Override
	public final void onResponse(JSONObject object) {
		handleLoginResponse(object);
	}
	
	private void handleLoginResponse(JSONObject result) {
		AppLog.info(loginFragment.context, "Login request success");
		loginFragment.loadingDialog.hideLoading();
		boolean status = JsonParser.optBoolean(result, "status");
		int error_code = JsonParser.optInt(result, "errorCode");
		// A reply counts as success only when status is true and errorCode is 0. For example,
		// errorCode 5 with status true is tracked as login_error. Forwarding happens either way.
		if (status && error_code == 0) {
			loginFragment.authClient.trackLogin("login_success");
		} else {
			loginFragment.authClient.trackLogin("login_error");
		}
		loginFragment.handleLoginResponse(result);
	}
}
