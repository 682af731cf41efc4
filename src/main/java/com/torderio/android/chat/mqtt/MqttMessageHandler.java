/*
 * Turns incoming MQTT payloads into stored chat messages and status-bar notifications.
 * handleMessage parses the envelope and finds the topic, either in the local store or through a
 * chat API request. It then hands the inner data to saveMessage, which builds a MessageEntity for
 * each message type, inserts it unless its id is missing or already stored, and may call
 * showNotification. Notifications run as a task chain: BitmapLoader downloads the topic image,
 * NotificationLoadContinuation loads the topic's stored lines, and NotificationDisplayContinuation
 * shows them on the UI thread. All of these read the shared singleton's fields, so init must run
 * before any message arrives.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.NotificationMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.bolts.Capture;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.volley.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttMessageHandler {

	static final String TAG = MqttMessageHandler.class.getSimpleName();
	Context context;
	private AppPreferences session;

	private ApiClient api;

	private static MqttMessageHandler instance;

	ConversationManager conversationManager;

	DaoManager daoManager;

	private MessageEntityDao messageEntityDao;

	NotificationHelper notifier;

	/**
	 * Creates the single shared handler on first use. The instance has no context or DAOs until
	 * init is called on it.
	 */
	public static MqttMessageHandler getInstance() {
		if(MqttMessageHandler.instance == null) {
			synchronized(MqttMessageHandler.class) {
				if(MqttMessageHandler.instance == null) {
					MqttMessageHandler.instance = new MqttMessageHandler();
				}
			}
		}
		return MqttMessageHandler.instance;
	}

	/**
	 * Puts the context, session and shared managers into the singleton and returns it for
	 * chaining. Every other method uses these fields, and a second call simply replaces them.
	 */
	public final MqttMessageHandler init(Context context,final AppPreferences session) {
		this.context = context;
		this.session = session;
		api = ApiClient.getInstance().init(context);
		conversationManager = ConversationManager.getInstance(context);
		daoManager = DaoManager.getInstance(context);
		messageEntityDao =  daoManager.getMessageEntityDao();
		notifier = new NotificationHelper(context);
		return this;
	}

	/**
	 * Expects a JSON envelope with a type and a data object. Anything whose type is not MESSAGE
	 * (ignoring case) is skipped, and malformed JSON is only logged.
	 */
	public final void handleMessage(final String message){
		JSONObject data = null;
		try {
			JSONObject dataObject = new JSONObject(message);
			String type = dataObject.getString("type");
			data = dataObject.getJSONObject("data");
			if(type.equalsIgnoreCase("MESSAGE")){
				final String topicId = data.getString("topicId");
				if(conversationManager.checkTopicExists(topicId)){
					TopicEntity topicEntity = conversationManager.
							getTopicEntityById(topicId);
					if(topicEntity == null){
						return;
					}
					// saveMessage looks the topic up again by its id, so this fresh copy only
					// needs to carry the identifying fields.
					TopicEntity topicCopy = new TopicEntity();
					topicCopy.setTopicId(topicEntity.getTopicId());
					topicCopy.setName(topicEntity.getName());
					topicCopy.setImage(topicEntity.getImage());
					topicCopy.setType(topicEntity.getType());

					saveMessage(data,topicCopy);

				} else {

					// For an unknown topic the chat is fetched first, and TopicFetchListener
					// stores it and then saves this same data. If the request fails, the message
					// is dropped.
					api.getChat(TAG, topicId, new TopicFetchListener(this, data),
						new TopicFetchErrorListener(
								this));

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Response.Listener<JSONObject> createTopicListener(
			final JSONObject message) {
		return new TopicFetchListener(this,message);
	}

	/**
	 * Builds one MessageEntity from the data's type field (text, image, sticky, voice, add_user or
	 * kick_user) and inserts it at the end. A missing required key throws JSONException, which is
	 * caught here, so nothing is stored for that message.
	 */
	void saveMessage(final JSONObject data,final TopicEntity topicEntity){
		try{
			if(data == null){
				return;
			}
			MessageEntity messageEntity = new MessageEntity();
			String type = data.getString("type");

			TopicEntity storedTopic = conversationManager.getTopicEntityById(topicEntity.getTopicId());

			long notificationId = daoManager.getNotificationId(topicEntity.getTopicId());

			if(storedTopic == null){
				return;
			}

			// Stays empty when the sender has no userId, and an empty id later suppresses the
			// notification.
			String fromUserId = "";

			JSONObject from = data.getJSONObject("from");
			if (from.has("aliasId") ) {
				messageEntity.setFromAliasId(from.getString("aliasId"));
			}
			if(from.has("userId")){
				fromUserId = from.getString("userId");
				messageEntity.setFromUserId(fromUserId );
			}

			if (TextUtils.equals(type, "text")) {
				String userName = from.getString("fullname");
				String text = data.getString("text");
				String contentTitle = userName + ": " + text;
				messageEntity.setMessageId(data.getString("messageId"));
				messageEntity.setType("text");
				messageEntity.setText(text);

				if (data.has("textColor"))
					messageEntity.setTextColor(data.getString("textColor"));
				else
					messageEntity.setTextColor("000000");

				messageEntity.setFromUserId(fromUserId);
				messageEntity.setFromUserName(userName);
				// The timestamp is the local time the message was received, not a time carried in
				// the payload.
				messageEntity.setTimestamp(AppUtils.formatIsoTimestamp(System.currentTimeMillis()));
				messageEntity.setStatus(0);

				// Links the message by the stored topic's local id, not by the string topic id
				// from the payload.
				messageEntity.setTopicId(storedTopic.getId());

				// Notifies only for messages from another user, and the user id comparison ignores
				// case.
				if (!TextUtils.isEmpty(fromUserId)
						&& !fromUserId.equalsIgnoreCase(session.getUserId())) {
					showNotification(notificationId,storedTopic,fromUserId,text,contentTitle);
				}

			}else if(TextUtils.equals(type, "image")){
				String userName = from.getString("fullname");
				String contentTitle = String.format("%s sent an image", userName);
				String bigText = String.format("%s sent an image", userName);

				messageEntity.setMessageId(data.getString("messageId"));
				messageEntity.setType("image");
				messageEntity.setFromUserId(fromUserId);
				messageEntity.setFromUserName(userName);
				// Image messages need attachmentId, url, width and height. If any of them is
				// missing, the whole save is abandoned.
				messageEntity.setAttachmentId(data.getString("attachmentId"));
				messageEntity.setHeight(data.getInt("height"));

				messageEntity.setAttachmentUrl(data.getString("url"));
				messageEntity.setWidth(data.getInt("width"));
				messageEntity.setTimestamp(AppUtils.formatIsoTimestamp(System.currentTimeMillis()));
				messageEntity.setStatus(0);

				messageEntity.setTopicId(storedTopic.getId());

				if (!TextUtils.isEmpty(fromUserId)
						&& !fromUserId.equalsIgnoreCase(session.getUserId())) {
					showNotification(notificationId,storedTopic,fromUserId,bigText,contentTitle);
				}

			}else if(TextUtils.equals(type, "sticky")){
				String userName = from.getString("fullname");
				String contentTitle = String.format("%s sent a sticker", userName);
				String bigText = String.format("%s sent a sticker", userName);
				messageEntity.setMessageId(data.getString("messageId"));
				messageEntity.setFromUserId(fromUserId );
				messageEntity.setFromUserName(userName);
				messageEntity.setStickerId(data.getString("emojiId"));
				messageEntity.setType("sticky");
				messageEntity.setTimestamp(AppUtils.formatIsoTimestamp(System.currentTimeMillis()));
				messageEntity.setStatus(0);

				messageEntity.setTopicId(storedTopic.getId());

				if (!TextUtils.isEmpty(fromUserId )
						&& !fromUserId.equalsIgnoreCase(session.getUserId())) {
					showNotification(notificationId,storedTopic,fromUserId,bigText,contentTitle);
				}

			}else if(TextUtils.equals(type, "voice")){
				String userName = from.getString("fullname");
				String contentTitle = String.format("%s sent a voice message", userName);
				String bigText = String.format("%s sent a voice message", userName);
				messageEntity.setMessageId(data.getString("messageId"));
				messageEntity.setFromUserId(fromUserId);
				messageEntity.setFromUserName(userName);
				messageEntity.setType("voice");
				messageEntity.setAttachmentId(data.getString("attachmentId"));
				messageEntity.setAttachmentUrl(data.getString("url"));
				messageEntity.setLength(data.getLong("length"));
				messageEntity.setTimestamp(AppUtils.formatIsoTimestamp(System.currentTimeMillis()));
				messageEntity.setStatus(0);

				messageEntity.setTopicId(storedTopic.getId());

				if (!TextUtils.isEmpty(fromUserId)
						&& !fromUserId.equalsIgnoreCase(session.getUserId())) {
					showNotification(notificationId,storedTopic,fromUserId,bigText,contentTitle);
				}
			} else if (TextUtils.equals(type, "add_user")) {
				// When the current user is the one added, the app is told to subscribe to the
				// topic's path. No message is stored in that case, because messageId stays null.
				if (TextUtils.equals(data.getString("userId"),session.getUserId()) ) {
					broadcastMessage(ChatService.MSG_SUBSCRIBE, storedTopic.getPathSub(), null);
				}else{
					messageEntity.setText(data.getString("text"));
					messageEntity.setType(type);
					messageEntity.setTopicId(storedTopic.getId());
					// System messages without a messageId get an empty id so that they still pass
					// the null check below.
					if(data.has("messageId"))
						messageEntity.setMessageId(data.getString("messageId"));
					else
						messageEntity.setMessageId("");
				}
			}else if(TextUtils.equals(type, "kick_user")){
				if (TextUtils.equals(data.getString("userId"),session.getUserId())) {
					
					// When the current user is kicked, the unsubscribe broadcast also carries the
					// topic id as its second argument.
					broadcastMessage(ChatService.MSG_UNSUBSCRIBE, storedTopic.getPathSub(), topicEntity.getTopicId());
				}else{
					messageEntity.setText(data.getString("text"));
					messageEntity.setType(type);
					messageEntity.setTopicId(storedTopic.getId());
					if(data.has("messageId"))
						messageEntity.setMessageId(data.getString("messageId"));
					else
						messageEntity.setMessageId("");
				}
			}
			// A null id means the type was not recognized or the event concerned the current user.
			// An id that is already stored means a repeated delivery. In either case nothing is
			// inserted.
			if(messageEntity.getMessageId() == null || conversationManager.checkMessageExists(messageEntity.getMessageId()))
				return;
			messageEntityDao.insert(messageEntity);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	private Response.ErrorListener createErrorListener() {
		return new TopicFetchErrorListener(this);
	}

	/**
	 * Records the excerpt as a notification line and, if the topic has notifications enabled,
	 * starts building the visible notification.
	 */
	private void showNotification(final long notificationId,final TopicEntity topic,
								  final String fromUserId,String excerpt, final String title){
		// Nothing is recorded when a specific package is installed on the device or when the user
		// is currently viewing this topic.
		if(AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")
				|| TextUtils.equals(topic.getTopicId(), session.getActiveTopic())){
			return;
		}

		NotificationMessage notificationMessage = new NotificationMessage();

		// In group and clan topics the title replaces the excerpt, so the stored line includes the
		// sender's name (for text messages it reads "name: text").
		if (topic.getType().equalsIgnoreCase("group")
				|| topic.getType().equalsIgnoreCase("clan")) {
			excerpt = title;
		}

		notificationMessage.setMessage(excerpt);
		notificationMessage.setNotificationId(notificationId);

		// The line is saved even when the topic's notifications are turned off.
		daoManager.getNotificationMessageDao().insertOrReplace(notificationMessage);
		if(topic.getNotification())
			fetchAndNotify(notificationId,fromUserId,topic);
	}

	private void fetchAndNotify(final long notificationId, final String fromUserId,
			final TopicEntity topic) {
		final String topicId = topic.getTopicId();
		// This holder carries the bitmap from the load step to the display step, because the
		// middle step's own result is the message list.
		final Capture<Bitmap> bitmapSource = new Capture<>();
		if (!TextUtils.equals(fromUserId, session.getUserId())) {
			// onSuccessTask starts the message load only after a successful bitmap task.
			// BitmapLoader returns null instead of failing on I/O errors, so a missing image still
			// reaches the display step.
			Task.callInBackground(new BitmapLoader(this, topic))
					.onSuccessTask(new NotificationLoadContinuation(this, bitmapSource, topicId))
					.continueWith(
							new NotificationDisplayContinuation(this, notificationId, topicId, topic,
									bitmapSource), Task.UI_THREAD_EXECUTOR);
		}
	}

	Task<List<NotificationMessage>> loadNotifications(final String topicId) {
		return Task.callInBackground(new NotificationMessagesLoader(this, topicId));
	}

	/**
	 * Serves the image from the on-disk cache, keyed by the URL-safe Base64 of the URL bytes, or
	 * first downloads it under that same name. Either way it returns a copy decoded at reduced
	 * size.
	 */
	Bitmap downloadBitmap(final String url) throws IOException {
		File cacheFile = AppConfig.getCachedFile(context,
				Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		if (cacheFile == null) {
			// On a cache miss, 10-second connect and read timeouts limit the download, and
			// redirects are followed.
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setInstanceFollowRedirects(true);

			InputStream is = urlConnection.getInputStream();
			cacheFile = new File(AppConfig.cacheDir,
					Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
			OutputStream os = new FileOutputStream(cacheFile);
			// The streams and the connection are closed even if the copy fails, and the
			// IOException then goes to the caller.
			try {
				AppConfig.copyStream(is, os);
			} finally {
				os.close();
				is.close();
				urlConnection.disconnect();
			}
			return decodeSampledBitmap(cacheFile);
		} else {
			return decodeSampledBitmap(cacheFile);
		}
	}

	/**
	 * Decodes in two passes. A bounds-only pass reads the image size, then the real decode uses
	 * the largest power-of-two sample size that keeps both sides at or above 100 pixels. Returns
	 * null if the file cannot be opened.
	 */
	private static Bitmap decodeSampledBitmap(final File file) {
		int reqHeight = 100;
		int reqWidth = 100;
		Bitmap result = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(file), null, options);
			int inSampleSize = 1;

			int width = options.outWidth;
			int height = options.outHeight;

			// Example: 800x600 halves to 400x300 (sample 2), then to 200x150 (sample 4). Halving
			// again would give a height of 75, so 4 is used and the bitmap decodes at about
			// 200x150.
			while ((height / 2) >= reqHeight && (width / 2) >= reqWidth) {
				height /= 2;
				width /= 2;
				inSampleSize *= 2;
			}
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = inSampleSize;
			result = BitmapFactory.decodeStream(new FileInputStream(file), null, decodeOptions);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends a broadcast with a message type and up to two string arguments. arg3 is always null.
	 */
	private void broadcastMessage(int msgType, String arg1, String arg2)
	{
		Intent intent = new Intent("com.ralbetec.torderio.MESSAGE");
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(context.getPackageName());
		Bundle bundle = new Bundle();
		bundle.putInt("msgtype", msgType);
		bundle.putString("arg1", arg1);
		bundle.putString("arg2", arg2);
		bundle.putString("arg3", null);
		
		intent.putExtras(bundle);
		
		context.sendBroadcast(intent);
			
	}
}
