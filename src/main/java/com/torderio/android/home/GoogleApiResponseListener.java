/*
 * Runs when the Google API request succeeds. It logs the reply, then starts the server-side Google
 * login using the fragment's stored auth token. The outcome goes to the fragment's
 * googleLoginSuccessListener or googleLoginErrorListener.
 */
package com.torderio.android.home;

import android.content.pm.PackageManager.NameNotFoundException;

import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.volley.Response;

import org.json.JSONObject;

final class GoogleApiResponseListener implements Response.Listener<JSONObject> {
	
	final LoginTabFragment loginFragment;
	
	// Constructors
	GoogleApiResponseListener(LoginTabFragment loginFragment){
		this.loginFragment = loginFragment;
	}
	
	// Methods
	@Override
	public final void onResponse(JSONObject object) {
		handleGoogleApiResponse(object);
	}
	
	private void handleGoogleApiResponse(JSONObject result) {
		AppLog.info(loginFragment.context, "GoogleAPI request success");
		AppLog.debug(result.toString());
		try {
			// The reply body is only logged, and the login is built from loginFragment.authToken
			// instead. If NameNotFoundException is thrown, only a stack trace is printed and no
			// login request is sent.
			loginFragment.authClient.loginGoogle(LoginTabFragment.TAG, loginFragment.authToken, loginFragment.googleLoginSuccessListener, loginFragment.googleLoginErrorListener);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
