/*
 * Runs a long-lived Android service that fetches subscription details through ApiClient, opens an
 * MQTT connection with them, and reports each state change as an ACTION_MESSAGE broadcast carrying
 * msgtype, arg1, arg2 and arg3 extras. The service also receives those same broadcasts through
 * MessageReceiver, so a MSG_SUBSCRIBE or MSG_PUBLISH sent by any component, including this class,
 * is carried out against the shared mqttClient. Control runs connect(), then
 * SubscribeResponseListener, then doConnect(), then ConnectTask, then ConnectCallback, then topic
 * subscription. A connectivity receiver drops the client when the network disappears and
 * reconnects when it returns, and an AlarmManager alarm retries failed connections after 30
 * seconds.
 */
package com.torderio.android.chat.mqtt;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.NetworkUtils;
import com.torderio.android.core.volley.Response;

import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * Background service that keeps the MQTT chat connection and relays its
 * events as broadcasts.
 */

public class ChatService extends Service {
	/**
	 * Codes put under the msgtype extra of every ACTION_MESSAGE broadcast; MessageReceiver
	 * switches on them, so each value must stay unique across both the event codes and the command
	 * codes.
	 */
	public static final int MSG_STOP = 5;
	public static final int MSG_START = 6;
	public static final int MSG_DISCONNECT = 7;
	public static final int MSG_RECONNECT = 8;
	public static final int MSG_CONNECTING = 9;
	public static final int MSG_CONNECTED = 10;
	public static final int MSG_CONNECT_FAILED = 11;
	public static final int MSG_CONNECTION_LOST = 12;
	public static final int MSG_MESSAGE_RECEIVED = 13;
	public static final int MSG_MESSAGE_SENT = 14;
	public static final int MSG_SUBSCRIBE_PENDING = 15;
	public static final int MSG_PUBLISH_PENDING = 26;
	public static final int MSG_UNSUBSCRIBE_PENDING = 16;
	public static final int MSG_SUBSCRIBED = 17;
	public static final int MSG_PUBLISH_FAILED = 18;
	public static final int MSG_UNSUBSCRIBED = 19;
	public static final int MSG_KEEP_ALIVE_PENDING = 27;
	public static final int MSG_CHECK_CONNECTIVITY = 20;
	public static final int MSG_SUBSCRIBE = 21;
	public static final int MSG_UNSUBSCRIBE = 22;
	public static final int MSG_PUBLISH = 23;
	public static final int MSG_KEEP_ALIVE = 24;
	public static final int MSG_DISCONNECTED = 25;
	public static final int MSG_SERVICE_STARTED = 28;
	public static final int MSG_RECONNECT_SCHEDULED = 30;
	public static final int MSG_RECONNECT_CANCELLED = 31;
	public static final int MSG_RESERVED_32 = 32;
	public static final int MSG_RESERVED_33 = 33;
	/**
	 * ACTION_START and ACTION_RECONNECT are the intent actions onStartCommand reacts to;
	 * ACTION_MESSAGE is both the action every broadcast() carries and the filter MessageReceiver
	 * is registered with.
	 */
	public final static String ACTION_START = "com.ralbetec.torderio.ACTION_START";
	public static final String ACTION_KEEP_ALIVE = "com.ralbetec.torderio.ACTION_KEEP_ALIVE";
	private static final String ACTION_RECONNECT = "com.ralbetec.torderio.RECONNECT";
	public static final String ACTION_MESSAGE = "com.ralbetec.torderio.MESSAGE";
	static final String TAG = ChatService.class.getSimpleName();

