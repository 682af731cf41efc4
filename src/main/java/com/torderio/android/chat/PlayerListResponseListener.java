/*
 * Parses a successful player-list reply into UserProfile objects, appends them to the fragment's
 * players list, saves the paging count and cursor on the fragment, and refreshes playerAdapter. On
 * failure, or when no players have loaded at all, it shows a localized message instead. It works
 * only through ChatPlayersFragment's fields and views.
 */
package com.torderio.android.chat;

import android.view.View;

import com.torderio.android.core.model.UserProfile;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles one page of the player list. It stores count and cursor for the next loadMore and
 * appends players after those from earlier pages.
 */
final class PlayerListResponseListener implements Response.Listener<JSONObject> {

	/**
	 * Holds the fragment whose fields every callback reads and writes.
	 */
	PlayerListResponseListener(ChatPlayersFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onResponse(JSONObject response) {
		AppLog.info(this.fragment.context, "get list chat player request success");
		AppLog.debug(response.toString());
		// The spinner is hidden and the list shown before status is checked, so even a failed
		// reply ends the loading state.
		this.fragment.progressBar.setVisibility(View.GONE);
		this.fragment.listView.setVisibility(View.VISIBLE);
		// A reply counts as success only when status is true and errorCode is 0. Anything else
		// shows request_error.
		boolean status = JsonParser.optBoolean(response, "status");
		int errorCode = JsonParser.optInt(response, "errorCode");
		if (status && errorCode == 0) {
			JSONObject data = JsonParser.optJsonObject(response, "data");
			// loadMore compares this with PAGE_SIZE. With PAGE_SIZE 10, a count of 10 lets the
			// next scroll end fetch more, while 7 ends paging.
			this.fragment.totalCount = JsonParser.optInt(data, "count");
			// A missing cursor is stored as the empty string.
			this.fragment.cursor = JsonParser.optString(data, "cursor", "");
			JSONArray players = JsonParser.optJsonArray(data, "players");
			int size = players.length();
			int i = 0;
			while(i < size) {
				JSONObject ply = JsonParser.optJsonObject(players, i);
				// Missing string fields become empty strings. totalFollower is read here but not
				// by the search listener.
				UserProfile player = new UserProfile();
				player.setUserId(JsonParser.optString(ply, "userId", ""));
				player.setAliasId(JsonParser.optString(ply, "aliasId", ""));
				player.setAliasNum(JsonParser.optString(ply, "aliasNum", ""));
				player.setFullname(JsonParser.optString(ply, "fullname", ""));
				player.setAvatar(JsonParser.optString(ply, "avatar", ""));
				player.setFollowed(JsonParser.optBoolean(ply, "followed"));
				player.setFollowedMe(JsonParser.optBoolean(ply, "followedMe"));
				player.setTotalFollower(JsonParser.optInt(ply, "totalFollower"));
				// Players are appended rather than replaced, so the fragment's list keeps earlier
				// pages in order.
				this.fragment.players.add(player);
				++i;
			}

			// This checks the whole accumulated list, so an empty later page does not replace
			// players already shown with the empty message.
			if(this.fragment.players.isEmpty()) {
				this.fragment.setEmptyMessage(this.fragment.listView, this.fragment.daoManager.getStringByKey("no_player_found", this.fragment.language));
				return;
			}

			// Only playerAdapter is notified, and that call is what makes the new page visible.
			this.fragment.playerAdapter.notifyDataSetChanged();
		} else {
			this.fragment.setEmptyMessage(this.fragment.listView, this.fragment.daoManager.getStringByKey("request_error", this.fragment.language));
		}
	}

    private final ChatPlayersFragment fragment;
}
