/*
 * Shows the clans of the current game in a list that is loaded page by page from the API client.
 * initViews requests the first page. Each successful response appends its clans and stores the
 * next cursor, and the endless scroll listener calls onRefresh to fetch more. A progress bar
 * covers the screen until the first response or error arrives. Tapping a clan either posts a topic
 * event or, for a guest, offers to join through an external app or the website.
 */
package com.torderio.android.chat.sticker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.sticker.adapters.ClanAdapter;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.api.RalbetecApi;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.listener.EndlessScrollListener;
import com.torderio.android.core.model.Clan;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * <pre>
 * When user is guest,
 * click on programmed to prompt dialog:
 * "You must join clan first"
 * [ Cancel ] [ Join ]
 * </pre>
 */
public class ClanListFragment extends BaseChatFragment implements
		AdapterView.OnItemClickListener, EndlessScrollListener.PagingCallback {
	/**
	 * Set in onAttach, which runs before onCreate, so initData can hand it to the API client.
	 */
	private Activity activity;

	ListView listView;
	ProgressBar progressBar;
	ClanAdapter adapter;
	/**
	 * Passed to the adapter at creation; responses only ever append to it.
	 */
	List<Clan> items = new ArrayList<Clan>();

	/**
	 * Sent with each request and replaced by data.cursor from every successful response.
	 */
	String cursor = "";

	private static ClanListFragment newInstance() {
		return new ClanListFragment();
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	protected final View createView(LayoutInflater inflater) {
		RelativeLayout rootView = new RelativeLayout(inflater.getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		rootView.setLayoutParams(layoutParams);
		rootView.setBackgroundColor(ChatColors.parseColor("f3f3f3"));

		// Progress
		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				AppUtils.dpToPx(context, 24), AppUtils.dpToPx(context, 24));
		layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(layoutParam);

		// ListView
		listView = new ListView(context);
		listView.setDivider(new ColorDrawable(Color.parseColor("#cccccc")));
		listView.setDividerHeight(1);
		listView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		listView.setCacheColorHint(Color.TRANSPARENT);

		adapter = new ClanAdapter(context, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The list stays hidden behind the progress bar until the first response or error arrives.
		listView.setVisibility(View.GONE);

		listView.setOnScrollListener(new EndlessScrollListener(this));

		rootView.addView(progressBar);
		rootView.addView(listView);

		return rootView;
	}

	@Override
	protected final void initData() {
		VolleyManager.init(context);
		requestManager = RalbetecApi.getInstance().init(activity);
		session = AppPreferences.getInstance().init(context);
	}

	@Override
	protected final void initViews() {
		requestNextPage();
	}

	/**
	 * Requests are tagged with this name so that onDestroy can cancel them.
	 */
	final String tag = ClanListFragment.class.getSimpleName();

	private RalbetecApi requestManager;

	private void loadClans() {
		requestManager.getGameClans(tag, session.getGameId(),
				cursor, createSuccessListener(),
				createErrorListener());
	}

	private boolean loading = false;
	private AppPreferences session;

	private void requestNextPage() {
		// The flag keeps a second request from starting through this method while one is in
		// flight; both listeners clear it.
		if (loading) {
			return;
		}

		loading = true;
		loadClans();
	}

	private Response.Listener<JSONObject> createSuccessListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(tag, response.toString());
				loading = false;
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				try {
					JSONObject jsonObject = null;
					int errorCode = response.getInt("errorCode");
					boolean status = response.getBoolean("status");

					// Only status true together with errorCode 0 counts as success; any other
					// response leaves the list and the cursor as they were.
					if (status && errorCode == 0) {
						jsonObject = response.getJSONObject("data");
						cursor = jsonObject.getString("cursor");
						List<Clan> clans = JsonParser
								.parseClanDetails(response);

						for (Clan clan : clans) {
							items.add(clan);
						}

						adapter.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// Clearing the flag and revealing the list on error keeps the screen from staying
				// on the spinner and lets a later request run.
				loading = false;
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		};
	}

	@Override
	public final void onRefresh() {
		loadClans();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final Clan clan = (Clan) parent.getItemAtPosition(position);
		// The role is compared case-insensitively, so any capitalisation of guest gets the join
		// prompt.
		if (clan.getRole().equalsIgnoreCase("guest")) {
			ChatDialogs.showConfirm(context, "You must join clan first",
					"Join", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							boolean isInstalled = AppUtils.isPackageInstalled(
									context, "com.ralbetec.torderio");
							if (isInstalled) {
								try {
									// Each value is URI-encoded so that characters such as & or
									// spaces in a clan name cannot break the query string;
									// setPackage then limits the intent to that one app.
									String urlToLaunch = String
											.format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s",
													Uri.encode(clan.getClanId()), Uri.encode(clan.getClanName()),
													Uri.encode(AppUtils.getApiKey(context)), Uri.encode(session.getUserId()));
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri.parse(urlToLaunch));
									intent.setPackage("com.ralbetec.torderio");
									startActivity(intent);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
							} else {
								// When the app is not installed, the join goes through the
								// website, opened by AppUtils.
								AppUtils.openTorderioWebsite(context);
							}
						}
					});
		} else {
			// Members get a topic event carrying the clan id and the type clan.
			EventBus.getDefault().post(
					new Event.TopicClickEvent(clan.getClanId(), "clan"));
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Cancels every request issued under tag when the fragment is destroyed.
		RalbetecApi.cancelRequests(tag);
	}
}
