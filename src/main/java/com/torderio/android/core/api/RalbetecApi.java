/*
 * Sends account, chat, clan, photo, score and tracking calls, almost all as a path and parameter
 * pairs handed to ApiClient.send, which adds the session's access token. The sign-in methods use
 * sendWithApiKey instead: they POST with the game's API key and throw NameNotFoundException when
 * it cannot be read. A few calls pass their own token to sendWithToken in place of the session's.
 * Many methods only forward to ApiClient or ApiManager, so one request can be reached from several
 * facades.
 */
package com.torderio.android.core.api;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import org.json.JSONObject;

import static com.torderio.android.core.api.ApiClient.GET;
import static com.torderio.android.core.api.ApiClient.POST;
import static com.torderio.android.core.api.ApiClient.send;
import static com.torderio.android.core.api.ApiClient.sendWithApiKey;

/** Account, chat and score calls of the SDK's backend. */
public final class RalbetecApi {
    private static RalbetecApi instance;

    public static RalbetecApi getInstance() {
        if (instance == null)
            instance = new RalbetecApi();
        return instance;
    }

    public RalbetecApi init(Context context) {
        ApiClient.getInstance().init(context);
        return this;
    }

    public static void cancelRequests(String tag) {
        // Cancels by tag on the shared queue, so it reaches requests from every facade.
        ApiClient.getInstance().cancelRequests(tag);
    }

    public static void getPhotos(String tag, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null cursor is sent as an empty value, which sendWithToken substitutes.
        send(GET, tag, "photos", listener, errorListener, "cursor", cursor);
    }

    public static void getUserProfile(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        ApiClient.getUserProfile(tag, listener, errorListener);
    }

    public static void getSubscriptions(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        ApiClient.getSubscriptions(tag, listener, errorListener);
    }

    public static void logout(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        ApiClient.logout(tag, listener, errorListener);
    }

    /** Exchanges the game SDK's token for a session, as loginTorderio does for the companion app's. */
    public static void getTorderioAccessToken(String gameSdkToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Sent without a tag, so it cannot be cancelled by tag.
        try {
            getInstance().loginTorderio(null, gameSdkToken, listener, errorListener);
        } catch (NameNotFoundException e) {
            // Turns the missing-key exception into an error callback, so the caller handles one
            // error path; errorListener must therefore be non-null here.
            errorListener.onErrorResponse(new VolleyError(e));
        }
    }

    public void getAliasChat(String tag, String chatUserId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // getAliasChat and getUserChat differ only in path, and both send chatUserId with the
        // session token.
        send(GET, tag, "chat/alias", listener, errorListener, "chatUserId", chatUserId);
    }

    public void getUserChat(String tag, String chatUserId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(GET, tag, "chat/user", listener, errorListener, "chatUserId", chatUserId);
    }

    public void getChat(String tag, String topicId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        ApiClient.getInstance().getChat(tag, topicId, listener, errorListener);
    }

    public void getChatHistory(String tag, String topicId, String pageKey, String beforeId, String afterId, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // topicId becomes part of the path as given, while the three paging values go as
        // parameters, each null sent as an empty string.
        send(GET, tag, "chat/" + topicId + "/history", listener, errorListener, "pageKey", pageKey, "beforeId", beforeId, "afterId", afterId);
    }

    public void getChatUsers(String tag, String topicId, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(GET, tag, "chat/users", listener, errorListener, "topicId", topicId, "cursor", cursor);
    }

    public void getRecentChats(String tag, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        ApiClient.getInstance().getRecentChats(tag, cursor, listener, errorListener);
    }

    public void getGameClans(String tag, String gameId, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(GET, tag, "game/clans", listener, errorListener, "gameId", gameId, "cursor", cursor);
    }

    public void getClans(String tag, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Forwards to ApiManager, which records the tag, so ApiManager.cancelAll also cancels this
        // request.
        ApiManager.getInstance().getClanList(tag, cursor, listener, errorListener);
    }

