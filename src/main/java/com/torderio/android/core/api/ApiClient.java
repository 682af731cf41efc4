/*
 * Builds and queues the SDK's backend requests. Each call collects its parameters and the access
 * token into one map, adds them to the URL for GET, gives them to JsonRequest.getParams in every
 * case, and puts the request on VolleyManager's queue, whose parsed JSON reply reaches the
 * caller's listeners. init must run before anything that needs the API key, because it stores the
 * static context that key is read from. Tags let cancelRequests drop pending requests. fetchString
 * and readBody are a separate blocking path that skips the queue and returns plain text.
 */
package com.torderio.android.core.api;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.volley.NetworkResponse;
import com.torderio.android.core.volley.Request;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.core.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's API requests: each goes to AppConfig.BASE_URL plus a path, carries the session's
 * access token, and hands the JSON reply to the caller's listeners. The other facades send through it.
 */
public final class ApiClient {
    /**
     * Passed straight to Request as the method, and compared in sendWithToken to decide whether
     * the parameters also go into the URL.
     */
    static final int GET = 0, POST = 1;
    private static ApiClient instance;
    /**
     * Set only by init. sendWithApiKey and getGame read it to look up the API key, so both rely on
     * init having run first.
     */
    static Context context;

    public static ApiClient getInstance() {
        if (instance == null)
            instance = new ApiClient();
        return instance;
    }

    public ApiClient init(Context ctx) {
        // Prefers the application context, so the static field does not hold an activity; it falls
        // back to ctx itself when that is null.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        AppPreferences.getInstance().init(ctx);
        // VolleyManager.init only builds the queue on its first call, so calling init again keeps
        // the existing queue and its pending requests.
        VolleyManager.init(ctx);
        return this;
    }

    /** Sends with the session's token; kv holds parameter names and values in turn. */
    static void send(int method, String tag, String path, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String... kv) {
        sendWithToken(method, tag, path, AppPreferences.getInstance().getAccessToken(), listener, errorListener, kv);
    }

    static void sendWithToken(int method, String tag, String path, String token, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, String... kv) {
        final Map<String, String> params = new HashMap<>();
        // A missing token is still sent, as an empty value, so every request carries the
        // access_token key.
        params.put("access_token", token == null ? "" : token);
        // Pairs are read two at a time, and a trailing unpaired key is dropped. With kv of length
        // 3, i=0 stores kv[0]=kv[1], then 2+1<3 fails, so kv[2] is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2)
            params.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        // For GET, path "chats" with kv {"cursor", null} gives BASE_URL + "chats?" followed by
        // access_token=… and cursor= in HashMap order, which is not fixed. For POST the URL stays
        // bare.
        String url = AppConfig.BASE_URL + path + (method == GET ? "?" + encode(params) : "");
        JsonRequest request = new JsonRequest(method, url, params, listener, errorListener);
        // The tag may be null; such a request cannot be singled out later by cancelRequests.
        request.setTag(tag);
        VolleyManager.getRequestQueue().add(request);
    }

    /** Login-family requests also carry the game's API key from the host's manifest. */
    static void sendWithApiKey(String tag, String path, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String... kv)
            throws NameNotFoundException {
        // copyOf pads with two null slots that are filled next. With kv of length 4, the result
        // has length 6 and indices 4 and 5 hold the api_key pair.
        String[] all = java.util.Arrays.copyOf(kv, kv.length + 2);
        all[kv.length] = "api_key";
        // getApiKey can throw NameNotFoundException, which leaves the method before anything is
        // queued, so the listeners are never called.
        all[kv.length + 1] = AppUtils.getApiKey(context);
        send(POST, tag, path, listener, errorListener, all);
    }

    static void track(String kind, String name) {
        // Both listeners are null, so the reply is discarded by deliverResponse's null check and
        // the caller never learns the outcome.
        send(POST, "track", "events", null, null, "kind", kind, "name", name);
    }

