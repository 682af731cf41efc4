/*
 * Dispatches chat-service broadcasts to the open ChatFragment by the integer "msgtype" extra, with
 * payloads in "arg1" and "arg2". An unsubscribe for the open topic posts a leave event and closes
 * the fragment. Sent and publish-failed notices update message status. Received JSON is routed to
 * action rows, seen markers or handleIncomingMessage. Connection states restyle the title bar.
 * Incoming messages are dropped until the fragment's ready flag is set, which the topic info
 * listeners do after loading the topic, and several paths dereference chatFragment.topic.
 */
package com.torderio.android.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.row.ActionMessageRenderer;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the one fragment it updates; every UI and state change goes through that reference, so an
 * instance serves only that fragment.
 */
final class ChatBroadcastReceiver extends MainBroadcastReceiver {

    final ChatFragment chatFragment;

    ChatBroadcastReceiver(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void onMessageReceived(Context context, Intent intent) {

        Bundle extras = intent.getExtras();

        // A msgtype that matches no case is ignored; each case ends in break or return, so none
        // falls through.
        switch (extras.getInt("msgtype")) {

            // arg1 carries the server URI and arg2 the topic id; an unsubscribe for any other
            // topic is only logged.
            case ChatService.MSG_UNSUBSCRIBE:
                String serverUri = extras.getString("arg1");
                String topicId = extras.getString("arg2");

                AppLog.debug(context, "MQTT unsubscribe " + serverUri + ", " + topicId);

                // TextUtils.equals treats two nulls as equal, so a null topic id in both the extra
                // and the topic also closes the fragment.
                if(TextUtils.equals(topicId, chatFragment.topic.getTopicId())) {
                    // left from group
                    EventBus.getInstance().post(new Event.LeaveGroupEvent(chatFragment.topic));
                    // exit from group
                    chatFragment.dismiss();
                }
                break;

            // arg1 is the message id here; it is both logged and handed to markMessageSent.
            case ChatService.MSG_MESSAGE_SENT:
                AppLog.debug(context, "MQTT message sent " + extras.getString("arg1"));
                chatFragment.markMessageSent(extras.getString("arg1"));
                break;

            // The whole Bundle is passed on, so markMessageFailed reads whichever keys it needs.
            case ChatService.MSG_PUBLISH_FAILED:
                chatFragment.markMessageFailed(extras);
                break;

            // The JSON payload sits in arg2, unlike the sent notice, which uses arg1.
            case ChatService.MSG_MESSAGE_RECEIVED:
                String jsonMsg = extras.getString("arg2");
                // Until a topic info response sets ready, received messages are dropped rather
                // than queued.
                if(!chatFragment.ready)
                    return;

                // Any missing key or malformed JSON throws JSONException, which is printed, and
                // the message is skipped. Only an outer type of "MESSAGE" is handled; other types
                // fall through to break.
                try {
                    JSONObject json = new JSONObject(jsonMsg);
                    String type = json.getString("type");
                    if(TextUtils.equals(type, "MESSAGE")) {
                        JSONObject items = json.getJSONObject("data");
                        // Both topicId and type are required for every MESSAGE payload; getString
                        // throws if either is absent, even for membership actions that never use
                        // topicId.
                        String messageGroupId = items.getString("topicId");
                        String action = items.getString("type");

                        // Action names match case-insensitively, so "Left" or "ADD_USER" also
                        // become action rows.
                        if(action.equalsIgnoreCase("add_user") || action.equalsIgnoreCase("kick_user") ||
                                action.equalsIgnoreCase("left")) {

                            // The row takes text, timestamp and the action as its type; messageId
                            // is optional and stays unset when the key is absent.
                            TextMessage message = new TextMessage();
                            message.setText(items.getString("text"));
                            message.setTimestamp(items.getString("timestamp"));
                            message.setType(action);

                            if(items.has("messageId"))
                                message.setMessageId(items.getString("messageId"));

                            ActionMessageRenderer messageRenderer = new ActionMessageRenderer(context, message);

                            chatFragment.addChatItem(messageRenderer, false);

                            return;

                        } else if(action.equalsIgnoreCase("read")) {

                            // Read receipts for other topics are ignored.
                            if(!TextUtils.equals(messageGroupId, chatFragment.topic.getTopicId()))
                                return;


                            String readMsgId = items.getString("read_messageId");

                            AppLog.debug(context, "read=" + readMsgId + ", " + "last=" + chatFragment.newestMessageId);

                            // A seen marker appears only when the receipt names the newest
                            // message. For example, read_messageId "m42" with newestMessageId
                            // "m42" shows it, while a receipt for an older "m41" changes nothing.
                            if (TextUtils.equals(readMsgId, chatFragment.newestMessageId)) {

                                JSONObject from = items.getJSONObject("from");

                                String userId;

                                // The reader's identity prefers aliasId over userId when both are
                                // present.
                                if (from.has("aliasId")) {
                                    userId = from.getString("aliasId");
                                } else {
                                    userId = from.getString("userId");
                                }

                                String userName = from.getString("fullname");

                                // With no alias on the topic, the reader is compared to myUserId;
                                // with an alias, to that alias. Either way, one's own receipt
                                // never shows a seen marker.
                                if (chatFragment.topic.getAliasId() == null) {
                                    if (!TextUtils.equals(userId, chatFragment.myUserId)) {
                                        // show as read
                                        chatFragment.showSeenItem(userName);
                                    }
                                } else {
                                    if (!TextUtils.equals(userId, chatFragment.topic.getAliasId())) {
                                        // show as read
                                        chatFragment.showSeenItem(userName);
                                    }
                                }
                            }
                            return;
                        } else {

                            // Every other action is treated as a chat message. The sender id is
                            // resolved before the topic check, so a missing "from" throws even for
                            // messages of another topic.
                            String userId;

                            JSONObject from = items.getJSONObject("from");

                            if (from.has("aliasId")) {
                                userId = from.getString("aliasId");
                            } else {
                                userId = from.getString("userId");
                            }

                            // Messages for other topics are dropped here, after the sender has
                            // been parsed.
                            if(!TextUtils.equals(messageGroupId, chatFragment.topic.getTopicId()))
                                return;

                            // Same own-identity rule as for read receipts: messages from oneself
                            // are not passed to handleIncomingMessage.
                            if (chatFragment.topic.getAliasId() == null) {
                                if (!TextUtils.equals(userId, chatFragment.myUserId)) {
                                    // now we got the message
                                    chatFragment.handleIncomingMessage(items);
                                }
                            } else {
                                if(!TextUtils.equals(userId, chatFragment.topic.getAliasId())) {
                                    // now we got the message
                                    chatFragment.handleIncomingMessage(items);
                                }
                            }
                        }
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // Each connection case skips everything when titleBar is null. Otherwise it sets text
            // looked up by key for the fragment's language, shows the bar and sets its background
            // from a hex colour string.
            case ChatService.MSG_CONNECTING:
                if(chatFragment.titleBar != null) {
                    chatFragment.titleText.setText(chatFragment.daoManager2.getStringByKey("connecting", chatFragment.language));
                    chatFragment.titleBar.setVisibility(View.VISIBLE);

                    chatFragment.titleBar.setBackgroundColor(ChatColors.parseColor("f59105"));
                }
                break;

            // Connected and connection-lost schedule the banner to hide; connecting and
            // no-connectivity leave it shown until a later state replaces it.
            case ChatService.MSG_CONNECTED:
                if(chatFragment.titleBar != null) {
                    chatFragment.titleText.setText(chatFragment.daoManager2.getStringByKey("chat_connected", chatFragment.language));
                    chatFragment.titleBar.setVisibility(View.VISIBLE);
                    chatFragment.titleBar.setBackgroundColor(ChatColors.parseColor("009900"));
                    // hide connection bar
                    chatFragment.hideConnectionBannerLater();
                }
                break;

            case ChatService.MSG_CONNECTION_LOST:
                if(chatFragment.titleBar != null) {
                    chatFragment.titleText.setText(chatFragment.daoManager2.getStringByKey("connection_lost", chatFragment.language));
                    chatFragment.titleBar.setVisibility(View.VISIBLE);
                    chatFragment.titleBar.setBackgroundColor(ChatColors.parseColor("d81e3d"));
                    // hide connection bar
                    chatFragment.hideConnectionBannerLater();
                }
                break;

            // Uses the same colour string as connection lost, but it does not schedule the hide,
            // so the banner stays.
            case ChatService.MSG_CHECK_CONNECTIVITY:
                if(chatFragment.titleBar != null) {
                    chatFragment.titleText.setText(chatFragment.daoManager2.getStringByKey("no_internet_connection", chatFragment.language));
                    chatFragment.titleBar.setVisibility(View.VISIBLE);
                    chatFragment.titleBar.setBackgroundColor(ChatColors.parseColor("d81e3d"));
                }
                break;
        }
    }
}
