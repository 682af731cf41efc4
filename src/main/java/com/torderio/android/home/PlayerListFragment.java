/*
 * Builds, in code, a paged player list under a status line, with an invite-friends header row and
 * a centered spinner shown until the first reply. onViewCreated resets the list and the cursor and
 * requests the first page from accountManager. playersCallback turns each player into a
 * UserProfile appended to the list it shares with FollowAdapter, and saves the page count and
 * cursor that loadMore needs. When no players have loaded, or the request fails, a centered
 * TextView is added to the list's parent and set as the list's empty view. Tapping a player opens
 * an alias or user deep link in an installed app or else the website, and the header posts an
 * invite event.
 */
package com.torderio.android.home;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.listener.ListScrollListener;
import com.torderio.android.core.model.UserProfile;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.home.adapters.FollowAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows players in pages, below a header row for inviting friends. Tapping a player opens an alias
 * or user profile in the TordeRio app if installed, otherwise the website.
 */
public class PlayerListFragment extends BaseListFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, ListScrollListener.ScrollEndListener {
	
	/**
	 * Used as a log name and also passed as the first argument of each getPlayers call.
	 */
	private static final String TAG = PlayerListFragment.class.getSimpleName();
	/**
	 * Paging continues only after a page of exactly this many players; a page of 6 ends it.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Keys of the getPlayers response: status and errorCode at the top level, and cursor and total
	 * inside data.
	 */
	private static final String STATUS_KEY = "status";
	private static final String ERROR_CODE_KEY = "errorCode";
	private static final String DATA_KEY = "data";
	private static final String CURSOR_KEY = "cursor";
	private static final String TOTAL_KEY = "total";

	private static final String DEFAULT_TEXT_COLOR = "#c7c7cc";
	/**
	 * Color of the message views built in the callbacks when there are no players or the request
	 * fails.
	 */
	private static final String EMPTY_TEXT_COLOR = "#8e8e93";
	
	TextView statusText;
	ListView playerList;
	ProgressBar progressBar;
	
	private View inviteView;
	
	/**
	 * A copy of language taken in onCreateView; each string lookup here, in the callbacks too,
	 * uses this copy.
	 */
	String languageCode;
	
	/**
	 * The same instance is given to playerAdapter, so appending here and notifying the adapter
	 * updates the rows.
	 */
	ArrayList<UserProfile> players;
	FollowAdapter playerAdapter;
	
	public static PlayerListFragment newInstance() {
		return new PlayerListFragment();
    }
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Taken first because the header label below already needs it.
		languageCode = language;
		RelativeLayout view = new RelativeLayout(context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);

