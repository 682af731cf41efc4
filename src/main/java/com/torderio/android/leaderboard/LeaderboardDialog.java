/*
 * Shows a game leaderboard dialog: it fetches the list of boards, lets the user pick one (or skips
 * the choice when there is only one), then lists that board's players page by page, with the
 * current user's own rank and score in a list header. The tab button switches between the overall
 * and friends lists, and each switch clears that list's data and cursor and refetches from the
 * first page. The adapter currently set on the list view is the shared mode flag: the board
 * adapter is set without the header, while both player adapters are shown behind the header and so
 * come back wrapped in a HeaderViewListAdapter. Views built by createContentView are used by
 * onActivityCreated and by every response listener, and the lists and adapters exist only after
 * onActivityCreated has run. Tapping a player opens a deep link when a specific package is
 * installed and a website otherwise.
 */
package com.torderio.android.leaderboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.AvatarOverlayDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.listener.ListScrollListener;
import com.torderio.android.core.listener.ListScrollListener.ScrollEndListener;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.Response.ErrorListener;
import com.torderio.android.core.volley.Response.Listener;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.adapter.ScoreListAdapter;
import com.torderio.android.adapter.UserListAdapter;
import com.torderio.android.profile.ProfileRecord;
import com.torderio.android.profile.ProfileSummary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for button clicks, list item clicks, dialog key events and the
 * scroll-end callback, so all user input comes back to methods of this class.
 */
