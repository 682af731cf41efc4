/*
 * Shows a dialog of recent chat topics, loads them page by page through ApiClient, and keeps them
 * current from chat-service broadcasts. onActivityCreated builds the shared topics list and its
 * adapter, then asks for the first page with an empty cursor. RecentChatsResponseListener appends
 * each page and stores the next cursor, which onRefresh sends when the scroll listener asks for
 * more. While a receiver is registered, incoming MESSAGE payloads go to handleChatMessage, which
 * updates, removes or fetches a topic; TopicInfoResponseListener inserts newly fetched topics at
 * the top. Tapping a topic or the write button hides this dialog and opens a conversation or
 * compose dialog in a back-stacked transaction.
 */
package com.torderio.android.chat;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.adapter.TopicListAdapter;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.sticker.ChatDialogs;
import com.torderio.android.core.AvatarOverlayDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.listener.EndlessScrollListener;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog whose package-private fields (progressBar, topics, topicAdapter, topicListView, cursor)
 * are read and written directly by the response listeners in this package, so those fields must
 * stay visible to them.
 */
public class ChatListFragment extends AvatarOverlayDialog
        implements View.OnClickListener, AdapterView.OnItemClickListener, EndlessScrollListener.PagingCallback {
    private static final String TAG = ChatListFragment.class.getSimpleName();
    private static final String HEADER_BACKGROUND_COLOR = "#f4f4f6";
    private static final String DIVIDER_COLOR = "#e8eaf1";
    ProgressBar progressBar;
    /**
     * Backing list of topicAdapter; both this class and the listeners change it in place, and each
     * change is followed by notifyDataSetChanged so the list view redraws.
     */
    ArrayList<TopicEntity> topics;
    TopicListAdapter topicAdapter;
    ListView topicListView;
    /**
     * Paging token from the latest recent-chats response; it is empty until
     * RecentChatsResponseListener copies data.cursor into it, and onRefresh only requests more
     * while it is non-empty.
     */
    String cursor;
    private ApiClient chatLoader;
    /**
     * Makes onResume register the receiver once per fragment lifetime instead of once per resume;
     * onDestroy clears it after unregistering.
     */
    private boolean receiverRegistered;
    private MainBroadcastReceiver mainReceiver;
    private ImageView closeButton;
    private ImageView writeButton;

    public static ChatListFragment newInstance() {
        return new ChatListFragment();
    }

    /**
     * Builds the whole view tree in code: a grey header with the close button at top left and the
     * write button at top right, a 1dp divider, and a white area holding a centred spinner and the
     * list, which starts hidden.
     */
    @Override
    protected final View createContentView() {
        // Button width 48dp, button height 36dp and margin 8dp are converted to pixels once and
        // reused for both header buttons.
        int size = DeviceUtils.dpToPx(this.context, 48.0F);
        int height = DeviceUtils.dpToPx(this.context, 36.0F);
        int margin = DeviceUtils.dpToPx(this.context, 8.0F);

        RelativeLayout relativeLayout = new RelativeLayout(this.context);
        relativeLayout.setBackgroundColor(Color.parseColor(HEADER_BACKGROUND_COLOR));
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.closeButton = new ImageView(this.context);
        DrawableUtils.setUniqueId(closeButton);
        DrawableUtils.setImageByName(closeButton, this.daoManager, "btn_menu_close.png");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, height);
        params.setMargins(margin, margin, 0, 0);
        this.closeButton.setLayoutParams(params);
        this.closeButton.setClickable(true);
        this.closeButton.setOnClickListener(this);

        this.writeButton = new ImageView(this.context);
        DrawableUtils.setUniqueId(writeButton);
        DrawableUtils.setImageByName(writeButton, this.daoManager, "btn_menu_write.png");
        params = new RelativeLayout.LayoutParams(size, height);
        params.setMargins(0, margin, margin, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.writeButton.setLayoutParams(params);
        this.writeButton.setClickable(true);
        this.writeButton.setOnClickListener(this);

        View view = new View(this.context);
        DrawableUtils.setUniqueId(view);
        view.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(this.context, 1.0F));
        params.setMargins(0, margin, 0, 0);
        // The divider is anchored under the close button; the write button has the same height and
        // top margin, so the divider lies under the whole header row.
        params.addRule(RelativeLayout.BELOW, this.closeButton.getId());
        view.setLayoutParams(params);

        RelativeLayout out = new RelativeLayout(this.context);
        out.setBackgroundColor(Color.WHITE);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The content area is anchored under the divider, so the list fills the space left below
        // the header.
        params.addRule(RelativeLayout.BELOW, view.getId());
        out.setLayoutParams(params);

        this.progressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleLarge);
        this.progressBar.setIndeterminate(true);
        params = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(this.context, 24.0F), DeviceUtils.dpToPx(this.context, 24.0F));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.progressBar.setLayoutParams(params);
        this.progressBar.setVisibility(View.VISIBLE);

        this.topicListView = new ListView(this.context);
        DrawableUtils.setUniqueId(this.topicListView);
        this.topicListView.setDivider(null);
        this.topicListView.setCacheColorHint(Color.TRANSPARENT);
        // The list stays INVISIBLE while the spinner shows; RecentChatsResponseListener swaps the
        // two when a response arrives.
        this.topicListView.setVisibility(View.INVISIBLE);
        this.topicListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.topicListView.setOnItemClickListener(this);
        // This fragment is handed over as the PagingCallback, so scrolling near the end reaches
        // onRefresh and loads the next page.
        this.topicListView.setOnScrollListener(new EndlessScrollListener(this));

        out.addView(this.progressBar);
        out.addView(this.topicListView);

        relativeLayout.addView(this.closeButton);
        relativeLayout.addView(this.writeButton);
        relativeLayout.addView(view);
        relativeLayout.addView(out);
        return relativeLayout;
    }

    /**
     * The list and adapter must exist before the first request, because the response listener
     * appends to topics and notifies topicAdapter.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.sessionManager.resetUnread();
        // An empty cursor asks the server for the first page.
        this.cursor = "";
        this.topics = new ArrayList<>();
        this.topicAdapter = new TopicListAdapter(this.context, this.topics);
        this.topicListView.setAdapter(this.topicAdapter);
        DrawableUtils.setImageByName(this.avatarView, this.daoManager, "head_chat.png");
        this.chatLoader = ApiClient.getInstance().init(this.context);
        this.chatLoader.getRecentChats(TAG, this.cursor,
                recentChatsListener(), recentChatsErrorListener());
        this.configManager.trackScreen("chat");
    }

    /**
     * Broadcasts MSG_RESERVED_33 on every resume, then registers the message receiver if it is not
     * already registered.
     */
    @Override
    public final void onResume() {
        super.onResume();
        sendBroadcastMessage(ChatService.MSG_RESERVED_33, null);

        if (!this.receiverRegistered) {
            Log.d(TAG, "Register receiver");
            this.mainReceiver = new MainBroadcastReceiver() {
                @Override
                public final void onMessageReceived(Context context, Intent intent) {
                    Bundle extData = intent.getExtras();
                    // Dispatches on the msgtype extra, the same key sendBroadcastMessage writes;
                    // most types are only acknowledged and change nothing here.
                    switch (extData.getInt("msgtype")) {
                        case ChatService.MSG_CONNECTED:
                            Log.d(TAG, "MQTT connected");
                            return;

                        case ChatService.MSG_CONNECT_FAILED:
                            return;

                        case ChatService.MSG_CONNECTION_LOST:
                            return;

                        case ChatService.MSG_SUBSCRIBE_PENDING:
                            return;

                        case ChatService.MSG_UNSUBSCRIBE_PENDING:
                            // MSG_UNSUBSCRIBE_PENDING is answered with a MSG_DISCONNECTED
                            // broadcast carrying "ping"; this receiver also hears that broadcast
                            // and answers it in the MSG_DISCONNECTED case below with
                            // MSG_KEEP_ALIVE.
                            sendBroadcastMessage(ChatService.MSG_DISCONNECTED, "ping");
                            return;

                        case ChatService.MSG_SUBSCRIBED:
                            return;

                        case ChatService.MSG_PUBLISH_FAILED:
                            return;

                        case ChatService.MSG_PUBLISH_PENDING:
                            return;

                        case ChatService.MSG_UNSUBSCRIBED:
                            return;

                        case ChatService.MSG_KEEP_ALIVE_PENDING:
                            return;

                        case ChatService.MSG_MESSAGE_SENT:
                            Log.d(TAG, "MQTT message sent " + extData.getString("arg1") + ","
                                    + extData.getString("arg2"));
                            return;

                        case ChatService.MSG_MESSAGE_RECEIVED:
                            Log.d(TAG, "MQTT message received " + extData.getString("arg1") + ","
                                    + extData.getString("arg2"));
                            // arg2 carries a JSON envelope; only envelopes whose type is "MESSAGE"
                            // reach handleChatMessage, with their data object. A payload that
                            // fails to parse is logged and dropped.
                            String paramStr = extData.getString("arg2");
                            try {
                                JSONObject paramJsonObj = new JSONObject(paramStr);
                                String type = paramJsonObj.getString("type");
                                if (TextUtils.equals(type, "MESSAGE")) {
                                    JSONObject data = paramJsonObj.getJSONObject("data");
                                    handleChatMessage(data);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            return;

                        case ChatService.MSG_SERVICE_STARTED:
                            Log.d(TAG, "SERVICE_READY");
                            return;

                        case ChatService.MSG_DISCONNECTED:
                            sendBroadcastMessage(ChatService.MSG_KEEP_ALIVE, "keepAlive");
                            return;
                    }
                }
            };
            // The filter uses the same action that sendBroadcastMessage sends on, so this receiver
            // gets the fragment's own broadcasts as well as the service's.
            this.context.registerReceiver(this.mainReceiver, new IntentFilter("com.ralbetec.torderio.MESSAGE"));
            this.receiverRegistered = true;
        }

    }

    /**
     * After the dialog closes, a finish event is posted on the default EventBus so the host can
     * end as well.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
    }

    /**
     * Unregisters the receiver registered in onResume and clears the flag, so a later onResume
     * would register again.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.context.unregisterReceiver(this.mainReceiver);
        this.receiverRegistered = false;
    }

    /**
     * The close button dismisses, which leads to onDismiss. The write button replaces any fragment
     * already tagged "COMPOSE", hides this dialog and shows ChatTabsFragment in the same
     * transaction.
     */
    @Override
    public void onClick(View v) {
        if (v == this.closeButton) {
            dismiss();
            return;
        }
        if (v == this.writeButton) {
            this.configManager.trackEvent("compose_chat");
            FragmentTransaction transaction = this.getActivity().getFragmentManager().beginTransaction();
            Fragment fragment;
            if ((fragment = this.getActivity().getFragmentManager().findFragmentByTag("COMPOSE")) != null) {
                transaction.remove(fragment);
            }

            // Because of the back-stack entry, Back reverses the hide and shows this list again.
            transaction.addToBackStack("COMPOSE");
            transaction.hide(this);
            new ChatTabsFragment().show(transaction, "COMPOSE");
        }
    }

    /**
     * position indexes topics directly, which holds because the list has no header views. The
     * chosen topicId goes to ChatFragment in a Bundle, and any earlier "CONVERSATION" fragment is
     * removed first.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Bundle data = new Bundle();
        data.putString("topicId", this.topics.get(position).getTopicId());
        final FragmentTransaction fragmentTransaction = this.getActivity().getFragmentManager().beginTransaction();
        Fragment previous;
        if ((previous = this.getActivity().getFragmentManager().findFragmentByTag("CONVERSATION")) != null) {
            fragmentTransaction.remove(previous);
        }

        fragmentTransaction.addToBackStack("CONVERSATION");
        fragmentTransaction.hide(this);
        ChatFragment.newInstance(data).show(fragmentTransaction, "CONVERSATION");
    }

    @Override
    public final void onRefresh() {
        // The next page exists only when the last one named a cursor.
        if (TextUtils.isEmpty(this.cursor)) return;
        // Later pages go through the same RecentChatsResponseListener as the first one, so they
        // are appended to topics and replace the cursor.
        this.chatLoader.getRecentChats(TAG, this.cursor,
                recentChatsListener(), recentChatsErrorListener());
    }

    private Response.Listener<JSONObject> recentChatsListener() {
        return new RecentChatsResponseListener(this);
    }

    /**
     * On a failed page request, logs the error and shows the localized request_error text as the
     * list's empty view.
     */
    private Response.ErrorListener recentChatsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                AppLog.info(ChatListFragment.this.context, "get recent chat request error");
                error.printStackTrace();
                showEmptyText(ChatListFragment.this.topicListView,
                        ChatListFragment.this.daoManager.getStringByKey("request_error", ChatListFragment.this.language));
            }
        };
    }

    /**
     * Carries the preview text built for the triggering message, so the fetched topic shows it as
     * its last message.
     */
    private Response.Listener<JSONObject> topicInfoListener(final String lastMessage) {
        return new TopicInfoResponseListener(this, lastMessage);
    }

    private Response.ErrorListener topicInfoErrorListener() {
        return new TopicInfoErrorListener(this);
    }

    // Broadcasts a message of the given type on the chat message channel.
    void sendBroadcastMessage(int msgType, String arg) {
        // arg goes in arg1, and arg2 and arg3 are always null; the action is the one this
        // fragment's receiver listens on.
        Intent intent = new Intent("com.ralbetec.torderio.MESSAGE");
        Bundle extras = new Bundle();
        extras.putInt("msgtype", msgType);
        extras.putString("arg1", arg);
        extras.putString("arg2", null);
        extras.putString("arg3", null);
        intent.putExtras(extras);
        this.context.sendBroadcast(intent);
    }

    /**
     * Handles the kinds of chat event: kick_user for the current user removes the topic,
     * broadcasts MSG_UNSUBSCRIBE with its pathSub and shows a dialog; add_user and read change
     * nothing; any other type counts as a message. A missing required key (type, topicId, from,
     * from.userId) throws JSONException and drops the whole event.
     */
    private void handleChatMessage(JSONObject json) {
        try {
            String type = json.getString("type");
            String topicId = json.getString("topicId");

            TopicEntity topic = this.findTopic(topicId);


            // A kick aimed at another user, or at a topic not in the list, is ignored.
            if (TextUtils.equals(type, "kick_user")) {
                String kickUserId = json.getString("userId");
                String userId = this.sessionManager.getUserId();
                if (TextUtils.equals(kickUserId, userId) && topic != null) {
                    this.topics.remove(topic);
                    this.sendBroadcastMessage(ChatService.MSG_UNSUBSCRIBE, topic.getPathSub());
                    this.topicAdapter.notifyDataSetChanged();
                    final String message = String.format("kicked from %s", topic.getName());
                    ChatDialogs.showMessage(this.context, message);
                }
            } else if (!TextUtils.equals(type, "add_user")) {
                if (!TextUtils.equals(type, "kick_user")) {
                    // Message handling: build the preview, set the unread flag from the sender,
                    // stamp the time, then re-sort. Example: with [A at 10:05, B at 10:00], a
                    // message for B stamps B with the current time and the sort gives [B, A].
                    if (!TextUtils.equals(type, "read")) {
                        String msg = this.buildMessagePreview(json);
                        JSONObject from = json.getJSONObject("from");
                        if (topic != null) {
                            String fromUserId = from.getString("userId");
                            if (fromUserId != null) {
                                // A message the current user sent, for example from another
                                // device, marks the topic read; anyone else's marks it unread. The
                                // user id match ignores case.
                                if (fromUserId.equalsIgnoreCase(this.sessionManager.getUserId())) {
                                    topic.setUnread(false);
                                } else {
                                    topic.setUnread(true);
                                }
                            }

                            // Uses the local clock, not a time taken from the message.
                            // TopicTimeComparator compares these strings with String.compareTo, so
                            // the order is chronological only while every topic time has the same
                            // fixed-width format.
                            topic.setTime(AppUtils.formatIsoTimestamp(System.currentTimeMillis()));
                            topic.setLastMessage(msg);
                            Collections.sort(this.topics, new TopicTimeComparator());
                            this.topicAdapter.notifyDataSetChanged();
                        } else {
                            // The topic is not listed yet, so its details are fetched;
                            // TopicInfoResponseListener adds it at index 0 with this preview.
                            this.chatLoader.getTopicInfo(TAG, topicId,
                                    topicInfoListener(msg), topicInfoErrorListener());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search by topicId that returns the first match, or null when none matches or the list
     * is empty; TextUtils.equals also accepts null ids.
     */
    private TopicEntity findTopic(String topicId) {
        int size = this.topics.size();
        for (int i = 0; i < size; i++) {
            TopicEntity topic = this.topics.get(i);
            if (TextUtils.equals(topic.getTopicId(), topicId)) {
                return topic;
            }
        }

        return null;
    }

    /**
     * Text messages show their text. image, voice and sticky use a localized template filled with
     * the sender's fullname through String.format. Any other type, or a missing key, gives an
     * empty string.
     */
    private String buildMessagePreview(final JSONObject json) {
        String preview = "";

        try {
            String type = json.getString("type");
            if (TextUtils.equals(type, "text")) {
                preview = json.getString("text");
            } else if (TextUtils.equals(type, "image")) {
                JSONObject from = json.getJSONObject("from");
                String fullName = from.getString("fullname");
                preview = String.format(this.daoManager.getStringByKey("chat_send_image", this.language), fullName);
            } else if (TextUtils.equals(type, "voice")) {
                JSONObject from = json.getJSONObject("from");
                String fullName = from.getString("fullname");
                preview = String.format(this.daoManager.getStringByKey("chat_send_voice", this.language), fullName);
            } else if (TextUtils.equals(type, "sticky")) {
                JSONObject from = json.getJSONObject("from");
                String fullName = from.getString("fullname");
                preview = String.format(this.daoManager.getStringByKey("chat_send_sticker", this.language), fullName);
            } else {
                TextUtils.equals(type, "add_user");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return preview;
    }

    /**
     * Replaces the list's empty view with a new grey, centred TextView, which ListView shows only
     * while the adapter is empty.
     */
    void showEmptyText(ListView listView, String text) {
        TextView emptyView = new TextView(this.context);
        emptyView.setText(text);
        emptyView.setTextColor(Color.parseColor("#8e8e93"));
        emptyView.setGravity(Gravity.CENTER);
        // Removing the old empty view from the list's parent keeps repeated calls, such as an
        // error after an empty page, from stacking text views.
        if (listView.getEmptyView() != null) {
            ((ViewGroup) listView.getParent()).removeView(listView.getEmptyView());
        }

        ((ViewGroup) listView.getParent()).addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);
    }

    // Orders topics newest first.
    private final class TopicTimeComparator implements Comparator<TopicEntity> {
        private TopicTimeComparator() {
        }

        public final int compare(TopicEntity a, TopicEntity b) {
            // The arguments are swapped relative to natural order, so the larger (later) time
            // string comes first.
            return b.getTime().compareTo(a.getTime());
        }
    }
}
