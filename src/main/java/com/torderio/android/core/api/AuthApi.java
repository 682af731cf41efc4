/*
 * Gives sign-in calls their own facade. Every method forwards unchanged to RalbetecApi, except
 * trackLogin, which goes to ApiClient. The login methods end in sendWithApiKey, so they require
 * init to have stored a context and throw NameNotFoundException when the API key cannot be read.
 */
package com.torderio.android.core.api;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import com.torderio.android.core.volley.Response;

import org.json.JSONObject;

/** The sign-in calls, sent through RalbetecApi. */
public final class AuthApi {
    private static AuthApi instance;

    public static AuthApi getInstance() {
        if (instance == null)
            instance = new AuthApi();
        return instance;
    }

    public AuthApi init(Context context) {
        ApiClient.getInstance().init(context);
        return this;
    }

    /**
     * Static and unable to throw, unlike the login methods, because the request uses the passed
     * token in place of the session's and adds no API key.
     */
    public static void getGoogleUserInfo(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        RalbetecApi.getInstance().getGoogleUserInfo(tag, token, listener, errorListener);
    }

    public void loginFacebook(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
            throws NameNotFoundException {
        // The exception comes from the API key lookup, before any request is queued.
        RalbetecApi.getInstance().loginFacebook(tag, token, listener, errorListener);
    }

    public void quickLogin(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) throws NameNotFoundException {
        RalbetecApi.getInstance().quickLogin(tag, listener, errorListener);
    }

    public void loginWithPassword(String tag, String username, String password, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) throws NameNotFoundException {
        RalbetecApi.getInstance().loginWithPassword(tag, username, password, listener, errorListener);
    }

    public void loginTwitter(String tag, String token, String secret, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
            throws NameNotFoundException {
        RalbetecApi.getInstance().loginTwitter(tag, token, secret, listener, errorListener);
    }

    public void loginGoogle(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
            throws NameNotFoundException {
        RalbetecApi.getInstance().loginGoogle(tag, token, listener, errorListener);
    }

    /**
     * Posts a "login" tracking event that has no listener.
     */
    public void trackLogin(String name) {
        ApiClient.getInstance().trackLogin(name);
    }
}