public class LeaderboardDialog extends AvatarOverlayDialog implements
		DialogInterface.OnKeyListener, View.OnClickListener,
		AdapterView.OnItemClickListener, ScrollEndListener {

	/**
	 * Passed as the request tag on every configManager call made here.
	 */
	static final String TAG = LeaderboardDialog.class.getSimpleName();

	// UI
	private ImageView closeButton;
	/**
	 * Rank icon and rank text share the same 32dp box, so for ranks one to three the number is
	 * drawn over the medal image.
	 */
	ImageView rankIcon;
	CircularNetworkImageView avatar;
	TextView tabButton, rankText, nameText, scoreText, footerText;
	ListView listView;
	ProgressBar progressBar;
	/**
	 * Built once and kept; it is removed from the list while the board list is shown and added
	 * again before a player list is shown.
	 */
	View headerView;
	
	// Data

	private static final int PAGE_SIZE = 20;

	// UI
	private static final String RANK_FORMAT = "%1$d.";

	/**
	 * Filled with the points and the board's point unit, e.g. 120 points with unit "pts" gives
	 * "Score: 120 pts".
	 */
	private static final String SCORE_FORMAT = "Score: %1$d %2$s";

	private static final String BG_COLOR = "#f4f4f6";
	private static final String DIVIDER_COLOR = "#e8eaf1";
	private static final String TEXT_COLOR = "#292F33";

	/**
	 * A response counts as success only when status is true and errorCode is 0; anything else
	 * shows the request_error message.
	 */
	private static final String KEY_STATUS = "status";
	private static final String KEY_ERROR_CODE = "errorCode";
	private static final String KEY_DATA = "data";

	/**
	 * Number of players the last page returned; loadMore asks for another page only when this
	 * equals PAGE_SIZE, so a page of 20 continues paging and a page of 7 ends it.
	 */
	int overallCount;
	int friendsCount;
	/**
	 * Token of the selected board, taken from its leaderboardId, and sent with every player and
	 * friends request.
	 */
	String boardId;
	/**
	 * An empty cursor requests the first page; each successful response replaces it with the
	 * cursor to send for the next page.
	 */
	String overallCursor;
	String friendsCursor;

	/**
	 * The adapters are constructed with these lists, and the code refills the lists in place and
	 * calls notifyDataSetChanged rather than building new adapters.
	 */
	ArrayList<ProfileRecord> boards;
	ArrayList<ProfileSummary> overallPlayers;
	ArrayList<ProfileSummary> friendPlayers;

	/**
	 * Compared by identity against listView.getAdapter() (or its wrapped adapter) to tell which of
	 * the three lists is on screen.
	 */
	UserListAdapter boardAdapter;
	ScoreListAdapter overallAdapter, friendsAdapter;
	
	public static LeaderboardDialog newInstance() {
		return new LeaderboardDialog();
	}

	/**
	 * Builds the whole view tree in code: a top row with the close button on the left and the tab
	 * button on the right, a 1dp divider, and a white container holding a centered spinner and the
	 * list. The user's own row and the footer label form the list header. The list starts
	 * invisible with the spinner showing until the first response arrives.
	 */
	@Override
	protected final View createContentView() {
		int buttonWidth = DeviceUtils.dpToPx(context, 48);
		int buttonHeight = DeviceUtils.dpToPx(context, 36);
		int margin = DeviceUtils.dpToPx(context, 8);

		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.parseColor(BG_COLOR));
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);

		closeButton = new ImageView(context);
		// An id is needed so RelativeLayout rules such as BELOW and RIGHT_OF can point at this
		// view; rules naming a view without an id cannot place anything relative to it.
		DrawableUtils.setUniqueId(closeButton);
		DrawableUtils.setImageByName(closeButton, daoManager, "btn_menu_close.png");
		RelativeLayout.LayoutParams buttonCloseParams = new RelativeLayout.LayoutParams(
				buttonWidth, buttonHeight);
		buttonCloseParams.setMargins(margin, margin, 0, 0);
		closeButton.setLayoutParams(buttonCloseParams);
		closeButton.setClickable(true);
		closeButton.setOnClickListener(this);

		tabButton = new TextView(context);
		DrawableUtils.setUniqueId(tabButton);
		DrawableUtils.setBackgroundCompat(tabButton, createTabBackground());
		// The tab label names the list the next tap switches to, and onClick compares this text to
		// decide which way to switch, so the label and that comparison must stay in step.
		tabButton.setText(daoManager.getStringByKey("friends", language));
		tabButton.setTextSize(12);
		tabButton.setTextColor(Color.parseColor("#8e8e93"));
		tabButton.setTypeface(tabButton.getTypeface(), Typeface.BOLD);
		tabButton.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams tabButtonParams = new RelativeLayout.LayoutParams(
				buttonWidth, buttonHeight);
		tabButtonParams.setMargins(0, margin, margin, 0);
		tabButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tabButton.setLayoutParams(tabButtonParams);
		tabButton.setClickable(true);
		tabButton.setOnClickListener(this);

		View divider = new View(context);
		DrawableUtils.setUniqueId(divider);
		divider.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DeviceUtils.dpToPx(context, 1));
		dividerParams.setMargins(0, margin, 0, 0);
		// Only the close button is referenced here; the tab button has the same height and top
		// margin, so the divider also sits below it.
		dividerParams.addRule(RelativeLayout.BELOW, closeButton.getId());
		divider.setLayoutParams(dividerParams);

		RelativeLayout container = new RelativeLayout(context);
		container.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		containerParams.addRule(RelativeLayout.BELOW, divider.getId());
		container.setLayoutParams(containerParams);

		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPx(context, 24),
				DeviceUtils.dpToPx(context, 24));
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarParams);
		progressBar.setVisibility(View.VISIBLE);

		// Icon size is 64dp; the rank box is half of that, and the name and score rows are each
		// half its height, so the two rows together span the avatar's height.
		int iconSize = DeviceUtils.dpToPx(context, 64);
		int padding = DeviceUtils.dpToPx(context, 8);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(param);

		TextView text = new TextView(context);
		DrawableUtils.setUniqueId(text);
		text.setText(daoManager.getStringByKey("me", language));
		text.setTextSize(14);
		text.setTextColor(Color.parseColor(TEXT_COLOR));
		text.setPadding(padding, padding, padding, padding);
		text.setGravity(Gravity.CENTER_VERTICAL);
		ViewGroup.LayoutParams textParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(textParams);

		RelativeLayout layoutHeader = new RelativeLayout(context);
		ViewGroup.LayoutParams layoutHeaderParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutHeader.setLayoutParams(layoutHeaderParams);

		rankIcon = new ImageView(context);
		DrawableUtils.setUniqueId(rankIcon);
		RelativeLayout.LayoutParams rankIconParams = new RelativeLayout.LayoutParams(
				iconSize / 2, iconSize / 2);
		rankIconParams.setMargins(padding, 0, 0, 0);
		rankIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rankIcon.setLayoutParams(rankIconParams);

		rankText = new TextView(context);
		DrawableUtils.setUniqueId(rankText);
		rankText.setTextSize(13);
		rankText.setTextColor(Color.WHITE);
		rankText.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams rankTextParams = new RelativeLayout.LayoutParams(
				iconSize / 2, iconSize / 2);
		rankTextParams.setMargins(padding, 0, 0, 0);
		rankTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rankText.setLayoutParams(rankTextParams);

		avatar = new CircularNetworkImageView(context);
		DrawableUtils.setUniqueId(avatar);
		avatar.setPadding(padding, padding, padding, padding);
		RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(
				iconSize, iconSize);
		avatarParams.addRule(RelativeLayout.RIGHT_OF, rankIcon.getId());
		avatar.setLayoutParams(avatarParams);
		// The same stored image serves both while the network image loads and when loading fails.
		avatar.setDefaultImage(DrawableUtils.decodeBase64Bitmap(daoManager
				.getImageByName("com_torderio_default_avatar.png").toString()));
		avatar.setErrorImage(DrawableUtils.decodeBase64Bitmap(daoManager
				.getImageByName("com_torderio_default_avatar.png").toString()));

		nameText = new TextView(context);
		DrawableUtils.setUniqueId(nameText);
		nameText.setGravity(Gravity.BOTTOM);
		nameText.setTextSize(14);
		nameText.setTextColor(Color.parseColor(TEXT_COLOR));
		nameText.setTypeface(nameText.getTypeface(), Typeface.BOLD);
		RelativeLayout.LayoutParams nameTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, iconSize / 2);
		nameTextParams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
		nameText.setLayoutParams(nameTextParams);

		scoreText = new TextView(context);
		DrawableUtils.setUniqueId(scoreText);
		scoreText.setTextSize(14);
		scoreText.setTextColor(Color.parseColor(TEXT_COLOR));
		RelativeLayout.LayoutParams scoreTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, iconSize / 2);
		scoreTextParams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
		scoreTextParams.addRule(RelativeLayout.BELOW, nameText.getId());
		scoreText.setLayoutParams(scoreTextParams);

		View line = new View(context);
		line.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));
		RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DeviceUtils.dpToPx(context, 1));
		// Draws a 1dp rule under the name and score rows, aligned with the bottom of the avatar
		// and starting to its right.
		lineParams.addRule(RelativeLayout.ALIGN_BOTTOM, avatar.getId());
		lineParams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
		line.setLayoutParams(lineParams);

		footerText = new TextView(context);
		footerText.setTextSize(14);
		footerText.setTextColor(Color.parseColor(TEXT_COLOR));
		footerText.setGravity(Gravity.CENTER_VERTICAL);
		footerText.setPadding(padding, padding, padding, padding);
		ViewGroup.LayoutParams footerTextParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		footerText.setLayoutParams(footerTextParams);

		layoutHeader.addView(rankIcon);
		layoutHeader.addView(rankText);
		layoutHeader.addView(avatar);
		layoutHeader.addView(nameText);
		layoutHeader.addView(scoreText);
		layoutHeader.addView(line);

		header.addView(text);
		header.addView(layoutHeader);
		header.addView(footerText);

		headerView = header;
		// ListView expects its header view to carry AbsListView.LayoutParams, replacing the plain
		// ViewGroup params set above.
		headerView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		// Setting a null listener still marks the header clickable, so taps on it are taken by the
		// header view instead of being reported as a list item click.
		headerView.setOnClickListener(null);

		listView = new ListView(context);
		DrawableUtils.setUniqueId(listView);
		listView.setDivider(null);
		// A zero (transparent) cache color hint avoids a dark fill behind rows while scrolling
		// over the white container.
		listView.setCacheColorHint(0);
		listView.setVisibility(View.INVISIBLE);
		// Added before any adapter is set, which keeps it working on platform versions that reject
		// headers added after an adapter.
		listView.addHeaderView(headerView);
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(listParams);
		listView.setOnItemClickListener(this);
		// This dialog is passed in as the ScrollEndListener, which is the route into loadMore.
		listView.setOnScrollListener(new ListScrollListener(this));

		container.addView(progressBar);
		container.addView(listView);

		layout.addView(closeButton);
		layout.addView(tabButton);
		layout.addView(divider);
		layout.addView(container);

		return layout;
	}

	/**
	 * Resets cursors and lists, builds the three adapters, routes dialog keys to onKey and
	 * requests the board list. The tab stays disabled until a player list answers, so it cannot
	 * switch lists before a board is known.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		overallCursor = "";
		friendsCursor = "";
		boards = new ArrayList<ProfileRecord>();
		overallPlayers = new ArrayList<ProfileSummary>();
		friendPlayers = new ArrayList<ProfileSummary>();
		boardAdapter = new UserListAdapter(context, boards);
		overallAdapter = new ScoreListAdapter(context, overallPlayers);
		friendsAdapter = new ScoreListAdapter(context, friendPlayers);
		// Back presses reach onKey through this, which lets back return from a player list to the
		// board list.
		getDialog().setOnKeyListener(this);

		DrawableUtils.setImageByName(avatarView, daoManager, "head_leaderboard.png");

		tabButton.setEnabled(false);

		configManager.getLeaderboards(TAG, boardListListener,
				boardListErrorListener);
		
		configManager.trackScreenView("leaderboard");
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Any dismissal, whether from the close button or from back in onKey, also asks the host
		// activity to finish through the event bus.
		super.onDismiss(dialog);
		EventBus.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
	}

	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			dismiss();
		} else if (v == tabButton) {
			// A "friends" label means the overall list is showing, so this branch loads friends
			// and relabels the tab "overall".
			if (tabButton.getText().equals(
					daoManager.getStringByKey("friends", language))) {
				tabButton.setText(daoManager.getStringByKey("overall", language));
				// The tab is disabled until the response or error listener runs, so a second tap
				// cannot start another load before this one answers.
				tabButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				// The empty-message view is a sibling in the list's parent, not part of the list,
				// so it has to be removed from the parent explicitly.
				if (listView.getEmptyView() != null) {
					((ViewGroup) listView.getParent()).removeView(listView
							.getEmptyView());
				}
				// Paging state is reset before the request so the first page is fetched with an
				// empty cursor and appended to an empty list.
				friendsCursor = "";
				friendsCount = 0;
				friendPlayers.clear();
				listView.setAdapter(friendsAdapter);

				// Uses the same period and order arguments as every other player request in this
				// class.
				configManager.getLeaderboardFriends(TAG, boardId, "month",
						"desc", friendsCursor, friendsListener,
						friendsErrorListener);
				
				configManager.trackAction("board_friend");
			} else if (tabButton.getText().equals(
					daoManager.getStringByKey("overall", language))) {
				// Mirror of the branch above: resets overall paging, shows the overall adapter and
				// relabels the tab "friends".
				tabButton.setText(daoManager.getStringByKey("friends", language));
				tabButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				if (listView.getEmptyView() != null) {
					((ViewGroup) listView.getParent()).removeView(listView
							.getEmptyView());
				}
				overallCursor = "";
				overallCount = 0;
				overallPlayers.clear();
				listView.setAdapter(overallAdapter);

				configManager.getLeaderboardPlayers(TAG, boardId, "month",
						"desc", overallCursor, overallListener,
						overallErrorListener);
				
				configManager.trackAction("board_player");
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// check clicked to list leaderboard or to view user details
		if (listView.getAdapter() == boardAdapter) {
			listView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);

			// The board list is shown without the header, so the position indexes boards directly
			// and position 0 is the first board.
			boardId = boards.get(position).getToken();
			// The unit stored here is the board's pointType (kept in the record's nickname field)
			// and is what SCORE_FORMAT prints.
			sessionManager.setPointUnit(boards.get(position).getNickname());
			overallCursor = "";
			overallCount = 0;
			overallPlayers.clear();
			// The overall list is loaded, so the tab offers the friends list next.
			tabButton.setText(daoManager.getStringByKey("friends", language));

			// Clearing the adapter first lets the header be added back, since the board list
			// removed it; the new adapter is then wrapped with the header.
			listView.setAdapter(null);

			listView.addHeaderView(headerView);
			listView.setAdapter(overallAdapter);
			configManager.getLeaderboardPlayers(TAG, boardId, "month", "desc",
					overallCursor, overallListener, overallErrorListener);
		} else {
			// When a specific package is installed, the player opens through a deep link;
			// otherwise the website is opened.
			if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
				// Reading through the parent accounts for the header row, which shifts positions
				// by one in player lists.
				ProfileSummary profile = (ProfileSummary) parent
						.getItemAtPosition(position);
				String uri = null;
				try {
					// query values are encoded so names cannot alter the other parameters
					if (!TextUtils.isEmpty(profile.getDescription())) {
						// A non-empty aliasId selects the alias link, otherwise the user link is
						// used; description holds aliasId, name holds userId and url holds the
						// full name, as filled in by the player listeners.
						uri = String
								.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
										Uri.encode(profile.getDescription()),
										Uri.encode(profile.getUrl()),
										Uri.encode(AppUtils.getApiKey(context)),
										Uri.encode(sessionManager.getUserId()));
					} else {
						uri = String
								.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
										Uri.encode(profile.getName()),
										Uri.encode(profile.getUrl()),
										Uri.encode(AppUtils.getApiKey(context)),
										Uri.encode(sessionManager.getUserId()));
					}

					// A VIEW intent on the custom torderio scheme, which the installed app is
					// expected to handle.
					Intent i = new Intent("android.intent.action.VIEW");
					i.setData(Uri.parse(uri));
					startActivity(i);
				} catch (PackageManager.NameNotFoundException e) {
					// The checked exception is only logged, so no activity starts and the dialog
					// stays as it is.
					e.printStackTrace();
				}
			} else {
				// Fallback when the package is absent.
				AppUtils.openTorderioWebsite(context);
			}
		}
	}

	/**
	 * Called when the list is scrolled to its end. The board list has no paging, so it returns at
	 * once. For a player list, the wrapped adapter identifies which list is showing, and the next
	 * page is requested with the stored cursor only when the last page was full. For example,
	 * count 20 with cursor c1 requests from c1, while count 7 requests nothing. The cast holds
	 * because both player adapters are always shown behind the header.
	 */
	@Override
	public final void loadMore() {
		if (listView.getAdapter() == boardAdapter) {
			AppLog.debug("listView.getAdapter() == boardAdapter");
			return;
		} else {
			if (((HeaderViewListAdapter) listView.getAdapter())
					.getWrappedAdapter() == overallAdapter) {
				if (overallCount == PAGE_SIZE) {
					configManager.getLeaderboardPlayers(TAG, boardId, "month",
							"desc", overallCursor, overallListener,
							overallErrorListener);
				}
			} else if (((HeaderViewListAdapter) listView.getAdapter())
					.getWrappedAdapter() == friendsAdapter) {
				if (friendsCount == PAGE_SIZE) {
					configManager.getLeaderboardFriends(TAG, boardId, "month",
							"desc", friendsCursor, friendsListener,
							friendsErrorListener);
				}
			}
		}
	}

	/**
	 * Parses each board into a ProfileRecord, with token set from leaderboardId, username from
	 * name, avatarUrl from image, nickname from pointType, email from pointUnit, phone from
	 * submitType and level from totalPlayer. It then chooses among three outcomes: no boards,
	 * exactly one board, or several boards.
	 */
	private Listener<JSONObject> boardListListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			AppLog.info(context, "Get list board request success!");
			AppLog.debug(response.toString());

			boolean status = JsonParser.optBoolean(response, KEY_STATUS);
			int errorCode = JsonParser.optInt(response, KEY_ERROR_CODE);

			// On failure the spinner is replaced by the list, so the empty-message view can be
			// shown in its place.
			if (!(status && errorCode == 0)) {
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				showEmptyMessage(daoManager.getStringByKey("request_error",
						language));
				return;
			}

			JSONObject data = JsonParser.optJsonObject(response, KEY_DATA);
			JSONArray array = JsonParser.optJsonArray(data, "leaderboards");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject obj = JsonParser.optJsonObject(array, i);

				ProfileRecord pf = new ProfileRecord();
				pf.setToken(JsonParser.optString(obj, "leaderboardId", ""));
				pf.setUsername(JsonParser.optString(obj, "name", ""));
				pf.setAvatarUrl(JsonParser.optString(obj, "image", ""));
				pf.setNickname(JsonParser.optString(obj, "pointType", ""));
				pf.setEmail(JsonParser.optString(obj, "pointUnit", ""));
				pf.setPhone(JsonParser.optString(obj, "submitType", ""));
				pf.setLevel(JsonParser.optInt(obj, "totalPlayer"));
				boards.add(pf);
			}

			// process users list view data
			if (boards.isEmpty()) {
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				showEmptyMessage(daoManager.getStringByKey(
						"no_leaderboard_avaialble", language));
				return;
			}

			// if we have only one leaderboard, we don't need to choice the
			// leaderboard
			if (boards.size() == 1) {
				// With one board the picker is skipped; the header added in createContentView is
				// still attached, and the spinner stays until overallListener answers.
				boardId = boards.get(0).getToken();
				sessionManager.setPointUnit(boards.get(0).getNickname());
				listView.setAdapter(overallAdapter);
				configManager.getLeaderboardPlayers(TAG, boardId, "month",
						"desc", overallCursor, overallListener,
						overallErrorListener);
				return;
			}

			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			// Removing the header makes getAdapter() return boardAdapter itself, which every
			// identity check against boardAdapter relies on, and keeps board positions unshifted.
			listView.removeHeaderView(headerView);
			boardAdapter.notifyDataSetChanged();
			listView.setAdapter(boardAdapter);
		}
	};

	/**
	 * Network or parse failure of the board request; shows the error text in place of the list.
	 */
	private ErrorListener boardListErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			AppLog.info(context, "Get list board request error!");
			error.printStackTrace();

			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			showEmptyMessage(daoManager.getStringByKey("request_error", language));
		}
	};

	/**
	 * Handles one page of the overall list. It updates paging state, fills the header row with the
	 * user's rank, avatar, name and score, and appends the page's players. Ranks 1, 2 and 3 show a
	 * medal with the number over it; any other rank hides the medal and prints "12." style text,
	 * e.g. rank 12 gives "12.".
	 */
	Listener<JSONObject> overallListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			AppLog.info(context, "Get board of players success");
			AppLog.debug(response.toString());

			// The tab is re-enabled (unless back has returned to the board list meanwhile) and the
			// list shown before the status check, so a failed response still leaves the dialog usable.
			tabButton.setEnabled(listView.getAdapter() != boardAdapter);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			boolean status = JsonParser.optBoolean(response, KEY_STATUS);
			int errorCode = JsonParser.optInt(response, KEY_ERROR_CODE);

			if (!(status && errorCode == 0)) {
				showEmptyMessage(daoManager.getStringByKey("request_error",
						language));
				return;
			}

			JSONObject data = JsonParser.optJsonObject(response, KEY_DATA);
			// Count and cursor drive the next-page check in loadMore.
			overallCount = JsonParser.optInt(data, "count");
			overallCursor = JsonParser.optString(data, "cursor", "");

			JSONObject me = JsonParser.optJsonObject(data, "me");
			// process me object data that we return as null
			if (me.equals(null) || me.equals("") || me.length() == 0) {
				rankIcon.setVisibility(View.INVISIBLE);
				rankText.setVisibility(View.INVISIBLE);
				// Without a "me" entry the header falls back to session data and a score of 0.
				avatar.setImageUrl(sessionManager.getAvatar(), VolleyManager.getImageLoader());
				nameText.setText(sessionManager.getDisplayName());
				scoreText.setText(String.format(SCORE_FORMAT, 0, sessionManager.getPointUnit()));
			} else {
				rankText.setVisibility(View.VISIBLE);
				int rank = JsonParser.optInt(me, "rank");
				if (rank == 1) {
					rankIcon.setVisibility(View.VISIBLE);
					DrawableUtils.setImageByName(rankIcon, daoManager,
							"ic_top1.png");
					rankText.setText(String.valueOf(rank));
				} else if (rank == 2) {
					rankIcon.setVisibility(View.VISIBLE);
					DrawableUtils.setImageByName(rankIcon, daoManager,
							"ic_top2.png");
					rankText.setText(String.valueOf(rank));
				} else if (rank == 3) {
					rankIcon.setVisibility(View.VISIBLE);
					DrawableUtils.setImageByName(rankIcon, daoManager,
							"ic_top3.png");
					rankText.setText(String.valueOf(rank));
				} else {
					rankIcon.setVisibility(View.INVISIBLE);
					rankText.setTextColor(Color.parseColor(TEXT_COLOR));
					rankText.setText(String.format(RANK_FORMAT, rank));
				}

				// Each field falls back to the session value when the "me" object lacks it.
				avatar.setImageUrl(
						JsonParser.optString(me, "avatar", sessionManager.getAvatar()),
						VolleyManager.getImageLoader());
				nameText.setText(
						JsonParser.optString(me, "fullname", sessionManager.getDisplayName()));
				scoreText.setText(String.format(SCORE_FORMAT, JsonParser
						.optInt(me, "point"), sessionManager.getPointUnit()));
			}

			// process users list view data
			JSONArray array = JsonParser.optJsonArray(data, "players");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject obj = JsonParser.optJsonObject(array, i);

				ProfileSummary pf = new ProfileSummary();
				// ProfileSummary fields are reused with this mapping: name is userId, description
				// is aliasId, icon is aliasNum, url is fullname, title is avatar, count is point
				// and total is rank.
				pf.setName(JsonParser.optString(obj, "userId", ""));
				pf.setDescription(JsonParser.optString(obj, "aliasId", ""));
				pf.setIcon(JsonParser.optString(obj, "aliasNum", ""));
				pf.setUrl(JsonParser.optString(obj, "fullname", ""));
				pf.setTitle(JsonParser.optString(obj, "avatar", ""));
				pf.setCount(JsonParser.optInt(obj, "point"));
				pf.setTotal(JsonParser.optInt(obj, "rank"));
				// Pages are appended, so later pages extend earlier ones; the list is cleared only
				// when a board or tab is chosen.
				overallPlayers.add(pf);
			}

			// With no players, the footer carries the notice and the adapter is not notified.
			if (overallPlayers.isEmpty()) {
				footerText.setText(daoManager.getStringByKey("overall", language)
						+ "\n\n               Have no score of player");
				return;
			}

			footerText.setText(daoManager.getStringByKey("overall", language));
			overallAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Same recovery as a failed status: the tab follows the current mode, the spinner hides and
	 * the error text is shown.
	 */
	ErrorListener overallErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			AppLog.info(context, "Get board of players error");
			error.printStackTrace();

			tabButton.setEnabled(listView.getAdapter() != boardAdapter);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			showEmptyMessage(daoManager.getStringByKey("request_error", language));
		}
	};

	/**
	 * Same handling as overallListener, but for the friends list, its count, cursor and adapter.
	 */
	private Listener<JSONObject> friendsListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			AppLog.info(context, "Get board of friends success");
			AppLog.debug(response.toString());

			tabButton.setEnabled(listView.getAdapter() != boardAdapter);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			boolean status = JsonParser.optBoolean(response, KEY_STATUS);
			int errorCode = JsonParser.optInt(response, KEY_ERROR_CODE);

			if (!(status && errorCode == 0)) {
				showEmptyMessage(daoManager.getStringByKey("request_error", language));
				return;
			}

			JSONObject data = JsonParser.optJsonObject(response, KEY_DATA);
			// Count and cursor drive the next-page check in loadMore.
			friendsCount = JsonParser.optInt(data, "count");
			friendsCursor = JsonParser.optString(data, "cursor", "");

			JSONObject me = JsonParser.optJsonObject(data, "me");
			// process me object data that we return as null
			if (me.equals(null) || me.equals("") || me.length() == 0) {
				rankIcon.setVisibility(View.INVISIBLE);
				rankText.setVisibility(View.INVISIBLE);
				avatar.setImageUrl(sessionManager.getAvatar(), VolleyManager.getImageLoader());
				nameText.setText(sessionManager.getDisplayName());
				scoreText.setText(String.format(SCORE_FORMAT, 0, sessionManager.getPointUnit()));
			} else {
				rankText.setVisibility(View.VISIBLE);
				int rank = JsonParser.optInt(me, "rank");
				if (rank == 1) {
					rankIcon.setVisibility(View.VISIBLE);
					DrawableUtils.setImageByName(rankIcon, daoManager, "ic_top1.png");
					rankText.setText(String.valueOf(rank));
				} else if (rank == 2) {
					rankIcon.setVisibility(View.VISIBLE);
					DrawableUtils.setImageByName(rankIcon, daoManager, "ic_top2.png");
					rankText.setText(String.valueOf(rank));
				} else if (rank == 3) {
					rankIcon.setVisibility(View.VISIBLE);
					DrawableUtils.setImageByName(rankIcon, daoManager, "ic_top3.png");
					rankText.setText(String.valueOf(rank));
				} else {
					rankIcon.setVisibility(View.INVISIBLE);
					rankText.setTextColor(Color.parseColor(TEXT_COLOR));
					rankText.setText(String.format(RANK_FORMAT, rank));
				}

				avatar.setImageUrl(
						JsonParser.optString(me, "avatar", sessionManager.getAvatar()),
						VolleyManager.getImageLoader());
				nameText.setText(
						JsonParser.optString(me, "fullname", sessionManager.getDisplayName()));
				scoreText.setText(String.format(SCORE_FORMAT, JsonParser.optInt(me, "point"), sessionManager.getPointUnit()));
			}

			// process users list view data
			JSONArray array = JsonParser.optJsonArray(data, "players");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject obj = JsonParser.optJsonObject(array, i);

				ProfileSummary pf = new ProfileSummary();
				pf.setName(JsonParser.optString(obj, "userId", ""));
				pf.setDescription(JsonParser.optString(obj, "aliasId", ""));
				pf.setIcon(JsonParser.optString(obj, "aliasNum", ""));
				pf.setUrl(JsonParser.optString(obj, "fullname", ""));
				pf.setTitle(JsonParser.optString(obj, "avatar", ""));
				pf.setCount(JsonParser.optInt(obj, "point"));
				pf.setTotal(JsonParser.optInt(obj, "rank"));
				friendPlayers.add(pf);
			}

			if (friendPlayers.isEmpty()) {
				footerText
						.setText(daoManager.getStringByKey("friends", language)
								+ "\n\n               Have no score of your friends");
				return;
			}

			footerText.setText(daoManager.getStringByKey("friends", language));
			friendsAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Failure of a friends request; recovers the dialog the same way as overallErrorListener.
	 */
	private ErrorListener friendsErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			AppLog.info(context, "Get board of friends error");
			error.printStackTrace();

			tabButton.setEnabled(listView.getAdapter() != boardAdapter);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			showEmptyMessage(daoManager.getStringByKey("request_error", language));
		}
	};

	/**
	 * Acts only on the back key's non-down event, so one press is handled once; returning true
	 * consumes it so the dialog's own back handling does not also run. From the board list, or
	 * when the single-board path skipped the picker, back closes the dialog; otherwise it returns
	 * to the board list.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() != KeyEvent.ACTION_DOWN)) {
			if (listView.getAdapter() == boardAdapter) {
				dismiss();
			} else {
				if (boards.size() == 1) {
					dismiss();
				} else {
					// The header is dropped before the board adapter is set, so getAdapter() again
					// returns boardAdapter directly. The tab stays disabled on the board list until
					// the next board's players answer.
					listView.removeHeaderView(headerView);
					tabButton.setEnabled(false);
					listView.setAdapter(boardAdapter);
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Creates a gray centered message, removes any earlier message from the list's parent so only
	 * one is present, and adds the new one to fill that parent. It is registered as the list's
	 * empty view, so ListView shows it only while its adapter has no items.
	 */
	private void showEmptyMessage(String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(Color.parseColor("#8e8e93"));
		tv.setGravity(Gravity.CENTER);

		if (listView.getEmptyView() != null) {
			((ViewGroup) listView.getParent()).removeView(listView
					.getEmptyView());
		}
		((ViewGroup) listView.getParent()).addView(tv, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setEmptyView(tv);
	}

	/**
	 * Builds a two-layer rounded rectangle: a gray layer padded by 1dp, with a white layer of the
	 * same 3dp corners that LayerDrawable insets by that padding, leaving a 1dp gray border. The
	 * radius array holds eight values, an x and y radius for each of the four corners.
	 */
	private Drawable createTabBackground() {
		int borderSize = DeviceUtils.dpToPx(context, 1);
		int cornerRadius = DeviceUtils.dpToPx(context, 3);

		float[] outerRadii = new float[] { cornerRadius, cornerRadius,
				cornerRadius, cornerRadius, cornerRadius, cornerRadius,
				cornerRadius, cornerRadius };
		ShapeDrawable border = new ShapeDrawable(new RoundRectShape(outerRadii,
				null, null));
		border.getPaint().setColor(Color.parseColor("#d8d8d8"));
		border.setPadding(borderSize, borderSize, borderSize, borderSize);

		ShapeDrawable content = new ShapeDrawable(new RoundRectShape(outerRadii,
				null, null));
		content.getPaint().setColor(Color.WHITE);
		Drawable[] layers = { border, content };

		return new LayerDrawable(layers);
	}
}