	MqttMessageHandler messageHandler;
	/**
	 * Topics the broker has acknowledged for the current client. Subscribe callbacks add to it,
	 * UnsubscribeCallback removes from it, and it is cleared whenever the connection is lost or
	 * dropped so the next session subscribes again; every subscribe path checks it to skip topics
	 * already held.
	 */
	ArrayList<String> subscribedTopics = new ArrayList<String>();
	/**
	 * Counts immediate connect failures in ConnectTask; ConnectCallback resets it to 0 on success,
	 * and reaching 10 switches retries to the 30-second alarm.
	 */
	int retryCount = 0;
	/**
	 * Null until doConnect() builds a client, and set back to null by disconnectMqtt() or a failed
	 * connect; the other classes test it for null before publishing or subscribing.
	 */
	IMqttAsyncClient mqttClient;
	/**
	 * Guards registerReceivers() so the message receiver is registered only once; onDestroy resets
	 * it after unregistering.
	 */
	private boolean receiverRegistered;
	public long startTime;
	private MainBroadcastReceiver messageReceiver;
	/**
	 * Set true when doConnect() begins and false by stopMqtt().
	 */
	public volatile boolean connecting = false;
	ConversationManager conversations;

	private ServiceControlReceiver serviceControlReceiver;

	Context appContext;
	private ApiClient apiClient;
	private AppPreferences settings;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		appContext = this;
		startTime = System.currentTimeMillis();

		settings = AppPreferences.getInstance().init(this);

		apiClient = ApiClient.getInstance().init(appContext);
		// messageHandler must exist before ConnectionCallback.messageArrived or MessageReceiver's
		// MSG_MESSAGE_RECEIVED case runs, since both call handleMessage on it.
		messageHandler = MqttMessageHandler.getInstance().init(appContext,
				settings);

		registerReceivers();