    public void getPlayers(String tag, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        ApiManager.getInstance().getPlayerList(tag, cursor, listener, errorListener);
    }

    public void loginWithPassword(String tag, String username, String password, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) throws NameNotFoundException {
        // A POST carrying the API key, so username and password travel in the body.
        sendWithApiKey(tag, "auth/login", listener, errorListener, "username", username, "password", password);
    }

    public void quickLogin(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) throws NameNotFoundException {
        // Sends no credentials of its own, only the API key and the current access token.
        sendWithApiKey(tag, "auth/quick", listener, errorListener);
    }

    public void loginFacebook(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
            throws NameNotFoundException {
        sendWithApiKey(tag, "auth/facebook", listener, errorListener, "token", token);
    }

    public void loginGoogle(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
            throws NameNotFoundException {
        sendWithApiKey(tag, "auth/google", listener, errorListener, "token", token);
    }

    public void loginTwitter(String tag, String token, String secret, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
            throws NameNotFoundException {
        sendWithApiKey(tag, "auth/twitter", listener, errorListener, "token", token, "secret", secret);
    }

    public void getGoogleUserInfo(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The passed token is sent as access_token instead of the session's, and no API key is
        // added.
        ApiClient.sendWithToken(GET, tag, "google/userinfo", token, listener, errorListener);
    }

    public void loginTorderio(String tag, String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
            throws NameNotFoundException {
        // The token goes in the "token" parameter, alongside whatever session token is stored.
        sendWithApiKey(tag, "auth/torderio", listener, errorListener, "token", accessToken);
    }

    public void register(String tag, String username, String password, String email, String fullName, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) throws NameNotFoundException {
        ApiClient.getInstance().register(tag, username, password, email, fullName, listener, errorListener);
    }

    /** Signs out the game SDK's account, whose token the update screen works with. */
    public void logoutGame(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Uses the same "auth/logout" path as logout, but with the game SDK token instead of the
        // session token.
        ApiClient.sendWithToken(POST, tag, "auth/logout", com.torderio.android.core.util.AppPreferences.getInstance().getGameSdkAccessToken(), listener, errorListener);
    }

    public void updateProfile(String tag, String json, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Uses the session token read at call time.
        updateProfile(tag, com.torderio.android.core.util.AppPreferences.getInstance().getAccessToken(), json, listener, errorListener);
    }

    public void updateProfileWithToken(String token, String json, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Untagged, so only the caller's token identifies the account and the request cannot be
        // cancelled by tag.
        updateProfile(null, token, json, listener, errorListener);
    }

    private void updateProfile(String tag, String token, String json, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The profile is sent as one JSON string in the "data" form parameter, not as a JSON body.
        ApiClient.sendWithToken(POST, tag, "profile/update", token, listener, errorListener, "data", json);
    }

    public void submitScore(String tag, String key, float score, long timestamp, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Numbers go as decimal text: score 12.5f becomes "12.5", 100f becomes "100.0", and
        // timestamp is the long's decimal digits.
        send(POST, tag, "score", listener, errorListener, "key", key, "score", String.valueOf(score), "timestamp", String.valueOf(timestamp));
    }

    public void trackClient(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A GET, so the passed token and the session's access_token both travel in the query
        // string.
        send(GET, tag, "track", listener, errorListener, "token", token);
    }

    public void trackAction(String name) {
        // trackAction, trackEvent and trackScreen differ only in the kind sent to ApiClient.track.
        ApiClient.track("action", name);
    }

    public void trackEvent(String name) {
        ApiClient.track("event", name);
    }

    public void trackLogin(String name) {
        // Posted with kind "login" through ApiClient.
        ApiClient.getInstance().trackLogin(name);
    }

    public void trackScreen(String name) {
        ApiClient.track("screen", name);
    }

    public void trackScreenView(String name) {
        // The same screen event as trackScreen.
        trackScreen(name);
    }
}
