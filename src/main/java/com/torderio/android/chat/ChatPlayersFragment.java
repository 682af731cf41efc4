/*
 * Shows the player list for chat: a search bar header sits above the list, with a centred spinner
 * over it until data arrives. When the activity is created, the first page of players is requested
 * into playerAdapter. The search action swaps in searchAdapter and sends a player search. Tapping
 * a row opens a conversation fragment keyed by alias or user id. Reaching the end of the list asks
 * for another page only while the player list is showing. Results go to separate response listener
 * classes, and both error listeners hide the spinner, reveal the list and show a localised error.
 */
package com.torderio.android.chat;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.adapter.FollowAdapter;
import com.torderio.android.core.listener.ListScrollListener;
import com.torderio.android.core.model.UserProfile;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ChatPlayersFragment extends ChatSearchFragment implements AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener, ListScrollListener.ScrollEndListener {

	private static final String TAG = ChatPlayersFragment.class.getSimpleName();
	private static final int REQUEST_LIMIT = 10;
	/**
	 * Compared with totalCount in loadMore to decide whether another page is worth requesting.
	 */
	private static final int PAGE_SIZE = 10;

	ProgressBar progressBar;
	ListView listView;

	FollowAdapter playerAdapter;
	FollowAdapter searchAdapter;
	ArrayList<UserProfile> players;
	ArrayList<UserProfile> searchResults;

	private View headerView;

	/**
	 * This class only reads totalCount, so it stays 0 unless set from outside; cursor starts empty
	 * and is sent with every player list request.
	 */
	int totalCount;
	String cursor;

	public static ChatPlayersFragment newInstance() {
		return new ChatPlayersFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The spinner starts visible and the list starts INVISIBLE; the error listeners swap the
		// two.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(context, 24),
				DeviceUtils.dpToPx(context, 24));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(params);
		progressBar.setVisibility(View.VISIBLE);

		headerView = buildSearchBar();

		listView = new ListView(context);
		DrawableUtils.setUniqueId(listView);
		listView.setDivider(null);
		// With a header, ListView wraps each adapter in a HeaderViewListAdapter, which loadMore's
		// casts rely on; on older platform versions the header must be added before setAdapter.
		listView.addHeaderView(headerView);
		listView.setVisibility(View.INVISIBLE);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(params);
		listView.setOnItemClickListener(this);
		// The wrapped listener gets this fragment as its ScrollEndListener, whose callback here is
		// loadMore.
		listView.setOnScrollListener(new ListScrollListener(this));

		layout.addView(progressBar);
		layout.addView(listView);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// An empty cursor asks for the first page.
		cursor = "";
		// searchField is inherited from ChatSearchFragment; this registration routes its IME
		// actions to onEditorAction.
		searchField.setOnEditorActionListener(this);

		players = new ArrayList<UserProfile>();
		searchResults = new ArrayList<UserProfile>();

		playerAdapter = new FollowAdapter(context, players);
		searchAdapter = new FollowAdapter(context, searchResults);

		// The adapters exist before the request goes out, and the player list is shown first.
		listView.setAdapter(playerAdapter);

		appManager.getPlayerList(TAG, cursor, responseListener, errorListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle arguments = new Bundle();
		// This is the header wrapper, so position counts the header row: position 1 maps to the
		// first entry of whichever list is shown.
		Adapter adapter = parent.getAdapter();

		UserProfile player = (UserProfile) adapter.getItem(position);

		// The alias id wins when present; userId is used only when the alias is null or empty.
		if (!TextUtils.isEmpty(player.getAliasId())) {
			arguments.putString("aliasId", player.getAliasId());
		} else {
			arguments.putString("userId", player.getUserId());
		}

		FragmentTransaction tran = getActivity().getFragmentManager().beginTransaction();
		// Removing any earlier CONVERSATION fragment in the same transaction keeps one fragment
		// under that tag.
		Fragment previous = getActivity().getFragmentManager().findFragmentByTag("CONVERSATION");

		if (previous != null) {
			tran.remove(previous);
		}

		// On the back stack, pressing back reverses the remove, hide and add together, showing
		// this list again.
		tran.addToBackStack("CONVERSATION");
		tran.hide(this);

		ChatFragment fragment = ChatFragment.newInstance(arguments);
		fragment.show(tran, "CONVERSATION");
	}

	@Override
	public void loadMore() {
		// Paging applies only when the wrapped adapter is playerAdapter, compared by identity. For
		// example, totalCount 10 sends a request, while 7 does not.
		if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() == playerAdapter) {
			// A full page suggests that more players remain on the server
			if (totalCount == PAGE_SIZE) {
				appManager.getPlayerList(TAG, cursor, responseListener, errorListener);
			}
		} else {
			((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		}
	}

	/**
	 * Created at construction, so the listener exists before onActivityCreated sends the first
	 * request.
	 */
	private Response.Listener<JSONObject> responseListener = new PlayerListResponseListener(this);

	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			AppLog.info(context, "get list chat clan request error");
			error.printStackTrace();

			// The list is made visible so the empty message set below can be seen.
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			setEmptyMessage(listView, daoManager.getStringByKey("request_error", language));
		}
	};

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the search action is handled; other IME actions fall through to return false.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			if (!TextUtils.isEmpty(v.getText())) {
				progressBar.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);

				// Old matches are cleared before the new request, and the spinner covers the list
				// until a response arrives.
				searchResults.clear();
				listView.setAdapter(searchAdapter);
				appManager.searchPlayers(TAG, v.getText().toString(), searchResponseListener, searchErrorListener);
				appManager.trackAction("search_player");
			} else {
				// An empty query sends no request and restores the already loaded players.
				listView.setAdapter(playerAdapter);
			}
		}
		// Returning false leaves the event unconsumed, so the system's default handling still
		// runs.
		return false;
	}

	private Response.Listener<JSONObject> searchResponseListener = new PlayerSearchResponseListener(this);

	private Response.ErrorListener searchErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			AppLog.info(context, "search chat player request error");
			error.printStackTrace();

			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			setEmptyMessage(listView, daoManager.getStringByKey("request_error", language));
		}
	};
}