		// Registered separately and unconditionally; onDestroy unregisters it together with the
		// other two receivers.
		registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		conversations = ConversationManager.getInstance(appContext);
	}

	/**
	 * Registers the MessageReceiver only once, announcing MSG_SERVICE_STARTED on that first
	 * registration, then registers ServiceControlReceiver for the four coordination actions; the
	 * control receiver is created and registered outside the guard, on every call.
	 */
	private void registerReceivers() {
		if (!receiverRegistered) {
			messageReceiver = new MessageReceiver(this);
			registerReceiver(messageReceiver, new IntentFilter(
					ChatService.ACTION_MESSAGE));
			receiverRegistered = true;
			broadcast(MSG_SERVICE_STARTED, null, null);

		}

		serviceControlReceiver = new ServiceControlReceiver();
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("com.torderio.android.services.subscribe");
		filter2.addAction("com.torderio.android.check.otherservices");
		filter2.addAction("com.torderio.android.services.running");
		filter2.addAction("com.torderio.android.services.main");
		registerReceiver(serviceControlReceiver, filter2);

	}

	/**
	 * Records status 0 through ConversationManager for the id in arg1, which for MSG_MESSAGE_SENT
	 * is the callback id that PublishCallback broadcast.
	 */
	void markSent(Bundle info) {
		String id = info.getString("arg1");
		conversations.updateMessage(id, 0);
	}

	/**
	 * Same as markSent but records status 2; used for MSG_PUBLISH_FAILED.
	 */
	void markFailed(Bundle info) {
		String id = info.getString("arg1");
		conversations.updateMessage(id, 2);
	}

	/**
	 * Starts a connection attempt by fetching subscription details; SubscribeResponseListener then
	 * either calls doConnect() or, when a client is already connected, requests only the missing
	 * topics. Returns at once, doing nothing, when AppUtils.isPackageInstalled reports the checked
	 * package as present.
	 */
	final void connect() {
		if (AppUtils.isPackageInstalled(appContext, "com.ralbetec.torderio")) {
			return;
		}
		Log.d(TAG, "tryFreshConnect");

		ApiClient
				.getSubscriptions("", createSubscribeResponseListener(),
						createErrorResponseListener());
	}

	private Response.Listener<JSONObject> createSubscribeResponseListener() {
		return new SubscribeResponseListener(this);
	}

	private Response.ErrorListener createErrorResponseListener() {
		return new ErrorResponseListener(this);
	}

	/**
	 * Every start path does the same thing, connect() if a network exists: a null intent, an
	 * intent without an action, ACTION_RECONNECT from the alarm, and ACTION_START. START_STICKY
	 * asks the system to restart the service after it is killed, and that restart delivers a null
	 * intent, which lands in the first branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (AppUtils.isPackageInstalled(appContext, "com.ralbetec.torderio")) {
			return START_STICKY;
		}

		Log.d(TAG, "OnStartCommand");

		if (intent == null) {
			Log.d(TAG, "intent = null");
			if (isNetworkAvailable()) {
				connect();
			}
		} else if (intent.getAction() == null) {
			Log.d(TAG, "intent action = null");

			if (isNetworkAvailable()) {
				connect();
			}
		} else if (intent.getAction().equals(ACTION_RECONNECT)) {
			if (isNetworkAvailable()) {
				connect();
			}

		} else if (intent.getAction().equalsIgnoreCase(ACTION_START)) {
			if (isNetworkAvailable()) {
				connect();
			}
		}
		return START_STICKY;
	}

	void doConnect(Subscription subscription) {
		Log.d(TAG, "doConnect()");
		broadcast(MSG_CONNECTING, null, null);
		connecting = true;

		String url = "";
		final MqttConnectOptions options = new MqttConnectOptions();
		try {
			
			if (subscription.encrypt.equalsIgnoreCase("ssl")) {

				url = "ssl://";
				SslSocketFactoryBuilder builder = new SslSocketFactoryBuilder();
				SSLSocketFactory socketFactory = builder.createSslSocketFactory(
						appContext, "ca.crt", "client.crt",
						"client_pass.mqtt", "KEYSTORE_PASSWORD");
				options.setSocketFactory(socketFactory);
				Properties sslClientProps = new Properties();
				sslClientProps.setProperty("com.ibm.ssl.protocol", "TLS");
				options.setSSLProperties(sslClientProps);
			} else {
				url = "tcp://";

			}
			url += subscription.host + ":" + subscription.port;

			// MemoryPersistence keeps in-flight QoS 1 state only in memory, so that state is lost
			// if the process dies.
			mqttClient = new MqttAsyncClient(url,
					subscription.clientId, new MemoryPersistence());
			options.setUserName(subscription.username);
			options.setPassword(subscription.password.toCharArray());
			// The will is registered as non-retained, so the broker publishes it only if this
			// client drops without a clean disconnect.
			if (subscription.will != null) {
				options.setWill(subscription.will.topic,
						subscription.will.payload.getBytes(), subscription.will.qos, false);

			}
			connectAsync(options, subscription);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs ConnectTask on a background thread and, if that task completes without error, runs
	 * SubscribeTopicsContinuation with the same subscription; ConnectCallback.onSuccess also
	 * starts topic subscription once the broker accepts.
	 */
	private void connectAsync(final MqttConnectOptions options,
			final Subscription subscription) {

		Task.callInBackground(new ConnectTask(this, options, subscription)).onSuccess(
				new SubscribeTopicsContinuation(this, subscription));

	}

	/**
	 * Installed by ConnectCallback.onSuccess after the broker accepts the connection; the Paho
	 * client reports connection loss and incoming messages to it.
	 */
	final class ConnectionCallback implements MqttCallback {

		@Override
		public final void connectionLost(Throwable cause) {
			Log.d(TAG, "connectionLost");
			broadcast(MSG_CONNECTION_LOST, null, null);
			subscribedTopics.clear();
			if (isNetworkAvailable()) {
				connect();
			}

		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}

		@SuppressLint("NewApi")
		@Override
		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			// The payload is decoded with the platform default charset, handed to messageHandler,
			// then rebroadcast as MSG_MESSAGE_RECEIVED with the topic in arg1 and the text in
			// arg2.
			String msg = new String(message.getPayload());
			Log.d(ChatService.TAG, "Message received: " + topic + ", " + msg);
			messageHandler.handleMessage(msg);
			broadcast(MSG_MESSAGE_RECEIVED, topic, msg);
		}

	}

	/**
	 * False when no client exists yet or when it was nulled after a disconnect or a failed
	 * connect.
	 */
	final boolean isClientConnected() {
		if (mqttClient == null)
			return false;
		return mqttClient.isConnected();
	}

	/**
	 * True for any network type other than NetworkUtils.TYPE_NONE; it says nothing about whether
	 * the broker is reachable.
	 */
	private boolean isNetworkAvailable() {

		int type = NetworkUtils.getNetworkType(appContext);

		if (type != NetworkUtils.TYPE_NONE)
			return true;

		return false;
	}

	/**
	 * Does not publish directly: it broadcasts MSG_KEEP_ALIVE with the will topic and payload, and
	 * MessageReceiver turns that into a KeepAliveTask that publishes the payload with "offline"
	 * replaced by "online".
	 */
	final synchronized void publishWill(Subscription subscription) {

		if (!isClientConnected())
			return;

		// A subscription may come without a will message
		if (subscription.will == null)
			return;

		broadcast(MSG_KEEP_ALIVE, subscription.will.topic,
				subscription.will.payload);

	}

	/**
	 * Full shutdown: drops the client, clears connecting and stops the service, which leads to
	 * onDestroy. onDestroy calls stopMqtt() again, and disconnectMqtt() then does nothing because
	 * mqttClient is already null.
	 */
	final void stopMqtt() {

		disconnectMqtt();
		connecting = false;
		stopSelf();

	}

	/**
	 * Waits up to 3000 ms for the broker to confirm the disconnect, then discards the client
	 * whether it completed, timed out or threw, so later null checks treat the service as
	 * disconnected.
	 */
	final void disconnectMqtt() {
		if (mqttClient != null) {
			try {
				IMqttToken token = mqttClient.disconnect();
				token.waitForCompletion(3000L);
				if (token.isComplete()) {
					Log.d(TAG, "MQTT disconnected");
				}
			} catch (MqttException e) {
				e.printStackTrace();
			}

			mqttClient = null;
		}
	}

	/**
	 * Sends msgtype plus arg1 and arg2; arg3 is always null here, so the publish callback id that
	 * MessageReceiver reads from arg3 can only come from senders that build their own
	 * ACTION_MESSAGE intent.
	 */
	final void broadcast(int msgTypeInt, String arg1, String arg2) {

		Intent broadcastIntent = new Intent(ChatService.ACTION_MESSAGE);
		Bundle extra = new Bundle();
		extra.putInt("msgtype", msgTypeInt);
		extra.putString("arg1", arg1);
		extra.putString("arg2", arg2);
		extra.putString("arg3", null);
		broadcastIntent.putExtras(extra);

		sendBroadcast(broadcastIntent);

	}

	/**
	 * Unregisters all three receivers registered in onCreate; unregisterReceiver throws if one of
	 * them is not registered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "Service destroyed");
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(messageReceiver);
		unregisterReceiver(serviceControlReceiver);
		receiverRegistered = false;

		stopMqtt();

	}

	private void reconnectIfNetworkUp() {
		if (isNetworkAvailable()) {
			connect();
		}
	}

	/**
	 * Reacts to CONNECTIVITY_ACTION. needsSync makes the reconnect and message sync run once each
	 * time the network returns: losing the network sets it, and the first non-NONE event clears
	 * it, so later non-NONE events do nothing. Because it starts true, the first non-NONE event
	 * after registration also reconnects and syncs.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		boolean needsSync = true;

		@Override
		public final void onReceive(Context context, Intent intent) {

			int state = NetworkUtils.getNetworkType(context);
			String networkStatus = NetworkUtils.getNetworkStatusText(context);
			Log.d(TAG, "Connectivity changed: " + networkStatus);

			// With no network, announce MSG_CHECK_CONNECTIVITY, drop the client and cancel any
			// pending alarm.
			if (state == NetworkUtils.TYPE_NONE) {

				broadcast(MSG_CHECK_CONNECTIVITY, null, null);

				disconnectMqtt();
				// The client is gone with its subscriptions: the next connection subscribes every topic again.
				subscribedTopics.clear();
				cancelReconnect();
				needsSync = true;
			} else {

				if (needsSync) {
					// After a loss the client was nulled above, so this path connects immediately;
					// if a client object still exists, it only schedules the 30-second alarm.
					reconnectOrConnect();
					conversations.syncMessages();
					needsSync = false;

				}
			}
		}
	};

	/**
	 * Coordinates with receivers in other packages that use these actions. A check request from
	 * another package is answered with services.running. A running or main announcement from
	 * another package makes this service hand over its subscribed topics in a subscribe broadcast
	 * and then shut down. A subscribe broadcast turns each listed topic into MSG_SUBSCRIBE with
	 * arg2 set to "1".
	 */
	private final class ServiceControlReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(
					"com.torderio.android.check.otherservices")) {
				// The request must carry a packageName extra; without it getStringExtra returns
				// null and equals throws.
				if (!intent.getStringExtra("packageName").equals(
						context.getPackageName())) {
					Log.d(TAG, "request Check other services running");
					// The incoming intent is reused and sent again, so the reply carries this
					// package's name as packageName and isRunning set to true.
					intent.setAction("com.torderio.android.services.running");
					intent.putExtra("isRunning", true);
					intent.putExtra("packageName", context.getPackageName());
					sendBroadcast(intent);
				} else {
					Log.d(TAG,
							"ACTION_CHECK_OTHER_SERVICE_RUNNING from same application");
				}

			} else if ((intent.getAction().equalsIgnoreCase(
					"com.torderio.android.services.running")
					|| intent.getAction().equalsIgnoreCase(
							"com.torderio.android.services.main"))
					&& !context.getPackageName().equals(intent.getStringExtra("packageName"))) {
				Log.d(TAG, "send request subscribe");
				intent.setAction("com.torderio.android.services.subscribe");
				Bundle extra = new Bundle();
				// The acknowledged topics are sent before stopMqtt() discards the client;
				// stopMqtt() does not clear the list itself.
				extra.putStringArrayList("subscribeTopics", subscribedTopics);
				intent.putExtras(extra);
				sendBroadcast(intent);
				stopMqtt();

			} else if (intent.getAction().equalsIgnoreCase(
					"com.torderio.android.services.subscribe")) {

				ArrayList<String> topics = intent.getExtras()
						.getStringArrayList("subscribeTopics");
				if (topics == null) {
					return;
				}
				for (String topic : topics) {
					broadcast(MSG_SUBSCRIBE, topic, "1");
				}
			}
		}
	}

	/**
	 * Sets a one-shot RTC_WAKEUP alarm 30 s from now that starts this service with
	 * ACTION_RECONNECT, which onStartCommand turns into connect(). Request code 0 and the same
	 * explicit intent make every call target one PendingIntent, so a new call replaces the pending
	 * alarm rather than adding a second one.
	 */
	public final void scheduleReconnect() {

		long time = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setClass(appContext, ChatService.class);
		intent.setAction(ChatService.ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(appContext, 0, intent, 0);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Wakes up the device in 30 seconds
		am.set(AlarmManager.RTC_WAKEUP, time + 30000L, pi);

	}

	/**
	 * Builds a PendingIntent equal to the one scheduleReconnect() uses, because
	 * AlarmManager.cancel matches by intent action, component and request code.
	 */
	public final void cancelReconnect() {
		Log.d(TAG, "cancelReconnect.");

		Intent intent = new Intent();
		intent.setClass(appContext, ChatService.class);
		intent.setAction(ChatService.ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(appContext, 0, intent, 0);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);

	}

	private synchronized void reconnectOrConnect() {

		if (mqttClient == null) {
			// Never connected in the first place: start a fresh connection.
			connect();
		} else {
			// A client object still exists, so the retry is left to the 30-second alarm instead of
			// connecting over it.
			scheduleReconnect();
		}
	}

}
