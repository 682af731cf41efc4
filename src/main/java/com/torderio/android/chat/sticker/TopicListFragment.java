/*
 * Shows the user's recent chat topics and keeps them current from two sources: paged HTTP fetches
 * and chat service broadcasts. Fetches start from initViews and again on each onRefresh, and
 * TopicsResponseListener appends each page and stores the next cursor. Between onStart and onStop
 * a broadcast receiver turns incoming message events into list changes. A kick of the current user
 * removes the topic, other events update a known topic and re-sort, and an unknown topic is
 * fetched and inserted by TopicCreateResponseListener. Every path changes the shared topics list
 * in place and then notifies the adapter.
 */
package com.torderio.android.chat.sticker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.sticker.adapters.TopicAdapter;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.api.RalbetecApi;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.listener.EndlessScrollListener;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopicListFragment extends BaseChatFragment implements EndlessScrollListener.PagingCallback {
    final String TAG = TopicListFragment.class.getSimpleName();

    ListView topicList;
    ProgressBar progressBar;
    TopicAdapter adapter;
    /**
     * Shared with the adapter and with both response listeners, which change it in place and then
     * call notifyDataSetChanged.
     */
    List<TopicEntity> topics = new ArrayList<>();
    /**
     * Paging position sent with each recent-chats request; it is empty for the first request and
     * replaced by every successful page response.
     */
    String cursor = "";

    private MainBroadcastReceiver receiver;
    /**
     * Stops the receiver being registered twice across onStart calls, or unregistered when it was
     * never registered.
     */
    private boolean receiverRegistered;

    private AppPreferences userSession;
    private Activity activity;
    private RalbetecApi apiClient;

    private static TopicListFragment newInstance() {
        return new TopicListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    protected View createView(final LayoutInflater inflater) {
        RelativeLayout layout = new RelativeLayout(inflater.getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        AppUtils.assignViewId(layout);
        layout.setBackgroundColor(ChatColors.parseColor("f3f3f3"));

        // The spinner shows while the first page loads; the list starts GONE and is shown by the
        // first response or error.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 24), AppUtils.dpToPx(context, 24));
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarParams);

        topicList = new ListView(context);
        topicList.setDivider(new ColorDrawable(Color.parseColor("#cccccc")));
        topicList.setDividerHeight(1);
        RelativeLayout.LayoutParams topicListParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        topicList.setLayoutParams(topicListParams);
        topicList.setCacheColorHint(Color.TRANSPARENT);
        // The adapter is given this same list instance, so in-place changes appear after
        // notifyDataSetChanged.
        adapter = new TopicAdapter(context, topics);
        topicList.setAdapter(adapter);
        topicList.setVisibility(View.GONE);

        topicList.setOnScrollListener(new EndlessScrollListener(this));

        layout.addView(progressBar);
        layout.addView(topicList);

        return layout;
    }

    @Override
    protected void initData() {
        VolleyManager.init(context);
        apiClient = RalbetecApi.getInstance().init(activity);
        userSession = AppPreferences.getInstance().init(context);
    }

    @Override
    protected void initViews() {
        loadTopics();
    }

    /**
     * Needs apiClient from initData. Each call sends the stored cursor, so the first call sends an
     * empty one and later calls send whatever the last successful response stored.
     */
    private void loadTopics() {
        apiClient.getRecentChats(TAG,
                cursor,
                new TopicsResponseListener(this),
                createErrorListener());
    }

    private Response.Listener<JSONObject> createTopicsListener() {
        return new TopicsResponseListener(this);
    }

    /**
     * Shared error path: prints the error and ends the loading state by hiding the spinner and
     * showing the list, whatever it holds.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressBar.setVisibility(View.GONE);
                topicList.setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    public void onRefresh() {
        // Loads with the stored cursor; the new items are appended rather than replacing the list.
        loadTopics();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start, even when the receiver is already registered.
        broadcast(ChatService.MSG_RESERVED_33, null);

        if (!receiverRegistered) {
            Log.d(TAG, "Register receiver");

            receiver = new MainBroadcastReceiver() {

                @Override
                public void onMessageReceived(Context context, Intent intent) {
                    Bundle bundle = intent.getExtras();
                    int msgType = bundle.getInt("msgtype");
                    switch (msgType) {
                        case ChatService.MSG_MESSAGE_RECEIVED:
                            Log.d(TAG, "MQTT message received "
                                    + bundle.getString("arg1") + ","
                                    + bundle.getString("arg2"));

                            // A received message's JSON payload is read from arg2, while this
                            // fragment's own broadcasts put their content in arg1.
                            String body = bundle.getString("arg2");

                            try {
                                JSONObject object = new JSONObject(body);

                                // Only envelopes of type MESSAGE reach processTopicEvent, with
                                // their data object; JSON that fails to parse is printed and
                                // ignored.
                                if (TextUtils.equals(object.getString("type"), "MESSAGE")) {
                                    processTopicEvent(object.getJSONObject("data"));
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            break;

                        case ChatService.MSG_MESSAGE_SENT:
                            Log.d(TAG, "MQTT message sent "
                                    + bundle.getString("arg1") + ","
                                    + bundle.getString("arg2"));

                            break;
                        case ChatService.MSG_CONNECTED:
                            Log.d(TAG, "MQTT connected");

                            break;
                        case ChatService.MSG_CONNECT_FAILED:

                            break;
                        case ChatService.MSG_CONNECTION_LOST:

                            break;
                        case ChatService.MSG_UNSUBSCRIBE_PENDING: {
                            // The receiver listens on the same action this fragment sends on, so
                            // this broadcast also comes back here as MSG_DISCONNECTED, which then
                            // sends MSG_KEEP_ALIVE.
                            broadcast(ChatService.MSG_DISCONNECTED, "ping");
                            break;
                        }
                        case ChatService.MSG_SUBSCRIBE_PENDING:

                            break;
                        case ChatService.MSG_SUBSCRIBED:

                            break;
                        case ChatService.MSG_PUBLISH_FAILED:

                            break;
                        case ChatService.MSG_UNSUBSCRIBED:

                            break;
                        case ChatService.MSG_PUBLISH_PENDING:

                            break;
                        case ChatService.MSG_KEEP_ALIVE_PENDING:

                            break;
                        case ChatService.MSG_SERVICE_STARTED:
                            Log.d(TAG, "SERVICE_READY");
                            break;
                        case ChatService.MSG_DISCONNECTED:
                            broadcast(ChatService.MSG_KEEP_ALIVE, "keepAlive");
                            break;
                    }
                }

            };

            // Undone in onStop, so events are only handled while the fragment is started.
            context.registerReceiver(receiver, new IntentFilter(ChatService.ACTION_MESSAGE));
            receiverRegistered = true;
        }
    }

    /**
     * Sends a chat service request on ACTION_MESSAGE: the kind goes in msgtype and the content in
     * arg1, while arg2 and arg3 are always null.
     */
    void broadcast(int msgType, String content) {
        Intent intent = new Intent(ChatService.ACTION_MESSAGE);
        Bundle bundle = new Bundle();
        bundle.putInt("msgtype", msgType);
        bundle.putString("arg1", content);
        bundle.putString("arg2", null);
        bundle.putString("arg3", null);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Linear scan that returns the first topic whose id equals topicId, or null when none matches;
     * TextUtils.equals also treats two null ids as equal.
     */
    private TopicEntity findTopic(String topicId) {
        TopicEntity topic;

        for (int i = 0, size = topics.size(); i < size; i++) {
            topic = topics.get(i);

            if (TextUtils.equals(topic.getTopicId(), topicId)) {
                return topic;
            }
        }

        return null;
    }

    /**
     * Applies one message event to the list. kick_user, add_user and read never add or refresh a
     * topic, and every other type updates the matching topic or fetches it when it is not listed.
     * A missing required key throws JSONException, which is printed and leaves the list as it was.
     */
    private void processTopicEvent(JSONObject data) {
        try {
            String type = data.getString("type");
            String topicId = data.getString("topicId");

            TopicEntity topic = findTopic(topicId);

            // A kick matters only when the kicked userId is the current user and the topic is
            // listed; a kick of anyone else changes nothing.
            if (TextUtils.equals(type, "kick_user")) {
                String kickedUserId = data.getString("userId");
                if (TextUtils.equals(kickedUserId, userSession.getUserId())) {
                    if (topic != null) {
                        topics.remove(topic);

                        // Asks the chat service to unsubscribe from the removed topic's pathSub.
                        broadcast(ChatService.MSG_UNSUBSCRIBE, topic.getPathSub());

                        adapter.notifyDataSetChanged();

                        ChatDialogs.showMessage(context, String.format("kicked from %s", topic.getName()));
                    }
                }
            } else if (TextUtils.equals(type, "add_user") || TextUtils.equals(type, "kick_user") ||
                    TextUtils.equals(type, "read")) {
                // Membership and read events leave the list unchanged.
            } else {
                // Types other than text, image, voice and sticky give an empty preview but still
                // move the topic's time forward.
                String message = buildPreviewText(data);

                JSONObject from = data.getJSONObject("from");

                if (topic != null) {
                    String senderId = from.getString("userId");
                    if (senderId != null) {
                        // A message from the current user, matched ignoring case, marks the topic
                        // read; any other sender marks it unread.
                        if (senderId.equalsIgnoreCase(userSession.getUserId())) {
                            topic.setUnread(false);
                        } else {
                            topic.setUnread(true);
                        }
                    }
                    topic.setTime(AppUtils.formatIsoTimestamp(System.currentTimeMillis()));
                    topic.setLastMessage(message);
                    // Re-sorting places this topic by its new time string; for example, a topic at
                    // position 3 whose new time string compares highest moves to position 0.
                    Collections.sort(topics, new TopicTimeComparator());

                    adapter.notifyDataSetChanged();
                } else {
                    // Unknown topic: fetch it and let TopicCreateResponseListener insert it with
                    // this preview, subscribing first if it is a group.
                    apiClient.getChat(TAG, topicId,
                            createTopicListener(message),
                            createErrorListener());
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> createTopicListener(final String message) {
        return new TopicCreateResponseListener(this, message);
    }

    /**
     * Builds the one-line preview for a message event. For example, type image with from.fullname
     * "Admin" gives "Admin sent an image"; any other type, or a missing key, leaves the empty
     * string.
     */
    private static String buildPreviewText(JSONObject data) {
        String message = "";
        try {
            String messageType = data.getString("type");
            if (TextUtils.equals(messageType, "text")) {
                message = data.getString("text");
            } else if (TextUtils.equals(messageType, "image")) {
                JSONObject from = data.getJSONObject("from");

                String name = from.getString("fullname");

                message = String.format("%s sent an image", name);
            } else if (TextUtils.equals(messageType, "voice")) {
                JSONObject from = data.getJSONObject("from");

                String name = from.getString("fullname");

                message = String.format("%s sent a voice message", name);
            } else if (TextUtils.equals(messageType, "sticky")) {
                JSONObject from = data.getJSONObject("from");

                String name = from.getString("fullname");

                message = String.format("%s sent a sticker", name);
            } else if (TextUtils.equals(messageType, "add_user")) {

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Asks the client to cancel requests made under TAG, then removes the receiver if onStart
        // registered it.
        apiClient.cancelRequests(TAG);
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    // Orders topics by time, newest first.
    private final class TopicTimeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            TopicEntity topic1 = (TopicEntity) lhs;
            TopicEntity topic2 = (TopicEntity) rhs;

            // Reverses the operands of String.compareTo, so the greater time string sorts first;
            // equal strings keep their relative order because Collections.sort is stable.
            return (topic2.getTime().compareTo(topic1.getTime()));
        }
    }
}
