package com.torderio.android.home;

import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.view.MessageDialog;
import com.torderio.android.core.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuickLoginResponseListener implements Response.Listener<JSONObject> {
	
	final LoginTabFragment loginFragment;
	
	// Constructors
	QuickLoginResponseListener(LoginTabFragment loginFragment){
		this.loginFragment = loginFragment;
	}
	
	// Methods
	@Override
	public final void onResponse(JSONObject object) {
		handleQuickLoginResponse(object);
	}
	
	private void handleQuickLoginResponse(JSONObject result) {
		AppLog.info(loginFragment.context, "quick login request success");
		loginFragment.loadingDialog.hideLoading();
		boolean status = JsonParser.optBoolean(result, "status");
		// This reply uses the key error_code, not errorCode as the other logins do.
		int error_code = JsonParser.optInt(result, "error_code");
		if (status && error_code == 0) {
    		// The user data is the first element of the data array, with user_id, username and a
    		// nested token object. Unlike full login, a refresh token is stored and the session is
    		// marked quick. Only FinishTordeRioActivity is posted. Failure shows a generic message
    		// rather than server text.
    		JSONArray data = JsonParser.optJsonArray(result, "data");
    		JSONObject dataObj = JsonParser.optJsonObject(data, 0);
    		JSONObject tokenObj = JsonParser.optJsonObject(dataObj, "token");
    		loginFragment.session.markLoggedIn();
    		loginFragment.session.setQuick(true);
    		loginFragment.session.setUserId(JsonParser.optString(dataObj, "user_id", ""));
    		loginFragment.session.setDisplayName(JsonParser.optString(dataObj, "username", ""));
    		loginFragment.session.setAccessToken(JsonParser.optString(tokenObj, "access_token", ""));
    		loginFragment.session.setRefreshToken(JsonParser.optString(tokenObj, "refresh_token", ""));
    		loginFragment.session.setExpire(JsonParser.optString(tokenObj, "expires_in", ""));
    		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
        } else {
			new MessageDialog(loginFragment.context, loginFragment.daoManager.getStringByKey("msg_cant_connect_server", loginFragment.locale)).show();
        }
	}
}
