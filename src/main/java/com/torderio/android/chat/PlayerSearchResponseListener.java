/*
 * Parses a player search reply into UserProfile objects, adds them to the fragment's searchResults
 * and refreshes searchAdapter. When the reply failed or matched nobody, it shows a localized
 * message instead. It follows PlayerListResponseListener but keeps no paging state.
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
 * Handles a search reply. Results are appended to searchResults, which onEditorAction cleared
 * before sending the request.
 */
final class PlayerSearchResponseListener implements Response.Listener<JSONObject> {
	/**
	 * The fragment supplies the views, lists and strings that every reply uses.
	 */
	PlayerSearchResponseListener(ChatPlayersFragment fragment) {
		super();

		this.fragment = fragment;
		
	}

	@Override
	public final void onResponse(JSONObject response) {
		AppLog.info(this.fragment.context, "search chat player request success");
		AppLog.debug(response.toString());
		// Loading ends before the status check, so a failure also hides the spinner.
		this.fragment.progressBar.setVisibility(View.GONE);
		this.fragment.listView.setVisibility(View.VISIBLE);
		boolean status = JsonParser.optBoolean(response, "status");
		int errorCode = JsonParser.optInt(response, "errorCode");
		if(status && errorCode == 0) {
			// No count or cursor is read here, so search results form a single page and loadMore
			// never asks for more of them.
			JSONArray players = JsonParser.optJsonArray(JsonParser.optJsonObject(response, "data"), "players");
			int size = players.length();
			for(int i = 0; i < size; ++i) {
				JSONObject ply = JsonParser.optJsonObject(players, i);
				UserProfile player = new UserProfile();
				// Same field mapping as the player list, except that totalFollower is never set
				// here.
				player.setUserId(JsonParser.optString(ply, "userId", ""));
				player.setAliasId(JsonParser.optString(ply, "aliasId", ""));
				player.setAliasNum(JsonParser.optString(ply, "aliasNum", ""));
				player.setFullname(JsonParser.optString(ply, "fullname", ""));
				player.setAvatar(JsonParser.optString(ply, "avatar", ""));
				player.setFollowed(JsonParser.optBoolean(ply, "followed"));
				player.setFollowedMe(JsonParser.optBoolean(ply, "followedMe"));
				this.fragment.searchResults.add(player);
			}
			// An empty result shows the no_player_found string. The adapter is not notified in
			// that case.
			if(this.fragment.searchResults.isEmpty()) {
				this.fragment.setEmptyMessage(this.fragment.listView, this.fragment.daoManager.getStringByKey("no_player_found", this.fragment.language));
				return;
			}

			this.fragment.searchAdapter.notifyDataSetChanged();
			// Without this return, the success path would fall through to the request_error
			// message below.
			return;
		}

		// Reached when status is false or errorCode is nonzero, for example status true with
		// errorCode 3.
		this.fragment.setEmptyMessage(this.fragment.listView, this.fragment.daoManager.getStringByKey("request_error", this.fragment.language));
	}

	private final ChatPlayersFragment fragment;
}
