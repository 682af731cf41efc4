/*
 * Builds, in code, a screen listing the user's clans: a centered spinner, a status line, and a
 * ListView whose header row is used to create a clan. onViewCreated resets the list and the
 * cursor, then asks accountManager for the first page. clansCallback appends the parsed clans to
 * the list it shares with the adapter, stores the page count and cursor, and reveals the views,
 * while errorCallback reveals them with an error message. loadMore sends the stored cursor for the
 * next page only while the last page was full. Tapping the header posts a create-clan event, and
 * tapping a clan opens a deep link in an installed app or else the website.
 */
package com.torderio.android.home;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import com.torderio.android.core.model.Clan;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.home.adapters.VipClanAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the clans the user has joined, below a header row for creating a clan, and loads more
 * pages as the list scrolls to its end. Tapping a clan opens it in the TordeRio app if installed,
 * otherwise the website.
 */
public class ClanListFragment extends BaseListFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, ListScrollListener.ScrollEndListener {
	
	/**
	 * Used as a log name and also passed as the first argument of each getClans call.
	 */
	private static final String TAG = ClanListFragment.class.getSimpleName();
	/**
	 * A page whose count equals this suggests more may follow, and any other count ends paging in
	 * loadMore.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Keys read from the getClans response: status and errorCode at the top level, and cursor and
	 * total inside the data object.
	 */
	private static final String STATUS_KEY = "status";
	private static final String ERROR_CODE_KEY = "errorCode";
	private static final String DATA_KEY = "data";
	private static final String CURSOR_KEY = "cursor";
	private static final String TOTAL_KEY = "total";

	private static final String DEFAULT_TEXT_COLOR = "#c7c7cc";
	
	TextView statusText;
	ListView clanList;
	ProgressBar progressBar;
	
	/**
	 * Kept so onClick can recognise the header row by reference.
	 */
	private View createClanView;
	
	/**
	 * The same instance is handed to clanAdapter, so the callback can append here and then notify
	 * the adapter; replacing this list alone would leave the adapter showing the old one.
	 */
	ArrayList<Clan> clans;
	VipClanAdapter clanAdapter;
	
	public static ClanListFragment newInstance() {
		return new ClanListFragment();
    }
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The root is a RelativeLayout so the spinner can be centered and the list can be placed
		// below the status line.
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
		// The spinner shows while the status line and list stay INVISIBLE until the first response
		// or error reveals them.
		progressBar.setVisibility(View.VISIBLE);
		
