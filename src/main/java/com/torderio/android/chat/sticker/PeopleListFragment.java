/*
 * Shows a paged list of game players fetched through ApiClient. initData sets up Volley, the API
 * client and preferences, and initViews then starts the first load while a centred spinner is
 * shown and the list is hidden. Each request sends the game id from preferences and the current
 * cursor; a successful response replaces the cursor and appends the parsed people to the list the
 * adapter displays, while either outcome hides the spinner, shows the list and clears the loading
 * flag. A tap on a row posts a TopicClickEvent for that person, and pending requests tagged with
 * TAG are cancelled in onDestroy.
 */
package com.torderio.android.chat.sticker;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.People;
import com.torderio.android.chat.sticker.adapters.PeopleAdapter;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.listener.EndlessScrollListener;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PeopleListFragment extends BaseChatFragment implements
        AdapterView.OnItemClickListener, EndlessScrollListener.PagingCallback {
    /**
     * Used both as the log tag and as the tag on API requests, so it must stay the same value that
     * onDestroy cancels.
     */
    final String TAG = PeopleListFragment.class.getSimpleName();
    ListView listView;
    ProgressBar progressBar;
    PeopleAdapter adapter;
    /**
     * Owned here and handed to the adapter, which is refreshed after each page is appended;
     * entries are only ever added.
     */
    List<People> people = new ArrayList<People>();
    /**
     * Empty for the first page; each successful response replaces it with the cursor the server
     * returned.
     */
    String cursor = "";
    private Activity activity;
    private ApiClient dataService;
    /**
     * Set by loadMore and cleared by both response listeners, so loadMore starts at most one
     * request at a time.
     */
    private boolean loading = false;
    private AppPreferences helper;

    private static PeopleListFragment newInstance() {
        return new PeopleListFragment();
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    protected final View createView(LayoutInflater inflater) {
        RelativeLayout rootView = new RelativeLayout(inflater.getContext());
        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        rootView.setBackgroundColor(ChatColors.parseColor("f3f3f3"));
        // A 24 dp indeterminate spinner centred in the layout, shown until the first response of
        // either kind arrives.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 24),
                AppUtils.dpToPx(context, 24));
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarParams);
        listView = new ListView(context);
        listView.setDivider(new ColorDrawable(Color.parseColor("#cccccc")));
        // The divider height is in pixels, so this is a 1 px line at any density.
        listView.setDividerHeight(1);
        listView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        listView.setCacheColorHint(Color.TRANSPARENT);
        adapter = new PeopleAdapter(context, people);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Hidden until a response arrives; both listeners make it visible.
        listView.setVisibility(View.GONE);
        // Scroll events go to EndlessScrollListener, which is given this fragment as its paging
        // callback.
        listView.setOnScrollListener(new EndlessScrollListener(this));
        rootView.addView(progressBar);
        rootView.addView(listView);
        return rootView;
    }

    private void loadMore() {
        // Ignores calls while a request is in flight.
        if (loading) {
            return;
        }
        loading = true;
        fetchPeople();
    }

    private void fetchPeople() {
        // TAG is the request tag, so onDestroy() can cancel exactly these requests.
        dataService.getGamePlayers(TAG, helper.getGameId(), cursor, successListener(), errorListener());
    }

    private Response.Listener<JSONObject> successListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public final void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                // Cleared before parsing, so a malformed or rejected response still allows the
                // next load.
                loading = false;
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                try {
                    int errorCode = response.getInt("errorCode");
                    // Both fields are required: a missing key throws and lands in the catch, and a
                    // false status or any non-zero errorCode returns with the cursor and list
                    // unchanged; for example, status true with errorCode 2 adds nothing.
                    if (!response.getBoolean("status") || errorCode != 0) {
                        return;
                    }

                    JSONObject data = response.getJSONObject("data");
                    cursor = data.getString("cursor");
                    // The parser is given the whole response, not the data object read above.
                    List<People> temp = JsonParser.parsePeople(response);

                    for (People p : temp) {
                        people.add(p);
                    }

                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                // Same view reset as the success path; the cursor is untouched, so the next
                // request asks for the same page again.
                error.printStackTrace();
                loading = false;
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    protected final void initData() {
        // Sets up Volley, then the API client with the attached activity, then the preferences
        // helper; fetchPeople needs both dataService and helper.
        VolleyManager.init(context);
        dataService = ApiClient.getInstance().init(activity);
        helper = AppPreferences.getInstance().init(context);
    }

    @Override
    protected final void initViews() {
        // Starts the first page through the loading guard.
        loadMore();
    }

    @Override
    public final void onRefresh() {
        // Requests the page after the saved cursor; it goes to fetchPeople directly, without the
        // loading flag that loadMore checks and sets.
        fetchPeople();
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This local shadows the people list field.
        People people = (People) parent.getItemAtPosition(position);

        // A person with no alias, whether null or empty, is opened by user id with type "user";
        // otherwise by alias id with type "alias".
        if (people.getAliasId() == null || TextUtils.isEmpty(people.getAliasId())) {
            EventBus.getInstance().post(new Event.TopicClickEvent(people.getUserId(), "user"));
        } else {
            EventBus.getInstance().post(new Event.TopicClickEvent(people.getAliasId(), "alias"));
        }

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cancels any request still pending under TAG, so its listeners are not delivered to this
        // destroyed fragment.
        dataService.cancelRequests(TAG);
    }
}
