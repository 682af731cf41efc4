/*
 * Drives the chat screens end to end under Robolectric. Each test signs up two players on the
 * shared backend: Ann, whose session the SDK keeps, and Bob, who talks through a raw MQTT client
 * subscribed to every topic. Most tests follow one order. Bob creates the topic on the backend,
 * startSdk runs the chat service until its subscriptions match the backend's list, openChat shows
 * the recent list, and then the test opens a conversation and acts on its views. Service
 * broadcasts are recorded as message-type codes, every wait goes through TestBackend.await, and
 * assertions read fragment fields directly.
 */
package com.torderio.android.chat;

import static com.torderio.android.home.SignInTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.view.inputmethod.EditorInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torderio.android.DeviceMediaStore;
import com.torderio.android.TestBackend;
import com.torderio.android.home.SignInTest;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MessageJson;
import com.torderio.android.chat.row.MessageRenderer;
import com.torderio.android.chat.sticker.CameraDialog;
import com.torderio.android.chat.sticker.PhotoPickerFragment;
import com.torderio.android.chat.widget.SquaredImageView;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.AppPreferences;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Chat jobs F1-F21 from the floating button's CHAT entry, against the backend replacement and the mosquitto broker. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Static across tests and combined with nanoTime in usernames, so sign-ups never collide on
     * the backend, which outlives each test.
     */
    private static int serial;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * AppPreferences singleton, initialised with the application; signUp with keep writes Ann's
     * session into it.
     */
    private final AppPreferences session = AppPreferences.getInstance().init(app);
    /**
     * Message-type codes from the service's broadcasts, 0 when a broadcast carries none. Tests
     * clear it before waiting for a new occurrence of a code.
     */
    private final List<Integer> events = Collections.synchronizedList(new ArrayList<>());
    private Activity game;
    private ServiceController<ChatService> service;
    private ActivityController<TordeRioActivity> host;
    /**
     * Ann is the SDK's own user, signed up last with keep. Bob only ever acts through the backend
     * and his MQTT client.
     */
    private Peer bob, ann;

    /** The other player: signed up on the backend, chatting over the broker with a plain MQTT client. */
    static final class Peer {
        String userId, token, name;
        MqttClient mqtt;
        /**
         * Filled from Paho's callback thread and read by await on the test thread, hence the
         * synchronized list.
         */
        final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());

        /** A backend call made with this player's token. */
        JSONObject call(String path, String query) throws Exception {
            return TestBackend.call(token, path, query);
        }

        /** Publishes a chat message of this player on the topic's path, as a client of the chat does. */
        String send(String topicId, JSONObject fields) throws Exception {
            String id = MessageJson.generateId();
            // A caller-supplied from, such as an alias in openHistory, replaces the default of
            // this player's id and name.
            JSONObject data = fields.put("topicId", topicId).put("messageId", id).put("timestamp", "2026-01-01T00:00:00.000Z")
                    .put("from", fields.has("from") ? fields.get("from") : new JSONObject().put("userId", userId).put("fullname", name));
            // Wrapped in a MESSAGE envelope and published on topics/<id> at QoS 1, not retained.
            mqtt.publish("topics/" + topicId, new JSONObject().put("type", "MESSAGE").put("data", data).toString().getBytes(StandardCharsets.UTF_8), 1, false);
            return id;
        }
    }

    @Before
    public void startGame() throws Exception {
        TestBackend.start();
        // A plain Activity stands for the game that hosts the SDK; setup takes it through create,
        // start and resume.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getIntExtra("msgtype", 0));
            }
        }, new IntentFilter(ChatService.ACTION_MESSAGE));
        bob = signUp("Bob", false);
        // The client id is unique per sign-up, so the persistent broker never hands one test's
        // session to another. MemoryPersistence keeps Paho's in-flight state off disk.
        bob.mqtt = new MqttClient("tcp://127.0.0.1:" + TestBackend.brokerPort, "peer" + bob.userId, new MemoryPersistence());
        bob.mqtt.connect();
        // The wildcard delivers every topic to Bob, including his own publishes and Ann's. Waiting
        // for his count to grow after he sends therefore confirms that the broker has the message.
        bob.mqtt.subscribe("topics/#", 1, (topic, m) -> bob.received.add(new JSONObject(new String(m.getPayload(), StandardCharsets.UTF_8)).getJSONObject("data")));
        // Ann signs up last, and with keep, so hers is the session the SDK uses.
        ann = signUp("Ann", true);
    }

    @After
    public void stop() throws Exception {
        // Each part is torn down only if the test got far enough to create it.
        if (host != null) host.pause().stop().destroy();
        if (service != null) service.destroy();
        if (bob.mqtt.isConnected()) bob.mqtt.disconnect();
    }

    /** Registers a player; with keep, the SDK keeps its session as the sign-in screens do. */
    private Peer signUp(String name, boolean keep) throws Exception {
        JSONObject[] reply = new JSONObject[1];
        // Registration is asynchronous; the array lets the callback hand its reply back to this
        // method. The error callback fails the test from whichever thread calls it.
        ApiClient.getInstance().init(game).register("test", "chat" + ++serial + System.nanoTime(), "pw", serial + "@mail.test", name,
                r -> reply[0] = r, e -> { throw new AssertionError(e); });
        // await pumps the main looper, which is where the reply callback is delivered.
        TestBackend.await(() -> reply[0] != null);
        JSONObject t = reply[0].getJSONObject("data").getJSONObject("torderio");
        Peer p = new Peer();
        p.userId = t.getString("userId");
        p.token = t.getString("access_token");
        p.name = name;
        if (keep) {
            session.setAccessToken(p.token);
            session.setUserId(p.userId);
            session.setDisplayName(name);
            session.markLoggedIn();
        }
        return p;
    }

    /** Bob opens a chat with Ann, before her SDK starts; returns its topic id. */
    private String chatWithBob() throws Exception {
        // Bob creates the one-to-one chat on the backend; done before startSdk, it is in Ann's
        // subscription list when the service starts.
        return bob.call("chat/user", "chatUserId=" + ann.userId).getString("topicId");
    }

    /** The game starts the SDK, and the system runs the chat service it asks for until the broker connection is up (F21). */
    private void startSdk() throws Exception {
        // Started with only the CHAT feature and an empty JSON configuration.
        TordeRioSDK.getInstance().initTordeRioSDK(game, new String[] {"CHAT"}, "{}");
        // Robolectric records startService instead of running it, so the test takes the recorded
        // intent and drives the service's lifecycle itself.
        TestBackend.await(() -> shadowOf(game).peekNextStartedService() != null);
        Intent start = shadowOf(game).getNextStartedService();
        assertEquals(ChatService.class.getName(), start.getComponent().getClassName());
        // startCommand with flags 0 and start id 1, as the system's first delivery.
        service = Robolectric.buildService(ChatService.class, start).create().startCommand(0, 1);
        TestBackend.await(() -> events.contains(ChatService.MSG_CONNECTED));
        // The field holds the service's live list, so the await below sees it grow.
        List<String> subscribed = field(service.get(), "subscribedTopics");
        JSONArray subs = ann.call("subscriptions", "").getJSONArray("subscriptions");
        // Waiting until the service has as many subscriptions as the backend lists for Ann keeps
        // later publishes from reaching topics the service has not yet subscribed to.
        TestBackend.await(() -> subscribed.size() == subs.length());
    }

    /** CHAT from the floating button's menu: the recent-chat list. */
    private ChatListFragment openChat() throws Exception {
        TordeRioSDK.getInstance().showChat();
        // showChat starts an activity from the game. Building it from that recorded intent gives
        // the host activity the extras the SDK put in.
        host = Robolectric.buildActivity(TordeRioActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        ChatListFragment list = (ChatListFragment) host.get().getFragmentManager().findFragmentByTag("CHAT");
        // The progress bar goes away once the recent list's first load has finished.
        TestBackend.await(() -> list.progressBar.getVisibility() == View.GONE);
        return list;
    }

    /** The screen shown under the tag, once its transaction has run. */
    private static Fragment find(Fragment from, String tag) throws Exception {
        // Fragment transactions commit later on the main looper, so the tag is polled while await
        // pumps it.
        TestBackend.await(() -> from.getActivity().getFragmentManager().findFragmentByTag(tag) != null);
        return from.getActivity().getFragmentManager().findFragmentByTag(tag);
    }

    private static boolean shows(ChatFragment chat, String text) {
        // Iterates a snapshot, since the list may change while it is read.
        for (MessageRenderer r : new ArrayList<>(chat.chatItems)) {
            Message m = r.getMessage();
            if (m instanceof TextMessage && text.equals(((TextMessage) m).getText())) return true;
        }
        return false;
    }

    /** Waits for a stored message to reach a status (0 sent, 1 sending, 2 failed). */
    private void awaitStatus(String messageId, int status) throws Exception {
        ConversationManager cm = ConversationManager.getInstance(app);
        // Null until the message has been stored, so the entity is checked for existence before
        // its status is read.
        TestBackend.await(() -> cm.getMessageEntityById(messageId) != null && cm.getMessageEntityById(messageId).getStatus() == status);
    }

    private static void type(ChatFragment chat, String text) {
        chat.messageInput.setText(text);
        // One button both sends typed text and sends a like when the input is empty; performClick
        // returns false if it has no click listener.
        assertTrue(chat.sendLikeLayout.performClick());
    }

    @Test
    public void f3_f6_chatStartedFromPlayersTabSendsAndReceivesText() throws Exception {
        startSdk();
        ChatListFragment list = openChat();
        // A new player has no chat yet.
        assertTrue(list.topics.isEmpty());
        // The empty view shows the string table's template, filled with Ann's display name.
        assertEquals(String.format(DaoManager.getInstance(app).getStringByKey("recent_chat_empty", "en"), "Ann"),
                ((android.widget.TextView) list.topicListView.getEmptyView()).getText().toString());
        // The write button opens the compose tabs, whose first child is the players tab.
        assertTrue(((View) field(list, "writeButton")).performClick());
        Fragment tabs = find(list, "COMPOSE");
        TestBackend.await(() -> !tabs.getChildFragmentManager().getFragments().isEmpty());
        ChatPlayersFragment players = (ChatPlayersFragment) tabs.getChildFragmentManager().getFragments().get(0);
        TestBackend.await(() -> players.players != null && !players.players.isEmpty());
        int bobAt = 0;
        while (!players.players.get(bobAt).getUserId().equals(bob.userId)) bobAt++;
        assertEquals("Bob", players.players.get(bobAt).getName());
        // Positions are offset by one past the list's leading row, both for the click and for the
        // id.
        players.listView.performItemClick(null, bobAt + 1, bobAt + 1);

        ChatFragment chat = (ChatFragment) find(list, "CONVERSATION");
        TestBackend.await(() -> chat.ready);
        // The partner's page (F18), asked for before the chat's users are in, and after.
        SignInTest.installCompanionApp();
        View info = field(chat, "infoButton");
        assertTrue(info.performClick());
        TestBackend.await(() -> chat.topicUsers != null && !chat.topicUsers.isEmpty());
        assertTrue(info.performClick());
        assertEquals(bob.userId, shadowOf(host.get()).getNextStartedActivity().getData().getQueryParameter("userId"));
        type(chat, "hello Bob");
        // Bob's wildcard subscription receives Ann's publish, which shows that it reached the
        // broker.
        TestBackend.await(() -> !bob.received.isEmpty());
        JSONObject got = bob.received.get(0);
        assertEquals("hello Bob", got.getString("text"));
        assertEquals(session.getUserId(), got.getJSONObject("from").getString("userId"));
        // Status 0 in the store means the service counted the publish as delivered.
        awaitStatus(got.getString("messageId"), 0);

        bob.send(chat.topic.getTopicId(), new JSONObject().put("type", "text").put("text", "hi Ann"));
        TestBackend.await(() -> shows(chat, "hi Ann"));
    }


    /** Opens a conversation by tapping it in the recent-chat list. */
    private ChatFragment open(ChatListFragment list, String topicId) throws Exception {
        int i = 0;
        while (!list.topics.get(i).getTopicId().equals(topicId)) i++;
        list.topicListView.performItemClick(null, i, i);
        ChatFragment chat = (ChatFragment) find(list, "CONVERSATION");
        // An enabled input is also awaited, since until then typing would not send.
        TestBackend.await(() -> chat.ready && chat.messageInput.isEnabled());
        return chat;
    }

    /**
     * Position in a snapshot of the shown rows, or -1 when no text row matches.
     */
    private int indexOf(ChatFragment chat, String text) {
        List<MessageRenderer> items = new ArrayList<>(chat.chatItems);
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getMessage() instanceof TextMessage && text.equals(((TextMessage) items.get(i).getMessage()).getText())) return i;
        return -1;
    }

    @Test
    public void f1_recentChatListUpdatesWhenTheOtherPlayerWrites() throws Exception {
        String topic = chatWithBob();
        bob.send(topic, new JSONObject().put("type", "text").put("text", "first"));
        // Waiting for Bob's own echo ensures the broker has the first message before Ann's SDK
        // starts.
        TestBackend.await(() -> bob.received.size() == 1);
        // The companion app's part: Bob makes a group with Ann, listed after the chat; nobody has written in it.
        String group = bob.call("groups/create", "name=Quiet&members=" + ann.userId).getString("topicId");
        startSdk();
        ChatListFragment list = openChat();
        // The new group is listed although nobody has written in it, and it does not show the
        // chat's message.
        assertTrue(list.topics.stream().anyMatch(t -> group.equals(t.getTopicId()) && !t.getLastMessage().contains("first")));
        bob.send(topic, new JSONObject().put("type", "text").put("text", "anyone here?"));
        // A new message moves its chat to the top of the list with that message as its last line.
        TestBackend.await(() -> "anyone here?".equals(list.topics.get(0).getLastMessage()) && topic.equals(list.topics.get(0).getTopicId()));
        assertTrue(list.topics.get(0).getUnread());
        // The last page named no cursor: showing its last row asks for nothing more.
        assertEquals(1, list.topics.stream().filter(t -> topic.equals(t.getTopicId())).count());
        assertEquals("Bob", list.topics.get(0).getName());
    }

    /** Bob has written m1..m45 in a new chat with Ann, m44 under his game alias; she opens it from her list. */
    private ChatFragment openHistory() throws Exception {
        String topic = chatWithBob();
        for (int i = 1; i <= 45; i++) {
            JSONObject m = new JSONObject().put("type", "text").put("text", "m" + i);
            // Only m44 goes out under an alias: the aliasId is built from Bob's id, and the
            // display name differs.
            if (i == 44) m.put("from", new JSONObject().put("aliasId", "alias" + bob.userId).put("fullname", "Bobby"));
            bob.send(topic, m);
        }
        // All 45 echoes arrive before Ann's SDK starts, so the history is complete on the backend.
        TestBackend.await(() -> bob.received.size() == 45);
        startSdk();
        ChatFragment chat = open(openChat(), topic);
        // The first page is the newest one, so m45 marks that it has loaded.
        TestBackend.await(() -> indexOf(chat, "m45") >= 0);
        return chat;
    }

    @Test
    public void f2_conversationShowsItsLatestHistoryInOrder() throws Exception {
        ChatFragment chat = openHistory();
        assertTrue(indexOf(chat, "m44") < indexOf(chat, "m45"));
        // m1 is not part of the first page shown.
        assertEquals(-1, indexOf(chat, "m1"));
        // Each message keeps its own sender: m45 is Bob's, not his alias's.
        Message m45 = chat.chatItems.get(indexOf(chat, "m45")).getMessage();
        assertEquals(bob.userId, m45.getFromUserId());
        // m44's alias does not carry over to the message after it.
        assertNull(m45.getFromAliasId());
    }

    @Test
    public void f16_olderPagesLoadAtTheTop() throws Exception {
        ChatFragment chat = openHistory();
        chat.onLoadMore();
        // The first older page reaches back to m6 and joins the shown rows in order across the
        // page boundary at m25/m26.
        TestBackend.await(() -> indexOf(chat, "m6") >= 0);
        assertTrue(indexOf(chat, "m25") < indexOf(chat, "m26"));
        chat.onLoadMore();
        TestBackend.await(() -> indexOf(chat, "m1") >= 0);
        assertTrue(indexOf(chat, "m5") < indexOf(chat, "m6"));
        // After the second load m1 is shown, and 45 text rows in all means no message was added
        // twice.
        assertEquals(45, chat.chatItems.stream().filter(r -> r.getMessage() instanceof TextMessage).count());
    }

    @Test
    public void f7_f8_likeAndColouredTextGoOut() throws Exception {
        String topic = chatWithBob();
        startSdk();
        ChatFragment chat = open(openChat(), topic);
        // With the input empty, the button describes itself as the like button and sends a like.
        assertEquals("like", chat.sendLikeLayout.getContentDescription());
        assertTrue(chat.sendLikeLayout.performClick());
        TestBackend.await(() -> bob.received.size() == 1);
        // A like goes out as the text (V).
        assertEquals("(V)", bob.received.get(0).getString("text"));

        // Posted as the colour picker does; palette index 3 must produce the hex value and the
        // stored colour name asserted below.
        EventBus.getDefault().post(new Event.TextColorSelectEvent(3));
        type(chat, "red alert");
        TestBackend.await(() -> bob.received.size() == 2);
        assertEquals("d81e3d", bob.received.get(1).getString("textColor"));
        assertEquals("red", session.getChatTextColor());
        // A typed "(v)" is a like too; the list recycles its row for the first like, which shows Ann's name.
        type(chat, "(v)");
        // A fresh row for the typed like is then passed as convertView to the first like's
        // renderer, as a recycling list would.
        View likeRow = chat.chatItems.get(indexOf(chat, "(v)")).getView(null);
        Object recycled = chat.chatItems.get(indexOf(chat, "(V)")).getView(likeRow).getTag();
        assertEquals(View.VISIBLE, ((View) field(recycled, "messageView")).getVisibility());
    }

    @Test
    public void f6_anEmptyMessageIsNotSent() throws Exception {
        String topic = chatWithBob();
        startSdk();
        ChatFragment chat = open(openChat(), topic);
        type(chat, "first");
        // After a text has been sent, the button describes itself as send.
        assertEquals("send", chat.sendLikeLayout.getContentDescription());
        // Sending an empty input from this state must publish nothing; the following check that
        // the second delivery is "after" proves it.
        type(chat, "");
        type(chat, "after");
        TestBackend.await(() -> bob.received.size() == 2);
        assertEquals("after", bob.received.get(1).getString("text"));
    }

    @Test
    public void f14_aReceivedTextTranslates() throws Exception {
        String topic = chatWithBob();
        startSdk();
        ChatFragment chat = open(openChat(), topic);
        bob.send(topic, new JSONObject().put("type", "text").put("text", "je suis là"));
        bob.send(topic, new JSONObject().put("type", "text").put("text", "à bientôt"));
        TestBackend.await(() -> indexOf(chat, "à bientôt") >= 0);
        MessageRenderer row = chat.chatItems.get(indexOf(chat, "je suis là"));
        // A row built for the first French message; tapping it asks for a translation.
        View tapped = row.getView(null);
        tapped.performClick();
        // The list recycles the tapped row for Bob's next message before the translation comes in: it keeps that text.
        chat.chatItems.get(indexOf(chat, "à bientôt")).getView(tapped);
        // The translation replaces the message's text with a language-tagged version.
        TestBackend.await(() -> "[en] je suis là".equals(((TextMessage) row.getMessage()).getText()));
        // The recycled view still shows the message it was last bound to, not the late
        // translation.
        assertEquals("à bientôt", ((android.widget.TextView) field(tapped.getTag(), "messageView")).getText().toString());
    }

    @Test
    public void f15_f17_f21_messageSentOfflineFailsShowsTheBarAndResendsOnceReconnected() throws Exception {
        String topic = chatWithBob();
        startSdk();
        ChatFragment chat = open(openChat(), topic);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network and the connectivity broadcast, the service sees the device as
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestBackend.await(() -> events.contains(ChatService.MSG_CHECK_CONNECTIVITY));
        // The conversation title shows the string table's no-connection text.
        assertEquals(DaoManager.getInstance(app).getStringByKey("no_internet_connection", "en"), chat.titleText.getText().toString());

        // Cleared, so the later MSG_CONNECTED wait only matches a fresh reconnect.
        events.clear();
        type(chat, "lost?");
        Message lost = chat.chatItems.get(indexOf(chat, "lost?")).getMessage();
        // Status 2 is awaited both in the store and on the shown message object.
        awaitStatus(lost.getMessageId(), 2);
        TestBackend.await(() -> lost.getStatus() == 2);
        // A row built while the message is failed, kept for the recycling check after the resend.
        View lostRow = chat.chatItems.get(indexOf(chat, "lost?")).getView(null);

        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestBackend.await(() -> events.contains(ChatService.MSG_CONNECTED));
        // Posted as the failed row's resend action would post it.
        EventBus.getDefault().post(new Event.ResendMessageEvent(lost));
        TestBackend.await(() -> !bob.received.isEmpty());
        assertEquals("lost?", bob.received.get(0).getString("text"));
        TestBackend.await(() -> lost.getStatus() == 0);
        // The list recycles the failed message's row for Bob's answer: it shows his time, not the error icon.
        bob.send(topic, new JSONObject().put("type", "text").put("text", "got it"));
        TestBackend.await(() -> indexOf(chat, "got it") >= 0);
        Object recycled = chat.chatItems.get(indexOf(chat, "got it")).getView(lostRow).getTag();
        assertEquals(View.GONE, ((View) field(recycled, "errorView")).getVisibility());
        assertEquals(View.VISIBLE, ((View) field(recycled, "timeView")).getVisibility());

        // The broker restarts: the connect that fails while it is down is tried again when the alarm goes off.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // No reconnect alarm exists while the broker is up.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        TestBackend.stopBroker();
        // The dropped connection makes the service schedule an alarm to try again.
        TestBackend.await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        TestBackend.runBroker();
        events.clear();
        // The system's part: the alarm goes off and starts the service with its intent.
        service.withIntent(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent()).startCommand(0, 2);
        TestBackend.await(() -> events.contains(ChatService.MSG_CONNECTED));
        type(chat, "back again");
        Message back = chat.chatItems.get(indexOf(chat, "back again")).getMessage();
        // A new message after the reconnect reaches status 0.
        TestBackend.await(() -> back.getStatus() == 0);
    }

    @Test
    public void f21_anotherGameAskingForARunningServiceLeavesTheChatConnected() throws Exception {
        String topic = chatWithBob();
        startSdk();
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("packageName"));
            }
        }, new IntentFilter("com.torderio.android.services.running"));
        // The other game's part: its SDK starts and asks whether a chat service already runs.
        app.sendBroadcast(new Intent("com.torderio.android.check.otherservices").putExtra("packageName", "com.other.game"));
        // The answer names this app's package.
        TestBackend.await(() -> answers.contains(app.getPackageName()));
        events.clear();
        bob.send(topic, new JSONObject().put("type", "text").put("text", "still here?"));
        // After answering, the service still receives Bob's messages.
        TestBackend.await(() -> events.contains(ChatService.MSG_MESSAGE_RECEIVED));
    }

    @Test
    public void f17_readReceiptShowsWhoSawTheNewestMessage() throws Exception {
        String topic = chatWithBob();
        String first = bob.send(topic, new JSONObject().put("type", "text").put("text", "first"));
        TestBackend.await(() -> bob.received.size() == 1);
        startSdk();
        ChatFragment chat = open(openChat(), topic);
        // The conversation takes Bob's first message as its newest on opening.
        TestBackend.await(() -> first.equals(chat.newestMessageId));
        type(chat, "seen it?");
        TestBackend.await(() -> bob.received.size() == 2);
        // A read event that names Ann's message, published on the chat topic.
        bob.send(topic, new JSONObject().put("type", "read").put("read_messageId", bob.received.get(1).getString("messageId")));
        TestBackend.await(() -> chat.seenItem != null && chat.chatItems.contains(chat.seenItem));
        // The receipt lists readers by display name.
        assertEquals(List.of(bob.name), chat.seenUserIds);
    }

    @Test
    public void f19_leavingTheOpenGroupClosesTheConversation() throws Exception {
        String topic = chatWithBob();
        startSdk();
        ChatListFragment list = openChat();
        ChatFragment chat = open(list, topic);
        // Broadcast as the service sends it, with the topic's path and id.
        Intent leave = new Intent(ChatService.ACTION_MESSAGE).putExtra("msgtype", ChatService.MSG_UNSUBSCRIBE)
                .putExtra("arg1", chat.topic.getPathSub()).putExtra("arg2", topic);
        app.sendBroadcast(leave);
        // The open conversation closes itself, and the service then drops the topic from its
        // subscriptions.
        TestBackend.await(() -> !chat.isAdded());
        List<String> subscribed = field(service.get(), "subscribedTopics");
        TestBackend.await(() -> !subscribed.contains(chat.topic.getPathSub()));
    }

    @Test
    public void f20_aMessageForAClosedConversationRaisesANotification() throws Exception {
        String topic = chatWithBob();
        startSdk();
        // No conversation is open, so the incoming message becomes a notification with Bob's name
        // as its title.
        bob.send(topic, new JSONObject().put("type", "text").put("text", "ping"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestBackend.await(() -> shadowOf(nm).size() == 1);
        assertEquals("ping", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        assertEquals("Bob", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
    }

    /** Opens the photo picker strip from the chat's photo button and taps its first photo. */
    private static void pickFromStrip(ChatFragment chat) throws Exception {
        assertTrue(((View) field(chat, "photoButton")).performClick());
        // The picker is a dialog fragment, so its views are searched in the dialog window's decor
        // view.
        View picker = ((PhotoPickerFragment) find(chat, "photoPickerFragment")).getDialog().getWindow().getDecorView();
        TestBackend.await(() -> SignInTest.find(picker, SquaredImageView.class) != null);
        ((View) SignInTest.find(picker, SquaredImageView.class).getParent()).performClick();
    }

    @Test
    public void f10_f11_cameraPhotoAndAGalleryPickGoOutAsImages() throws Exception {
        // Installed before the SDK starts, so the camera and the gallery use this store.
        DeviceMediaStore.install();
        String topic = chatWithBob();
        startSdk();
        ChatFragment chat = open(openChat(), topic);
        assertTrue(((View) field(chat, "cameraButton")).performClick());
        Fragment camera = find(chat, "camera");
        assertTrue(camera instanceof CameraDialog);
        // Either condition shows that the camera dialog has come up.
        TestBackend.await(() -> camera.getView() != null || camera.isResumed());
        assertTrue(((View) field(camera, "cameraView")).performClick());
        TestBackend.await(() -> !camera.isAdded() && !bob.received.isEmpty());
        assertEquals("image", bob.received.get(0).getString("type"));
        // The sent image points at an upload on the backend.
        assertTrue(bob.received.get(0).getString("url").startsWith(TestBackend.start().baseUrl()));

        // The same photo, picked from the gallery strip.
        pickFromStrip(chat);
        TestBackend.await(() -> bob.received.size() == 2);
        assertEquals("image", bob.received.get(1).getString("type"));

        // With the backend out of reach, the next pick's row ends failed and offers a resend.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.BASE_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        pickFromStrip(chat);
        TestBackend.await(() -> chat.chatItems.stream().filter(r -> r.getMessage() instanceof ImageMessage).count() == 3);
        // The reduce keeps the last image row, which belongs to the pick made while the backend
        // was out of reach.
        MessageRenderer failed = chat.chatItems.stream().filter(r -> r.getMessage() instanceof ImageMessage).reduce((a, b) -> b).get();
        TestBackend.await(() -> failed.getMessage().getStatus() == 2);
        View failedRow = failed.getView(null);
        assertTrue(((View) field(failedRow.getTag(), "statusIcon")).performClick());
        // The failed row's status icon opens a dialog whose first item is Resend.
        assertEquals("Resend", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());

        // Bob sends the first photo back; the list recycles the failed row for it: it shows his time, not the error icon.
        bob.send(topic, new JSONObject(bob.received.get(0), new String[] {"type", "url", "thumb", "attachmentId", "width", "height"}));
        TestBackend.await(() -> rowFrom(chat, ImageMessage.class, bob) != null);
        // The failed row is passed as convertView to Bob's image row.
        Object recycled = rowFrom(chat, ImageMessage.class, bob).getView(failedRow).getTag();
        assertEquals(View.GONE, ((View) field(recycled, "statusIcon")).getVisibility());
        assertEquals(View.VISIBLE, ((View) field(recycled, "timeView")).getVisibility());
    }

    @Test
    public void f4_playerSearchFindsAPlayerToChatWith() throws Exception {
        // A unique name, so the search below returns only Zed.
        Peer zed = signUp("Zed" + System.nanoTime(), false);
        // Zed wrote to Ann before: the chat found by the search comes with history she hasn't stored.
        zed.mqtt = bob.mqtt;
        zed.send(zed.call("chat/user", "chatUserId=" + ann.userId).getString("topicId"), new JSONObject().put("type", "text").put("text", "hi from Zed"));
        startSdk();
        ChatListFragment list = openChat();
        assertTrue(((View) field(list, "writeButton")).performClick());
        Fragment tabs = find(list, "COMPOSE");
        TestBackend.await(() -> !tabs.getChildFragmentManager().getFragments().isEmpty());
        ChatPlayersFragment players = (ChatPlayersFragment) tabs.getChildFragmentManager().getFragments().get(0);
        players.searchField.setText(zed.name);
        players.onEditorAction(players.searchField, EditorInfo.IME_ACTION_SEARCH, null);
        // One search result; position 1 is that result, past the list's leading row.
        TestBackend.await(() -> players.searchResults.size() == 1);
        players.listView.performItemClick(null, 1, 1);
        ChatFragment chat = (ChatFragment) find(list, "CONVERSATION");
        TestBackend.await(() -> chat.ready);
        assertEquals(zed.name, chat.topic.getName());
        // History from the backend fills the chat, though Ann never stored it.
        TestBackend.await(() -> shows(chat, "hi from Zed"));
    }

    @Test
    public void f5_clanChatOpensFromTheClansTab() throws Exception {
        // The companion app's part: Bob makes two clans, Ann joins one.
        String joined = bob.call("clans/create", "name=Wolves").getString("clanId"), other = bob.call("clans/create", "name=Bears").getString("clanId");
        ann.call("clans/join", "clanId=" + joined);
        startSdk();
        ChatListFragment list = openChat();
        SignInTest.installCompanionApp();
        assertTrue(((View) field(list, "writeButton")).performClick());
        Fragment tabs = find(list, "COMPOSE");
        // Both tabs, players and clans, are present.
        TestBackend.await(() -> tabs.getChildFragmentManager().getFragments().size() == 2);
        ClanListFragment clans = (ClanListFragment) tabs.getChildFragmentManager().getFragments().get(1);
        TestBackend.await(() -> clans.clanList != null && !clans.clanList.isEmpty());
        int at = 0;
        while (!clans.clanList.get(at).getClanId().equals(other)) at++;
        // A clan that Ann has not joined opens its page outside the SDK.
        clans.listView.performItemClick(null, at + 1, at + 1);
        Intent link = shadowOf(host.get()).getNextStartedActivity();
        // The link carries the API key and the user id: it goes to the companion app alone.
        assertEquals("com.ralbetec.torderio", link.getPackage());
        Uri page = link.getData();
        assertEquals("clan", page.getHost());
        assertEquals(other, page.getQueryParameter("clanId"));

        at = 0;
        while (!clans.clanList.get(at).getClanId().equals(joined)) at++;
        // The joined clan opens its conversation, whose topic id is the clan id.
        clans.listView.performItemClick(null, at + 1, at + 1);
        ChatFragment chat = (ChatFragment) find(list, "CONVERSATION");
        TestBackend.await(() -> chat.ready && chat.messageInput.isEnabled());
        assertEquals(joined, chat.topic.getTopicId());
        type(chat, "hi clan");
        TestBackend.await(() -> !bob.received.isEmpty());
        assertEquals(joined, bob.received.get(0).getString("topicId"));
        assertEquals("hi clan", bob.received.get(0).getString("text"));
    }

    /** Texts of the member notices stored in the topic's cached history. */
    private List<String> notices(String topicId) {
        List<String> texts = new ArrayList<>();
        // Returns an empty list, without reading history, when the topic is not stored.
        if (!ConversationManager.getInstance(app).checkTopicExists(topicId)) return texts;
        for (Message m : ConversationManager.getInstance(app).getCachedChatHistory(topicId, 0))
            if (m.getType().endsWith("_user")) texts.add(((TextMessage) m).getText());
        return texts;
    }

    @Test
    public void f22_memberNoticesStayInTheGroupsHistory() throws Exception {
        // As in a new process, the conversation store opens this run's database, which the chat service writes.
        java.lang.reflect.Field store = ConversationManager.class.getDeclaredField("defaultInstance");
        store.setAccessible(true);
        store.set(null, null);
        // The companion app's part: Bob makes a group with Ann and adds Cy, which the group is told.
        String group = bob.call("groups/create", "name=Crew&members=" + ann.userId).getString("topicId");
        // The add_user notice reaches the group before Ann's SDK starts.
        bob.send(group, new JSONObject().put("type", "add_user").put("userId", "cy").put("text", "Cy joined"));
        TestBackend.await(() -> bob.received.size() == 1);
        startSdk();
        open(openChat(), group);
        // Opening the group stores its history, notice included.
        TestBackend.await(() -> notices(group).contains("Cy joined"));
        // While the chat runs, Bob removes Cy.
        bob.send(group, new JSONObject().put("type", "kick_user").put("userId", "cy").put("text", "Cy left"));
        // The last message's id marks when the earlier kick notice has also been handled.
        String last = bob.send(group, new JSONObject().put("type", "text").put("text", "bye Cy"));
        ConversationManager cm = ConversationManager.getInstance(app);
        TestBackend.await(() -> cm.getMessageEntityById(last) != null);
        // Both notices are stored, in the order they were sent.
        assertEquals(List.of("Cy joined", "Cy left"), notices(group));
        // The network drops and returns: the stored history is fetched again, the notices with it.
        long stored = cm.getMessageEntityById(last).getId();
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestBackend.await(() -> events.contains(ChatService.MSG_CHECK_CONNECTIVITY));
        shadowOf(net).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A new database id for the same message shows that the history was fetched and stored
        // again.
        TestBackend.await(() -> cm.getMessageEntityById(last) != null && cm.getMessageEntityById(last).getId() != stored);
        // Re-storing neither dropped nor doubled the notices.
        assertEquals(List.of("Cy joined", "Cy left"), notices(group));
    }

    /** The row of the first message of the type from the player, or null. */
    private static MessageRenderer rowFrom(ChatFragment chat, Class<?> type, Peer from) {
        // Matches on message class and sender id, and returns the first such row.
        for (MessageRenderer r : new ArrayList<>(chat.chatItems))
            if (type.isInstance(r.getMessage()) && from.userId.equals(r.getMessage().getFromUserId())) return r;
        return null;
    }

    @Test
    public void f9_stickerArrivesWithItsImageAndGoesOutFromThePanel() throws Exception {
        String topic = chatWithBob();
        startSdk();
        ChatFragment chat = open(openChat(), topic);
        // A sticker message names its image by emojiId.
        bob.send(topic, new JSONObject().put("type", "sticky").put("emojiId", "animals_2"));
        TestBackend.await(() -> rowFrom(chat, StickerMessage.class, bob) != null);
        ImageView image = SignInTest.find(rowFrom(chat, StickerMessage.class, bob).getView(null), ImageView.class);
        // The sticker's image loads asynchronously after the row is built.
        TestBackend.await(() -> image.getDrawable() != null);

        assertTrue(((View) field(chat, "stickerButton")).performClick());
        View panel = field(find(chat, "sticker"), "rootLayout");
        TestBackend.await(() -> SignInTest.find(panel, GridView.class) != null);
        GridView grid = SignInTest.find(panel, GridView.class);
        // The panel's first cell sends the sticker that is asserted below.
        assertTrue(grid.getAdapter().getView(0, null, grid).performClick());
        // The list recycles the row of Ann's sticker for Bob's before her sticker's set comes in: it keeps Bob's.
        MessageRenderer mine = rowFrom(chat, StickerMessage.class, ann);
        View recycled = mine.getView(null);
        rowFrom(chat, StickerMessage.class, bob).getView(recycled);
        TestBackend.await(() -> bob.received.size() == 2);
        assertEquals("sticky", bob.received.get(1).getString("type"));
        assertEquals("smileys_1", bob.received.get(1).getString("emojiId"));
        ImageView smiley = SignInTest.find(mine.getView(null), ImageView.class);
        TestBackend.await(() -> smiley.getDrawable() != null);
        // The recycled view shows the same bitmap instance as Bob's row, not the one that later
        // arrives for Ann's sticker.
        assertSame(((BitmapDrawable) image.getDrawable()).getBitmap(), ((BitmapDrawable) SignInTest.find(recycled, ImageView.class).getDrawable()).getBitmap());

        // Offline, her next sticker fails; the list recycles its row for Bob's: it shows his time, not the error icon.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestBackend.await(() -> events.contains(ChatService.MSG_CHECK_CONNECTIVITY));
        assertTrue(grid.getAdapter().getView(0, null, grid).performClick());
        // The sticker just sent is the last shown row.
        MessageRenderer lost = chat.chatItems.get(chat.chatItems.size() - 1);
        TestBackend.await(() -> lost.getMessage().getStatus() == 2);
        // The failed sticker's row is passed as convertView to Bob's sticker row.
        Object row = rowFrom(chat, StickerMessage.class, bob).getView(lost.getView(null)).getTag();
        assertEquals(View.GONE, ((View) field(row, "statusIcon")).getVisibility());
        assertEquals(View.VISIBLE, ((View) field(row, "timeView")).getVisibility());

        // She deletes it: the stored row goes in the background, while the shown list changes on the UI thread alone.
        assertTrue(((View) field(lost.getView(null).getTag(), "statusIcon")).performClick());
        // Item 1 of the failed-message dialog deletes the message; item 0 is Resend.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ConversationManager cm = ConversationManager.getInstance(app);
        // Polls without pumping the looper, sleeping 5 ms, for up to 10 s, until the stored row is
        // gone or the shown list has changed.
        for (long end = System.nanoTime() + 10_000_000_000L; cm.getMessageEntityById(lost.getMessage().getMessageId()) != null && chat.chatItems.contains(lost); Thread.sleep(5))
            assertTrue("stored row deleted", System.nanoTime() < end);
        // The looper was not pumped, so the shown list must still hold the row once the stored one
        // is gone.
        assertTrue("the shown list waits for the UI thread", chat.chatItems.contains(lost));
        // Pumping the looper lets the UI-thread removal run.
        TestBackend.await(() -> !chat.chatItems.contains(lost));
    }

    /** The device's part: a recorder that got no sound, so that stopping it fails, as after a very short press. */
    @Implements(MediaRecorder.class)
    public static class SilentRecorder extends ShadowMediaRecorder {
        /**
         * Static, because the shadow is created by Robolectric; the test sets it around the short
         * press only.
         */
        static boolean silent;

        @Implementation
        protected void stop() {
            // Only while silent; otherwise the normal shadow stop runs.
            if (silent) throw new IllegalStateException("stop failed");
            super.stop();
        }
    }

    @Test
    @Config(shadows = SilentRecorder.class)
    public void f12_f13_recordedVoiceGoesOutAndAReceivedOnePlays() throws Exception {
        String topic = chatWithBob();
        startSdk();
        ChatFragment chat = open(openChat(), topic);
        View voice = field(chat, "voiceButton");
        // A press too short to record anything sends nothing.
        SilentRecorder.silent = true;
        // Both events carry time 0, so the press lasts zero milliseconds.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        SilentRecorder.silent = false;
        // A press that produced no recording leaves no voice row.
        assertNull(rowFrom(chat, VoiceMessage.class, ann));
        // A recording that the device did not write fails to upload, and its row offers a resend.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The up event's time of 1000 makes a one-second press.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
        // With no file written, the upload fails and the message ends at status 2.
        TestBackend.await(() -> rowFrom(chat, VoiceMessage.class, ann).getMessage().getStatus() == 2);
        View failedRow = rowFrom(chat, VoiceMessage.class, ann).getView(null);
        assertEquals(View.VISIBLE, ((View) field(failedRow.getTag(), "errorIcon")).getVisibility());

        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The device's part: Robolectric's MediaRecorder writes no file, in the folder that the SDK made.
        Files.write(new File(chat.voiceFilePath).toPath(), "#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
        TestBackend.await(() -> !bob.received.isEmpty());
        JSONObject sent = bob.received.get(0);
        assertEquals("voice", sent.getString("type"));
        try (InputStream in = new URL(sent.getString("url")).openStream()) {
            // The backend serves the uploaded bytes back unchanged.
            assertEquals("#!AMR\n", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }

        // The device's part: the clip lasts a second and takes half a second to buffer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sent.getString("url")), new ShadowMediaPlayer.MediaInfo(1000, 500));
        // A length of 75 seconds is shown as 1:15 (1 minute and 15 seconds).
        bob.send(topic, new JSONObject().put("type", "voice").put("url", sent.getString("url")).put("attachmentId", sent.getString("attachmentId")).put("length", 75));
        TestBackend.await(() -> rowFrom(chat, VoiceMessage.class, bob) != null);
        MessageRenderer row = rowFrom(chat, VoiceMessage.class, bob);
        assertEquals("1:15", ((android.widget.TextView) field(row.getView(null).getTag(), "durationText")).getText().toString());
        // The list recycles the failed clip's row for Bob's: it shows his time, not the error icon.
        Object recycled = row.getView(failedRow).getTag();
        assertEquals(View.GONE, ((View) field(recycled, "errorIcon")).getVisibility());
        assertEquals(View.VISIBLE, ((View) field(recycled, "timeText")).getVisibility());
        View play = field(row.getView(null).getTag(), "progressView");
        // Threads that exist before the tap, so the progress timer started by it can be told
        // apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        long tapped = SystemClock.uptimeMillis();
        assertTrue(play.performClick());
        // Robolectric's clock did not move during the click, so the tap did not wait out the 500
        // ms of buffering.
        assertEquals("the tap waits for no buffering", tapped, SystemClock.uptimeMillis());
        MediaPlayer player = field(row, "mediaPlayer");
        TestBackend.await(player::isPlaying);
        // Played to its end, the clip's progress ticker ends with it.
        Thread ticker = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).findFirst().get();
        // After the one-second clip, the ticker thread has ended and the button describes itself
        // as stop.
        TestBackend.await(() -> !ticker.isAlive() && "stop".equals(play.getContentDescription()));

        // A clip of Bob's under 100 ms plays to its end too.
        String blip = sent.getString("url") + "#blip";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(blip), new ShadowMediaPlayer.MediaInfo(50, 0));
        bob.send(topic, new JSONObject().put("type", "voice").put("url", blip).put("attachmentId", sent.getString("attachmentId")).put("length", 0));
        Predicate<MessageRenderer> isBlip = r -> r.getMessage() instanceof VoiceMessage && blip.equals(((VoiceMessage) r.getMessage()).getUrl());
        TestBackend.await(() -> chat.chatItems.stream().anyMatch(isBlip));
        View blipPlay = field(chat.chatItems.stream().filter(isBlip).findFirst().get().getView(null).getTag(), "progressView");
        assertTrue(blipPlay.performClick());
        // Even a clip this short ends with the button describing itself as stop.
        TestBackend.await(() -> "stop".equals(blipPlay.getContentDescription()));
    }

    @Test
    public void f18_infoButtonOpensThePartnersPage() throws Exception {
        String topic = chatWithBob();
        // Cat is not kept, so Ann's session stays the SDK's.
        Peer cat = signUp("Cat", false);
        // Cat's chat with Ann has no messages, so it is not in Ann's store.
        String quiet = cat.call("chat/user", "chatUserId=" + ann.userId).getString("topicId");
        startSdk();
        // Bob writes first, so the chat is stored with its users when Ann opens it.
        bob.send(topic, new JSONObject().put("type", "text").put("text", "see my page"));
        // The service stores the chat when Bob's message arrives, before Ann opens it.
        TestBackend.await(() -> ConversationManager.getInstance(app).getTopicById(topic) != null);
        ChatListFragment list = openChat();
        ChatFragment chat = open(list, topic);
        SignInTest.installCompanionApp();
        TestBackend.await(() -> {
            try {
                return field(chat, "friend") != null; // the partner, once the chat's users are in
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(((View) field(chat, "infoButton")).performClick());
        Intent page = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("user", page.getData().getHost());
        assertEquals(bob.userId, page.getData().getQueryParameter("userId"));
        // The page link carries Bob's display name as well as his id.
        assertEquals("Bob", page.getData().getQueryParameter("displayName"));

        // A chat that nobody has written in yet comes from the backend, with its users.
        assertTrue(((View) field(chat, "closeButton")).performClick());
        TestBackend.await(() -> !chat.isAdded());
        ChatFragment other = open(list, quiet);
        // The quiet chat's users come from the backend, after which the info button opens Cat's
        // page.
        TestBackend.await(() -> other.topicUsers != null && !other.topicUsers.isEmpty());
        assertTrue(((View) field(other, "infoButton")).performClick());
        assertEquals(cat.userId, shadowOf(host.get()).getNextStartedActivity().getData().getQueryParameter("userId"));
    }
}
