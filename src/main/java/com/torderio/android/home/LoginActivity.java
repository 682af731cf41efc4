/*
 * Runs a sign-in handshake, first with another app and then with the server. onCreate shows a
 * loading dialog and starts an external activity with an intent carrying the API key.
 * onActivityResult takes the access token from the returned URI and sends it to the login API.
 * handleLoginResponse stores the session fields and requests the user profile. The loading dialog
 * stays up across these steps and is closed by whichever listener ends the flow. Each reply
 * listener ends in finish, either directly or once an error message is dismissed.
 */
package com.torderio.android.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.RalbetecApi;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.view.LoadingDialog;
import com.torderio.android.core.view.MessageDialog;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	static final String TAG = LoginActivity.class.getSimpleName(); // get class name
	AppPreferences session;

	Context context;
	LoadingDialog loadingDialog;
	RalbetecApi accountApi;

	/**
	 * The raw login reply is written to an encrypted file before it is parsed; the log lines carry
	 * fixed text, not the reply's contents.
	 */
	private Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			
			AppLog.info(getApplicationContext(), "Login listener success");
			AppLog.debug("Login response received");
			AppUtils.writeEncryptedFile(getPackageName(), response.toString(), "session.tordeRio");

			handleLoginResponse(response);
		}
	};

	private Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			
			AppLog.info(getApplicationContext(), "Login listener success");
			
			AppLog.debug("Request error: " + error.toString());
			
			// The loading dialog is closed before the error message opens, so both are not shown
			// at once.
			loadingDialog.dismiss();

			showErrorAndFinish("Server error");
		}
	};

	/**
	 * The activity finishes once the message is closed. A screen the player has already left
	 * shows none.
	 */
	private void showErrorAndFinish(String message) {
		if (isFinishing()) {
			return;
		}
		MessageDialog md = new MessageDialog(this, message);
		// The dismiss listener, not show(), ends the activity, so it stays open while the message
		// is visible.
		md.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		md.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		session = AppPreferences.getInstance().init(this);
		accountApi = RalbetecApi.getInstance().init(this);
		
		loadingDialog = new LoadingDialog(context);
		// Shown before the external screen starts. It stays open until a login or profile
		// listener, or a non-matching result, dismisses it.
		loadingDialog.show();
		
		try {
			String apiKey = AppUtils.getApiKey(this);
			// The API key travels as a query parameter of a custom-scheme URI. The request code 1
			// is what onActivityResult matches on.
			Intent sdkIntent = new Intent("com.ralbetec.torderio.app.login");
			sdkIntent.setData(Uri.parse("torderio://app?apiKey=" + apiKey));
			startActivityForResult(sdkIntent, 1);
		} catch (PackageManager.NameNotFoundException e) {
			// If the key cannot be read, nothing is started and the loading dialog stays shown.
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Proceeds only for request 1 with a RESULT_OK answer and a returned intent whose action
		// matches, compared without regard to case.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data.getAction().equalsIgnoreCase("com.torderio.android.sdk.login")) {
			
			// The token is read from the query string of the returned URI and passed on to the
			// login call.
			String accessToken = data.getData().getQueryParameter("accessToken");
			
			try {
				accountApi.loginTorderio(TAG, accessToken, loginListener,
						loginErrorListener);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// Cancelled, or another answer: there is no token to log in with.
			loadingDialog.dismiss();
			finish();
		}
	}
	
	/**
	 * Success needs status true and errorCode 0. On either outcome the closing events are posted;
	 * a failure finishes the activity once its message is closed, a success once the profile
	 * reply arrives.
	 */
	private void handleLoginResponse(JSONObject response) {

		// Both checks must pass: e.g. status true with errorCode 3 still takes the failure branch
		// and shows the server's message.
		boolean status = JsonParser.optBoolean(response, "status");
		int errorCode = JsonParser.optInt(response, "errorCode");
		String message = JsonParser.optString(response, "message", "");

		if (status && errorCode == 0) {

			// save session
			JSONObject dataObj = JsonParser.optJsonObject(response, "data");

			// save ralbetec data to file
			if (dataObj.has("ralbetec")) {
				// The account block is saved only when the reply contains it; otherwise nothing is
				// written to ACCOUNT_DATA_PATH.
				JSONObject ralbetecObj = JsonParser.optJsonObject(dataObj, "ralbetec");
				AppUtils.encryptAndSaveToPath(ralbetecObj.toString(), AppConfig.ACCOUNT_DATA_PATH);
			}

			JSONObject objData = JsonParser.optJsonObject(dataObj, "torderio");

			String accessToken = JsonParser.optString(objData, "access_token", "");
			String userId = JsonParser.optString(objData, "userId", "");
			String fullname = JsonParser.optString(objData, "fullname", "");
			String expires_in = JsonParser.optString(objData, "expires_in", "");

			// The session values are stored before the Welcome event, which reads the display name
			// back from the session.
			session.setAccessToken(accessToken);
			session.setUserId(userId);
			session.setDisplayName(fullname);
			session.setExpire(expires_in);
			session.markLoggedIn();

			session.setQuick(false);

			// subscription information
			JSONObject subscriptionObj = JsonParser.optJsonObject(objData, "subscription"); // subscription object
			String host = JsonParser.optString(subscriptionObj, "host", "");
			int port = JsonParser.optInt(subscriptionObj, "port");
			String encrypt = JsonParser.optString(subscriptionObj, "encrypt", "");
			String clientId = JsonParser.optString(subscriptionObj, "clientId", "");
			String publicKey = JsonParser.optString(subscriptionObj, "publicKey", "");

			// The profile listeners close the loading dialog and finish once the reply arrives.
			RalbetecApi.getUserProfile(TAG, userInfoListener, userInfoErrorListener);

			// The Welcome event carries the name just stored and whatever avatar the preferences
			// currently hold.
			EventBus.getDefault().post(new TordeRioEvent.Welcome(session.getDisplayName(), session.getAvatar()));
			
		} else {
			loadingDialog.dismiss();
			showErrorAndFinish(message);
		}

		// Posted after both branches, so subscribers are told to close the other screens whether
		// login succeeded or failed.
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		EventBus.getDefault().post(new TordeRioEvent.DismissLogin());
	}

	Response.Listener<JSONObject> userInfoListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			
			AppLog.debug(response.toString());
			
			// The dialog is closed before parsing, so a malformed reply cannot leave it showing.
			loadingDialog.dismiss();

			try {
				boolean status = response.getBoolean("status");
				int errorCode = response.getInt("errorCode");

				// Only a reply with status true and errorCode 0 is saved. getBoolean and getInt
				// throw JSONException when a key is missing, which skips the save but still
				// reaches finish.
				if (status && errorCode == 0) {
					AppUtils.writeEncryptedFile(context.getPackageName(), response.toString(), "user.tordeRio");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			finish();
		}
	};

	Response.ErrorListener userInfoErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			
			loadingDialog.dismiss();
			// On profile failure, the session stored earlier is kept, and the activity closes once
			// the error message is dismissed.
			showErrorAndFinish("Server error");
		}
	};
}