    static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs are joined with "&", skipped before the first one, and both key and value are
            // URL-encoded.
            for (Map.Entry<String, String> e : params.entrySet())
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        } catch (IOException e) {
            // UTF-8 is always supported, so this catch only satisfies the checked exception
            // declared by URLEncoder.encode.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** A request whose reply body is a JSON object. */
    static final class JsonRequest extends Request<JSONObject> {
        private final Map<String, String> params;
        private final Response.Listener<JSONObject> listener;

        JsonRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            // Caching is turned off, so each call reaches the network rather than being answered
            // from the queue's disk cache.
            setShouldCache(false);
            this.params = params;
            this.listener = listener;
        }

        @Override
        protected Map<String, String> getParams() {
            return params;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // The body is decoded with the charset named in the response headers.
                String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                // Any failure, whether a bad charset, text that is not JSON, or JSON that is not
                // an object, reaches the error listener as a VolleyError.
                return Response.error(new VolleyError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // The null check lets callers such as track send without a listener.
            if (listener != null)
                listener.onResponse(response);
        }
    }

    /** Synchronous GET; returns the body as text, or null when the request fails. */
    public static String fetchString(String url) {
        try {
            // Runs on the calling thread and blocks until the reply is read, so callers must
            // already be off the main thread, as StringsDownloadTask is.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                return readBody(conn);
            } finally {
                // Runs even when reading throws, so the connection is released on every path.
                conn.disconnect();
            }
        } catch (IOException e) {
            // Failures are printed, not thrown. A null result therefore covers both failed
            // connections and replies that have no body stream.
            e.printStackTrace();
            return null;
        }
    }

    /** The reply's body as text (the error body for an HTTP error), or null when there is none. */
    public static String readBody(HttpURLConnection conn) throws IOException {
        // Codes of 400 and above read the error stream, so a 404 with a body returns that body and
        // a non-null result does not mean success. try-with-resources skips close when the stream
        // is null.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            if (in == null)
                return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            AppConfig.copyStream(in, body);
            // The bytes are always decoded as UTF-8, whatever the reply's headers say.
            return body.toString("UTF-8");
        }
    }

    public static void detectLanguage(String text, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Sent without a tag, so cancelRequests cannot pick it out; the same holds for
        // logTranslation and getEmojis.
        send(GET, null, "translate/detect", listener, errorListener, "text", text);
    }

    /** Translates into the SDK's current language. */
    public static void translateText(String tag, String text, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The target language is read at call time, so a change of language takes effect from the
        // next call.
        send(GET, tag, "translate", listener, errorListener, "text", text, "target", AppPreferences.getInstance().getLang());
    }

    public void logTranslation(String source, String target, String original, String translated, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        send(POST, null, "translate/log", listener, errorListener, "source", source, "target", target, "original", original, "translated", translated);
    }

    /** Carries the host's API key, as the login-family requests do, so that the answer names this game. */
    public static void getGame(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String apiKey = null;
        try {
            // A failed lookup is swallowed, leaving apiKey null, which sendWithToken sends as an
            // empty api_key value.
            apiKey = AppUtils.getApiKey(context);
        } catch (NameNotFoundException ignored) {
        }
        // Unlike sendWithApiKey, this is a GET, so the key and token travel in the query string.
        send(GET, tag, "game", listener, errorListener, "api_key", apiKey);
    }

    public static void getUserProfile(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Only the session token is sent, so the reply concerns whoever that token belongs to.
        send(GET, tag, "profile", listener, errorListener);
    }

    public static void logout(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(POST, tag, "auth/logout", listener, errorListener);
    }

    public static void getSubscriptions(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(GET, tag, "subscriptions", listener, errorListener);
    }

    public void cancelRequests(String tag) {
        // Cancels by tag across the whole shared queue, so requests sent with the same tag through
        // ApiManager or RalbetecApi are dropped too.
        VolleyManager.getRequestQueue().cancelAll(tag);
    }

    public void getChat(String tag, String topicId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(GET, tag, "chat", listener, errorListener, "topicId", topicId);
    }

    public void getTopicInfo(String tag, String topicId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Sends exactly the same request as getChat.
        getChat(tag, topicId, listener, errorListener);
    }

    public void getRecentChats(String tag, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(GET, tag, "chats", listener, errorListener, "cursor", cursor);
    }

    public void getEmojis(String chatId, String stickerId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(GET, null, "stickers/emojis", listener, errorListener, "chatId", chatId, "stickerId", stickerId);
    }

    public void getUserStickers(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(GET, tag, "stickers", listener, errorListener);
    }

    public void getGamePlayers(String tag, String gameId, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(GET, tag, "game/players", listener, errorListener, "gameId", gameId, "cursor", cursor);
    }

    public void register(String tag, String username, String password, String email, String fullName, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) throws NameNotFoundException {
        // Goes through sendWithApiKey, so registration is a POST that also carries the API key and
        // fails with NameNotFoundException when the key cannot be read.
        sendWithApiKey(tag, "auth/register", listener, errorListener, "username", username, "password", password, "email", email, "fullName", fullName);
    }

    public void trackLogin(String name) {
        // Recorded as a fire-and-forget POST to "events" with kind "login".
        track("login", name);
    }
}
