/*
 * Handles a recent-chats response for the first page and for every later page. It always hides the
 * spinner and shows the list. When status is true and errorCode is 0, it stores the next cursor on
 * the fragment and appends the parsed topics to the fragment's shared list. It then either shows a
 * localized empty message filled with the user's display name or notifies the adapter.
 */
package com.torderio.android.chat;

import android.view.View;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class RecentChatsResponseListener implements Response.Listener {
    final ChatListFragment chatListFragment;

    RecentChatsResponseListener(final ChatListFragment fragment) {
        super();
        this.chatListFragment = fragment;
    }

    /**
     * Runs the same steps as onResponse, on a JSONObject that is already cast.
     */
    private void handleRecentChats(final JSONObject jsonOb) {
        AppLog.info(this.chatListFragment.context, "get recent chat request success");
        AppLog.debug(jsonOb.toString());
        this.chatListFragment.progressBar.setVisibility(View.GONE);
        this.chatListFragment.topicListView.setVisibility(View.VISIBLE);

        try {
            final int errorCode = jsonOb.getInt("errorCode");
            final boolean status = jsonOb.getBoolean("status");
            if (status && errorCode == 0) {
                JSONObject data = jsonOb.getJSONObject("data");
                // The cursor is saved before the topics are parsed, so onRefresh can ask for the
                // next page. A missing data or cursor key throws and skips the whole page.
                this.chatListFragment.cursor = data.getString("cursor");
                List topics = JsonParser.parseTopics(jsonOb);

                TopicEntity topic = null;
                // Topics are appended, never replacing what is there, so pages add up in the order
                // the server returns them.
                for (Iterator iterator = topics.iterator(); iterator.hasNext(); topic = null) {
                    topic = (TopicEntity) iterator.next();
                    this.chatListFragment.topics.add(topic);
                }

                if (this.chatListFragment.topics.isEmpty()) {
                    String emptyText = DaoManager.getInstance(this.chatListFragment.context).getStringByKey("recent_chat_empty", this.chatListFragment.language);
                    emptyText = String.format(emptyText, AppPreferences.getInstance().init(this.chatListFragment.context).getDisplayName());
                    this.chatListFragment.showEmptyText(this.chatListFragment.topicListView, emptyText);
                } else {
                    this.chatListFragment.topicAdapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onResponse(Object response) {
        JSONObject json = (JSONObject) response;
        AppLog.info(this.chatListFragment.context, "get recent chat request success");
        AppLog.debug(json.toString());
        // The spinner-to-list swap happens even when status is false or parsing fails, so any
        // delivered response ends the loading state.
        this.chatListFragment.progressBar.setVisibility(View.GONE);
        this.chatListFragment.topicListView.setVisibility(View.VISIBLE);

        try {
            final int errorCode = json.getInt("errorCode");
            final boolean status = json.getBoolean("status");
            if (status && errorCode == 0) {
                JSONObject data = json.getJSONObject("data");
                this.chatListFragment.cursor = data.getString("cursor");
                List topics = JsonParser.parseTopics(json);

                for (Iterator iterator = topics.iterator(); iterator.hasNext(); ) {
                    TopicEntity topic = (TopicEntity) iterator.next();
                    this.chatListFragment.topics.add(topic);
                }

                // This checks the whole list, not just this page, so an empty later page after
                // earlier topics only notifies the adapter.
                if (this.chatListFragment.topics.isEmpty()) {
                    String emptyText = DaoManager.getInstance(this.chatListFragment.context).getStringByKey("recent_chat_empty", this.chatListFragment.language);
                    emptyText = String.format(emptyText, AppPreferences.getInstance().init(this.chatListFragment.context).getDisplayName());
                    this.chatListFragment.showEmptyText(this.chatListFragment.topicListView, emptyText);
                } else {
                    this.chatListFragment.topicAdapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