		statusText = new TextView(context);
		// The list's BELOW rule uses statusText.getId(), so the status line needs an id for the
		// list to be placed under it.
		DrawableUtils.setUniqueId(statusText);
		statusText.setTextSize(14f);
		statusText.setTextColor(Color.parseColor(DEFAULT_TEXT_COLOR));
		statusText.setGravity(Gravity.CENTER_VERTICAL);
		statusText.setVisibility(View.INVISIBLE);
		statusText.setPadding(DeviceUtils.dpToPx(context, 8), 0, 0, 0);
		ViewGroup.LayoutParams statusParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 36));
		statusText.setLayoutParams(statusParams);
		
		String createNewClanText = daoManager.getStringByKey("create_new_clan", language);
		createClanView = createRowView(createNewClanText);
		createClanView.setClickable(true);
		createClanView.setOnClickListener(this);
		
		clanList = new ListView(context);
		// set unique id
		DrawableUtils.setUniqueId(clanList);
		clanList.setDivider(null);
		clanList.setCacheColorHint(0);
		// As a header, this row takes position 0, so clans start at list position 1;
		// getItemAtPosition in onItemClick maps positions through the header.
		clanList.addHeaderView(createClanView);
		clanList.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams notiListParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		notiListParams.addRule(RelativeLayout.BELOW, statusText.getId());
		clanList.setLayoutParams(notiListParams);
		clanList.setOnItemClickListener(this);
		// This fragment is passed as the ScrollEndListener; loadMore below is where further pages
		// are requested.
		clanList.setOnScrollListener(new ListScrollListener(this));
		
		// Later children draw on top, but the list is invisible while the spinner shows, so the
		// spinner stays in view until a reply arrives.
		view.addView(progressBar);
		view.addView(statusText);
		view.addView(clanList);
		return view;
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// A fresh list and adapter on each view creation, so a rebuilt view does not keep or
		// repeat items from the earlier one.
		clans = new ArrayList<Clan>();
		clanAdapter = new VipClanAdapter(context, clans);
		clanList.setAdapter(clanAdapter);
		
		// get list of clans which user joined first time, also when the view is rebuilt
		cursor = "";
		// An empty cursor asks for the first page, and the reply arrives in clansCallback or
		// errorCallback.
		accountManager.getClans(TAG, cursor, clansCallback, errorCallback);
	}
	
	@Override
	public void onClick(View v) {
		if (v == createClanView) {
			com.torderio.android.core.event.EventBus.getDefault().post(new TordeRioEvent.CreateNewClan());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Whether that package is installed decides between a deep link into it and the website.
		if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
			Clan clan = (Clan) parent.getItemAtPosition(position);
			try {
				// Each value passes through encodeParam, so a clan named "A&B" becomes "A%26B" and
				// cannot split the query; the link also carries the API key and the signed-in user
				// id.
				String url = String.format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s", encodeParam(clan.getClanId()), encodeParam(clan.getName()), 
						encodeParam(AppUtils.getApiKey(context)), encodeParam(sessionManager.getUserId()));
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
	 * String.valueOf turns null into the text "null" instead of failing, and Uri.encode then
	 * escapes reserved characters such as &, = and spaces.
	 */
	private static String encodeParam(Object value) {
		return Uri.encode(String.valueOf(value));
	}
	
	private Response.Listener<JSONObject> clansCallback = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			AppLog.info(context, "Get clans request success");
			AppLog.debug(response.toString());
			// The views are revealed whatever the status, so they appear even when the server
			// reports a failure.
			progressBar.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
			clanList.setVisibility(View.VISIBLE);
			boolean status = JsonParser.optBoolean(response, STATUS_KEY);
			int errorCode = JsonParser.optInt(response, ERROR_CODE_KEY);
			// Only a true status with error code 0 changes the data; otherwise itemCount, cursor
			// and the list keep their earlier values.
			if (status && errorCode == 0) {
				JSONObject data = JsonParser.optJsonObject(response, DATA_KEY);
				// Total is kept as text and shown as is, so a total of 25 gives "25 " followed by
				// the looked-up clans label.
				String total = JsonParser.optString(data, TOTAL_KEY, "0");
				// This is the count of this page only. For example, 10 lets loadMore ask
				// again, while 7 stops paging.
				itemCount = JsonParser.optInt(data, "count");
				// The cursor is kept and sent with the next request. It becomes "" when
				// absent.
				cursor = JsonParser.optString(data, CURSOR_KEY, "");
				JSONArray clansArr = JsonParser.optJsonArray(data, "clans");
				int clansArrLen = clansArr.length();
				for (int i = 0; i < clansArrLen; i++) {
					// Clans are appended, so pages pile up in order; text fields that are missing
					// fall back to an empty string.
					JSONObject clanObj = JsonParser.optJsonObject(clansArr, i);
					Clan clan = new Clan();
					clan.setLevel(JsonParser.optInt(clanObj, "level"));
					clan.setTotalMember(JsonParser.optInt(clanObj, "totalMember"));
					clan.setTotalPost(JsonParser.optInt(clanObj, "totalPost"));
					clan.setTotalComment(JsonParser.optInt(clanObj, "totalComment"));
					clan.setTotalTip(JsonParser.optInt(clanObj, "totalTip"));
					clan.setClanId(JsonParser.optString(clanObj, "clanId", ""));
					clan.setName(JsonParser.optString(clanObj, "name", ""));
					clan.setImage(JsonParser.optString(clanObj, "image", ""));
					clan.setCover(JsonParser.optString(clanObj, "cover", ""));
					clan.setStatus(JsonParser.optString(clanObj, "status", ""));
					clan.setMemberStatus(JsonParser.optString(clanObj, "memberStatus", ""));
					clan.setRole(JsonParser.optString(clanObj, "role", ""));
					clan.setTimestamp(JsonParser.optString(clanObj, "timestamp", ""));
					clans.add(clan);
				}
				// Checks the whole accumulated list, so an empty later page after earlier results
				// does not bring up the empty message.
				if (clans.isEmpty()) {
					setEmptyMessage(clanList, daoManager.getStringByKey("not_joined_any_clan", language));
				} else {
					statusText.setText(total + " " + daoManager.getStringByKey("clans", language));
					clanAdapter.notifyDataSetChanged();
				}
			}
		}
		
	};
	
	/**
	 * Reveals the same views as on success, then hands the error text to setEmptyMessage; clans
	 * already loaded stay in the list.
	 */
	private Response.ErrorListener errorCallback = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			AppLog.info(context, "Get clans request error");
			AppLog.debug("Request error: " + error.getMessage());
			progressBar.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
			clanList.setVisibility(View.VISIBLE);
			setEmptyMessage(clanList, daoManager.getStringByKey("request_error", language));
		}
		
	};

	@Override
	public final void loadMore() {
		// For example, after a page of 10 the stored cursor is sent for the next page, while after
		// a page of 4 no request is made.
		if (itemCount == PAGE_SIZE) {
			accountManager.getClans(TAG, cursor, clansCallback, errorCallback);
		}
	}
	
}
