/*
 * Handles each page of recent chats. Any reply ends the loading state, and a successful one stores
 * the next cursor and appends the parsed topics, in reply order, after those already listed.
 */
package com.torderio.android.chat.sticker;

import android.util.Log;
import android.view.View;

import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class TopicsResponseListener implements Response.Listener<JSONObject> {
    final TopicListFragment fragment;

    TopicsResponseListener(TopicListFragment fragment) {
        this.fragment = fragment;
    }

    public void onResponse(final JSONObject object) {
        Log.d(fragment.TAG, object.toString());

        // Done before parsing, so the spinner goes away even when the reply reports failure or
        // lacks keys.
        fragment.progressBar.setVisibility(View.GONE);
        fragment.topicList.setVisibility(View.VISIBLE);

        try {

            final int errorCode = object.getInt("errorCode");

            final boolean status = object.getBoolean("status");

            if (status && errorCode == 0) {
                JSONObject data = object.getJSONObject("data");

                // Stored for the next loadTopics call; the empty first-request cursor is replaced
                // here.
                fragment.cursor = data.getString("cursor");

                List<TopicEntity> items = JsonParser.parseTopics(object);

                for (TopicEntity item : items) {
                    fragment.topics.add(item);
                }

                fragment.adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