		// Progress bar
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPx(context, 24), DeviceUtils.dpToPx(context, 24));
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressParams);
		// The spinner shows while the status line and list stay INVISIBLE until a reply reveals
		// them.
		progressBar.setVisibility(View.VISIBLE);
		
		statusText = new TextView(context);
		// The list's BELOW rule refers to this id, so without it the list would not sit under the
		// status line.
		DrawableUtils.setUniqueId(statusText);
		statusText.setTextSize(14f);
		statusText.setTextColor(Color.parseColor(DEFAULT_TEXT_COLOR));
		statusText.setGravity(Gravity.CENTER_VERTICAL);
		statusText.setVisibility(View.INVISIBLE);
		statusText.setPadding(DeviceUtils.dpToPx(context, 8), 0, 0, 0);
		ViewGroup.LayoutParams statusParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 36));
		statusText.setLayoutParams(statusParams);
		
		// list header view
		String sendInviteMsg = daoManager.getStringByKey("invite_friends", languageCode);
		inviteView = createRowView(sendInviteMsg);
		// onClick matches the header by view id, so the row needs an id of its own.
		AppUtils.assignViewId(inviteView);
		inviteView.setClickable(true);
		inviteView.setOnClickListener(this);
		
		playerList = new ListView(context);
		// set unique id
		DrawableUtils.setUniqueId(playerList);
		playerList.setDivider(null);
		playerList.setCacheColorHint(0);
		// The header takes position 0, so players start at list position 1.
		playerList.addHeaderView(inviteView);
		playerList.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams notiListParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		notiListParams.addRule(RelativeLayout.BELOW, statusText.getId());
		playerList.setLayoutParams(notiListParams);
		playerList.setOnItemClickListener(this);
		// This fragment is the ScrollEndListener; loadMore below requests further pages.
		playerList.setOnScrollListener(new ListScrollListener(this));
		
		view.addView(progressBar);
		view.addView(statusText);
		view.addView(playerList);
		return view;
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// A fresh list and adapter on each view creation, so a rebuilt view starts empty.
		players = new ArrayList<UserProfile>();
		playerAdapter = new FollowAdapter(context, players);
		playerList.setAdapter(playerAdapter);
		
		// load the first page of players, also when the view is rebuilt
		cursor = "";
		// An empty cursor asks for the first page, and the reply goes to playersCallback or
		// errorCallback.
		accountManager.getPlayers(TAG, cursor, playersCallback, errorCallback);
	}
	
	@Override
	public void onClick(View v) {
		// Matched by id, using the id given to inviteView in onCreateView.
		if (v.getId() == inviteView.getId()) {
			com.torderio.android.core.event.EventBus.getDefault().post(new TordeRioEvent.InviteUserPlayGame());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
			// getItemAtPosition maps through the header, so position 1 yields the first player.
			UserProfile user = (UserProfile) parent.getItemAtPosition(position);
			try {
				String url = null;
				// A non-empty alias id selects the alias link, while an empty one, which is what
				// the parser stores when the field is missing, falls through to the user link. In
				// the user link the player goes in userId and the signed-in user in meId, while
				// the alias link puts the signed-in user in userId.
				if (!TextUtils.isEmpty(user.getAliasId())) {
					// alias profile
					url = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s", 
							encodeParam(user.getAliasId()), encodeParam(user.getDisplayName()), encodeParam(AppUtils.getApiKey(context)), encodeParam(sessionManager.getUserId()));
				} else {
					// user profile
					url = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s", 
							encodeParam(user.getUserId()), encodeParam(user.getDisplayName()), encodeParam(AppUtils.getApiKey(context)), encodeParam(sessionManager.getUserId()));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				// Limiting the intent to that package keeps any other app that handles the same
				// scheme from receiving the link.
				intent.setPackage("com.ralbetec.torderio");
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			AppUtils.openTorderioWebsite(context);
		}
	}
	
	/**
	 * String.valueOf turns null into the text "null", and Uri.encode escapes characters such as &
	 * and =, so a display name cannot split the query.
	 */
	private static String encodeParam(Object value) {
		return Uri.encode(String.valueOf(value));
	}
	
	private Response.Listener<JSONObject> playersCallback = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			AppLog.info(context, "Get players request success");
			AppLog.debug(response.toString());
			// The views are revealed whatever the status, even when the server reports a failure.
			progressBar.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
			playerList.setVisibility(View.VISIBLE);
			boolean status = JsonParser.optBoolean(response, STATUS_KEY);
			int errorCode = JsonParser.optInt(response, ERROR_CODE_KEY);
			// Only a true status with error code 0 changes the data; otherwise itemCount and
			// cursor stay as they were.
			if (status && errorCode == 0) {
				JSONObject data = JsonParser.optJsonObject(response, DATA_KEY);
				String total = JsonParser.optString(data, TOTAL_KEY, "0");
				// This is the size of this page only, and loadMore compares it with PAGE_SIZE.
				itemCount = JsonParser.optInt(data, "count");
				// Sent with the next request by loadMore, and it becomes "" when absent.
				cursor = JsonParser.optString(data, CURSOR_KEY, "");
				JSONArray playersArr = JsonParser.optJsonArray(data, "players");
				int playersArrLen = playersArr.length();
				// Players are appended, so pages of 10, 10 and 3 leave 23 players in the list.
				for (int i = 0; i < playersArrLen; i++) {
					JSONObject userObj = JsonParser.optJsonObject(playersArr, i);
					UserProfile user = new UserProfile();
					user.setUserId(JsonParser.optString(userObj, "userId", ""));
					user.setAliasId(JsonParser.optString(userObj, "aliasId", ""));
					user.setAliasNum(JsonParser.optString(userObj, "aliasNum", ""));
					user.setFullname(JsonParser.optString(userObj, "fullname", ""));
					user.setAvatar(JsonParser.optString(userObj, "avatar", ""));
					user.setFollowed(JsonParser.optBoolean(userObj, "followed"));
					user.setFollowedMe(JsonParser.optBoolean(userObj, "followedMe"));
					user.setTotalFollower(JsonParser.optInt(userObj, "totalFollower"));
					players.add(user);
				}
				// Checks the whole accumulated list, so an empty page after earlier results leaves
				// the list as it is.
				if (players.isEmpty()) {
					// The message view is added to the list's parent and filling it; setEmptyView
					// lets the ListView show it instead of the list while the adapter is empty.
					TextView infoTextView = new TextView(getActivity());
					infoTextView.setText(daoManager.getStringByKey("no_player", languageCode));
					infoTextView.setTextColor(Color.parseColor(EMPTY_TEXT_COLOR));
					infoTextView.setGravity(Gravity.CENTER);
					ViewGroup listParent = (ViewGroup) playerList.getParent();
					listParent.addView(infoTextView, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					playerList.setEmptyView(infoTextView);
				} else {
					// For example, a total of 40 shows "40 " followed by the looked-up players
					// label.
					statusText.setText(total + " " + daoManager.getStringByKey("players", languageCode));
					playerAdapter.notifyDataSetChanged();
				}
			}
		}
		
	};
	
	/**
	 * Reveals the views as on success, then builds the same kind of message view with the error
	 * text.
	 */
	private Response.ErrorListener errorCallback = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			AppLog.info(context, "Get players request error");
			AppLog.debug("Request error: " + error.getMessage());
			progressBar.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
			playerList.setVisibility(View.VISIBLE);
			TextView infoTextView = new TextView(getActivity());
			infoTextView.setText(daoManager.getStringByKey("request_error", languageCode));
			infoTextView.setTextColor(Color.parseColor(EMPTY_TEXT_COLOR));
			infoTextView.setGravity(Gravity.CENTER);
			ViewGroup listParent = (ViewGroup) playerList.getParent();
			listParent.addView(infoTextView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The message appears only while the adapter is empty; players already loaded keep the
			// list showing.
			playerList.setEmptyView(infoTextView);
		}
		
	};

	@Override
	public final void loadMore() {
		// For example, after a page of 10 the saved cursor fetches the next page, while after a
		// page of 3 nothing is sent.
		if (itemCount == PAGE_SIZE) {
			accountManager.getPlayers(TAG, cursor, playersCallback, errorCallback);
		}
	}
	
}
