/*
 * Shows a list of clans under a search bar header and lets the user page through it, search it and
 * open a clan. onActivityCreated sets up a browse list and a search list with their adapters and
 * requests the first page; the two response listeners fill those lists and swap the spinner for
 * the list. Scrolling to the end calls loadMore, which asks for the next page only in browse mode
 * after a full page. A search swaps in the search adapter, and an empty search swaps the browse
 * list back.
 */
package com.torderio.android.chat;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.adapter.VipAdapter;
import com.torderio.android.core.listener.ListScrollListener;
import com.torderio.android.core.model.Clan;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONObject;

public class ClanListFragment extends ChatSearchFragment implements
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener, ListScrollListener.ScrollEndListener {
    private static final String LOG_TAG = ClanListFragment.class.getSimpleName();

    private static final int PAGE_SIZE = 10;
    private static final int SEARCH_PAGE_SIZE = 20;
    /**
     * loadMore compares the count of the last browse reply against this value to decide whether
     * another page may exist.
     */
    private static final int DEFAULT_PAGE_SIZE = 10;

    /**
     * Set from the "count" field of each browse reply; with a page size of 10, a reply counting 10
     * lets loadMore fetch again, while one counting 7 stops paging.
     */
    int totalCount;
    /**
     * Starts as an empty string in onActivityCreated, is replaced by each browse reply's "cursor"
     * value and is sent with the next page request.
     */
    String cursor;

    ProgressBar progressBar;
    ListView listView;
    private View headerView;

    /**
     * Browse results build up here across pages, since each reply appends and nothing clears the
     * list.
     */
    ArrayList<Clan> clanList;
    /**
     * Cleared before each search so a new query does not show the results of the last one.
     */
    ArrayList<Clan> searchResults;
    VipAdapter clanAdapter;
    VipAdapter searchAdapter;
    private AppPreferences userSession;

    public static ClanListFragment newInstance() {
        return new ClanListFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        // progress bar
        progressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                DeviceUtils.dpToPx(context, 24.0F),
                DeviceUtils.dpToPx(context, 24.0F));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);
        progressBar.setVisibility(View.VISIBLE);

        // search bar
        headerView = buildSearchBar();

        // list view
        listView = new ListView(context);
        DrawableUtils.setUniqueId(listView);
        listView.setDivider(null);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // Adding the search bar as a header makes the list wrap any adapter in a
        // HeaderViewListAdapter, which loadMore relies on when it casts getAdapter().
        listView.addHeaderView(headerView);
        // The list stays invisible while the spinner shows, until a reply or error listener swaps
        // the two.
        listView.setVisibility(View.INVISIBLE);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);
        listView.setOnItemClickListener(this);
        // Passes this fragment as the ScrollEndListener, which is how loadMore is reached when
        // scrolling ends.
        listView.setOnScrollListener(new ListScrollListener(this));

        // add views into relative layout
        layout.addView(progressBar);
        layout.addView(listView);

        return layout;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        userSession = AppPreferences.getInstance().init(context);
        searchField.setOnEditorActionListener(this);

        cursor = "";
        clanList = new ArrayList<>();
        searchResults = new ArrayList<>();
        clanAdapter = new VipAdapter(context, clanList);
        searchAdapter = new VipAdapter(context, searchResults);

        // Browse mode is the default, and its adapter is set before the first request so the reply
        // listener notifies the adapter being shown.
        listView.setAdapter(clanAdapter);
        appManager.getClanList(LOG_TAG, cursor, listCallback, listErrorListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The parent's adapter includes the header, so getItem maps the tapped position onto the
        // active list of clans, browse or search.
        Adapter adapter = parent.getAdapter();
        Clan clan = (Clan) adapter.getItem(position);

        // Only a member status of exactly "joined" opens the in-app chat, with the clan id used as
        // the conversation's topic id.
        if (clan.getMemberStatus().equals("joined")) {
            // open conversation
            Bundle args = new Bundle();
            args.putString("topicId", clan.getClanId());
            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            // Any earlier conversation dialog is removed first so only one stays tagged
            // CONVERSATION; adding to the back stack and hiding this list lets Back return to the
            // list.
            Fragment prev = getActivity().getFragmentManager().findFragmentByTag("CONVERSATION");
            if (prev != null) {
                fragmentTransaction.remove(prev);
            }
            fragmentTransaction.addToBackStack("CONVERSATION");
            fragmentTransaction.hide(this);

            ChatFragment f = ChatFragment.newInstance(args);
            f.show(fragmentTransaction, "CONVERSATION");
        } else if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
            // open torderio
            try {
                // The %1$s to %4$s placeholders take clan id, clan name, API key and user id in
                // that order, each URL-encoded so that a name such as "A&B" cannot split the query.
                String uri = String.format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s", Uri.encode(clan.getClanId()), Uri.encode(clan.getName()), Uri.encode(AppUtils.getApiKey(context)), Uri.encode(userSession.getUserId()));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(uri));
                i.setPackage("com.ralbetec.torderio");
                startActivity(i);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Neither a member nor having the app installed, so the website is opened instead.
            AppUtils.openTorderioWebsite(context);
        }
    }

    /**
     * Assigned in the constructor, because the listener classes need a reference to this fragment.
     */
    private Response.Listener<JSONObject> listCallback;
    /**
     * Both error listeners end loading the same way: they hide the spinner, show the list and put
     * the localized request error text in its empty state.
     */
    private Response.ErrorListener listErrorListener = new Response.ErrorListener() {
        @Override
        public final void onErrorResponse(VolleyError error) {
            AppLog.info(context, "get list chat clan request error");
            error.printStackTrace();

            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setEmptyMessage(listView, daoManager.getStringByKey("request_error", language));
        }
    };

    private Response.Listener<JSONObject> searchCallback;
    private Response.ErrorListener searchErrorListener = new Response.ErrorListener() {
        @Override
        public final void onErrorResponse(VolleyError error) {
            AppLog.info(context, "search chat clan request error");
            error.printStackTrace();

            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setEmptyMessage(listView, daoManager.getStringByKey("request_error", language));
        }
    };

    /**
     * Field initializers such as the two error listeners run before this body, so all four
     * callbacks exist before any request is made.
     */
    public ClanListFragment() {
        this.listCallback = new ClanListResponseListener(this);
        this.searchCallback = new ClanSearchResponseListener(this);
    }

    @Override
    public final void loadMore() {
        // Comparing the wrapped adapter tells browse mode from search mode; in search mode
        // loadMore requests nothing.
        ListAdapter wrapper = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        if (wrapper == clanAdapter) {
            // only a full page means that more clans may follow
            if (totalCount == DEFAULT_PAGE_SIZE) {
                // The cursor from the last reply continues from where that page ended, and the
                // reply appends the new clans to clanList.
                appManager.getClans(LOG_TAG, cursor, listCallback, listErrorListener);
            }
        } else {
            wrapper = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action is handled; any other action goes straight to the
        // false return.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (!TextUtils.isEmpty(v.getText())) {
                progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);

                // search
                searchResults.clear();
                // The search adapter is swapped in before the request so the search reply notifies
                // the adapter being shown.
                listView.setAdapter(searchAdapter);
                
                appManager.searchClans(LOG_TAG, v.getText().toString(), searchCallback, searchErrorListener);
                appManager.trackAction("search_clan");
            } else {
                // An empty query returns to the browse list already loaded, without a new request.
                listView.setAdapter(clanAdapter);
            }
        }

        // Returning false leaves the action unconsumed, so the system still applies its default
        // handling.
        return false;
    }
}
