/*
 * Sends player, clan and leaderboard queries as GETs through ApiClient.send, so each carries the
 * session token. Every non-null tag used is remembered so that cancelAll can drop all of this
 * facade's pending requests at once. The tracking methods only forward to RalbetecApi or
 * ApiClient, where each becomes an untagged POST. init only hands the context on to ApiClient.
 */
package com.torderio.android.core.api;

import android.content.Context;

import com.torderio.android.core.volley.Response;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import static com.torderio.android.core.api.ApiClient.GET;
import static com.torderio.android.core.api.ApiClient.send;

/** Players, clans and leaderboards of the SDK's backend. */
public final class ApiManager {
    private static ApiManager instance;
    /**
     * Collects every distinct non-null tag passed to get(). Entries stay until cancelAll runs,
     * even after their requests have been answered.
     */
    private final Set<String> tags = new HashSet<>();

    public static ApiManager getInstance() {
        if (instance == null)
            instance = new ApiManager();
        return instance;
    }

    public ApiManager init(Context context) {
        ApiClient.getInstance().init(context);
        return this;
    }

    /** Cancels every request sent through this facade that has not been answered yet. */
    public void cancelAll() {
        // Because the queue cancels by tag, this also drops requests sent elsewhere with the same
        // tag, for instance through ApiClient.
        for (String tag : tags)
            VolleyManager.getRequestQueue().cancelAll(tag);
        // Clearing the set means a second cancelAll with no new requests in between cancels
        // nothing.
        tags.clear();
    }

    private void get(String tag, String path, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String... kv) {
        // Untagged requests are still sent, but cancelAll cannot reach them.
        if (tag != null)
            tags.add(tag);
        send(GET, tag, path, listener, errorListener, kv);
    }

    public void getPlayerList(String tag, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, "players", listener, errorListener, "cursor", cursor);
    }

    public void searchPlayers(String tag, String query, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, "players/search", listener, errorListener, "query", query);
    }

    public void getClanList(String tag, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, "clans", listener, errorListener, "cursor", cursor);
    }

    public void getClans(String tag, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // An alias; RalbetecApi.getClans also ends up here, so its tag is recorded too.
        getClanList(tag, cursor, listener, errorListener);
    }

    public void searchClans(String tag, String query, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, "clans/search", listener, errorListener, "query", query);
    }

    public void getLeaderboards(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, "leaderboards", listener, errorListener);
    }

    public void getLeaderboardPlayers(String tag, String boardId, String period, String order, String cursor, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        get(tag, "leaderboard/players", listener, errorListener, "boardId", boardId, "period", period, "order", order, "cursor", cursor);
    }

    public void getLeaderboardFriends(String tag, String boardId, String period, String order, String cursor, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        get(tag, "leaderboard/friends", listener, errorListener, "boardId", boardId, "period", period, "order", order, "cursor", cursor);
    }

    public void trackAction(String name) {
        // Sent as kind "action" through ApiClient.track, with no listener.
        RalbetecApi.getInstance().trackAction(name);
    }

    public void trackEvent(String name) {
        RalbetecApi.getInstance().trackEvent(name);
    }

    public void trackLogin(String name) {
        // Goes straight to ApiClient, where it is posted as kind "login".
        ApiClient.getInstance().trackLogin(name);
    }

    public void trackScreen(String name) {
        // trackScreen, trackScreenView and setCurrentScreen all send the same "screen" event.
        RalbetecApi.getInstance().trackScreen(name);
    }

    public void trackScreenView(String name) {
        RalbetecApi.getInstance().trackScreen(name);
    }

    public void setCurrentScreen(String name) {
        RalbetecApi.getInstance().trackScreen(name);
    }
}
