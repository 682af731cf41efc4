/*
 * Receives the server's JSON reply to a Facebook login. It hides the fragment's loading dialog,
 * records a success or error login event, then hands the reply to the fragment's
 * handleLoginResponse for the shared handling.
 */
package com.torderio.android.home;

import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONObject;

final class FacebookLoginResponseListener implements Response.Listener<JSONObject> {
	
	final LoginTabFragment loginFragment;
	
	// Constructors
	FacebookLoginResponseListener(LoginTabFragment loginFragment){
		this.loginFragment = loginFragment;
	}
	
	// Methods
	@Override
	public final void onResponse(JSONObject object) {
		handleFacebookLoginResponse(object);
	}
	
	private void handleFacebookLoginResponse(JSONObject result) {
		AppLog.info(loginFragment.context, "Facebook login request success");
		loginFragment.loadingDialog.hideLoading();
		boolean status = JsonParser.optBoolean(result, "status");
		int error_code = JsonParser.optInt(result, "errorCode");
		// Success needs both status true and errorCode 0. For example, status true with errorCode
		// 3 is tracked as login_facebook_error. The reply is passed on in both cases.
		if (status && error_code == 0) {
			loginFragment.authClient.trackLogin("login_facebook_success");
		} else {
			loginFragment.authClient.trackLogin("login_facebook_error");
		}
		loginFragment.handleLoginResponse(result);
	}
}
