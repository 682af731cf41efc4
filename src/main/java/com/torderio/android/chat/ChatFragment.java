/*
 * Runs one chat conversation inside an overlay dialog: it builds the whole layout in code,
 * resolves the topic from its arguments (local database first, otherwise a network lookup by
 * topic, user or alias), loads the members to find the partner and any alias the user chats as,
 * then shows history from the local cache and fills gaps from the network. Outgoing text, likes,
 * stickers, photos and voice clips are rendered and stored at once with status 1, then published
 * by a broadcast intent to a messaging service; uploads run as background tasks whose
 * continuations update status on the UI thread. Package-visible methods such as
 * handleIncomingMessage, showSeenItem, markMessageSent and handleMessagesResponse take results
 * back in from helper classes built with this fragment. State shared by these paths includes
 * chatItems, currentSenderId, the oldest and newest message ids, pendingMessages and
 * insertPosition, all of it changed on the UI thread.
 */
package com.torderio.android.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torderio.android.chat.row.ActionMessageRenderer;
import com.torderio.android.chat.row.DividerRenderer;
import com.torderio.android.chat.row.ImageMessageRenderer;
import com.torderio.android.chat.row.MessageRenderer;
import com.torderio.android.chat.row.SeenRenderer;
import com.torderio.android.chat.row.StickerRenderer;
import com.torderio.android.chat.row.TextMessageItem;
import com.torderio.android.chat.row.VoiceMessageItem;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.sticker.CameraDialog;
import com.torderio.android.chat.sticker.ColorPickerPopup;
import com.torderio.android.chat.sticker.PhotoPickerFragment;
import com.torderio.android.chat.sticker.StickerPanel;
import com.torderio.android.chat.sticker.adapters.MixedItemAdapter;
import com.torderio.android.chat.model.Alias;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.mqtt.MessageJson;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.chat.widget.ConversationListView;
import com.torderio.android.chat.widget.ConversationListener;
import com.torderio.android.chat.widget.ScrollLoadListener;
import com.torderio.android.core.AvatarOverlayDialog;
import com.torderio.android.core.api.RalbetecApi;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog fragment that is its own text watcher, click and touch listener, conversation listener
 * and load-more listener, so one instance handles the input field, every button, the
 * hold-to-record voice button and scrolling to the top of the list.
 */
public class ChatFragment extends AvatarOverlayDialog implements TextWatcher,
		View.OnClickListener, View.OnTouchListener, ConversationListener,
		ScrollLoadListener.OnLoadMoreListener {

	/**
	 * Used as the request tag for every API call and handed to each sticker row.
	 */
	static final String TAG = ChatFragment.class.getSimpleName();
	private static final String BACKGROUND_COLOR = "#f4f4f6";
	private static final String DIVIDER_COLOR = "#e8eaf1";
	// UI
	private View divider;
	private RelativeLayout keyboardButton;
	private RelativeLayout stickerButton;
	private RelativeLayout photoButton;
	private RelativeLayout cameraButton;
	private RelativeLayout voiceButton;
	private RelativeLayout colorPickerButton;
	private ImageView closeButton;
	private ImageView infoButton;
	/**
	 * Its content description is the send mode, not only an accessibility label: "send" posts the
	 * typed text and anything else posts a like, and several methods switch it between the two.
	 */
	RelativeLayout sendLikeLayout;
	ImageView sendLikeIcon;
	RelativeLayout titleBar;
	EditText messageInput;
	TextView titleText;
	private ImageView textColorButton;
	private ConversationListView conversationListView;
	ProgressBar loadingProgress;
	ProgressBar loadMoreProgress;
	MixedItemAdapter messageAdapter;
	/**
	 * Shared by messageAdapter and conversationListView, so adding to or removing from it changes
	 * what both show; index 0 is the top, oldest row.
	 */
	List<MessageRenderer> chatItems = new ArrayList<MessageRenderer>();
	TopicEntity topic;
	private RalbetecApi apiClient;
	private String pageKey = "";
	/**
	 * Set by onLoadMore; while true, an empty cache page fetches older messages from the network,
	 * and showMessages updates oldestMessageId but not newestMessageId.
	 */
	boolean loadingMore = false;
	/**
	 * Before-cursor for older network pages, taken from the oldest message of the last shown
	 * batch.
	 */
	private String oldestMessageId = "";
	String newestMessageId = "";
	/**
	 * Sender of the previous row while history is being built, so showMessages adds a divider only
	 * where the sender changes.
	 */
	private String lastSenderId = "";
	/**
	 * Sender of the bottom-most message; decides whether live and sent messages start a new group
	 * and whether the button shows send or like.
	 */
	String currentSenderId = "";
	List<UserEntity> topicUsers;
	String myUserId;
	/**
	 * Non-null means the user speaks in this topic as an alias; rows from that alias are then
	 * drawn as the user's own and messages are published as alias messages.
	 */
	String myAliasId;
	/**
	 * The single "seen" row; showSeenItem removes and re-adds it so it stays the last item.
	 */
	SeenRenderer seenItem;
	/**
	 * Users who have seen the conversation; each id is kept once.
	 */
	List<String> seenUserIds = new ArrayList<String>();
	String topicId;
	Activity activity;
	private String chatUserId;
	/**
	 * Batch of history messages staged by showMessages and cleared at its end; addChatItem skips a
	 * message found here.
	 */
	private List<Message> pendingMessages = new ArrayList<Message>();
	/**
	 * Index in chatItems where the next history row goes; each inserted row or divider moves it
	 * one down, and it is reset to 0 after every batch.
	 */
	private int insertPosition = 0;
	/**
	 * Size of the last page read from the cache; a following network batch is inserted from this
	 * index.
	 */
	private int loadedCount = 0;
	/**
	 * Becomes true once the topic is known; until then send and like clicks are ignored, because
	 * the topic's publish path is needed. Volatile so a write from another thread is seen at once.
	 */
	volatile boolean ready = false;
	/**
	 * Offset of the next cached history page; onLoadMore raises it by 20.
	 */
	int loadOffset = 0;
	ConversationManager conversationManager;
	AppPreferences settings;
	DaoManager daoManager2;
	/**
	 * The other member of the conversation, found by resolveTopicUsers; the info button needs it
	 * to build its link.
	 */
	private UserEntity friend;

	private MainBroadcastReceiver messageReceiver;
	/**
	 * Keeps the message receiver from being registered twice.
	 */
	private boolean receiverRegistered = false;

	/**
	 * ARGB color applied to the input text and sent with each text message as hex.
	 */
	private int textColor;

	// Voice message
	private long voiceLength = 0;
	private long recordStartTime = 0;
	private long recordEndTime = 0;
	/**
	 * File the recorder writes to; an empty value means there is no clip to send.
	 */
	String voiceFilePath = "";
	/**
	 * Non-null only while a recording is set up or running.
	 */
	private MediaRecorder recorder = null;
	private TelephonyManager telephonyManager;
	/**
	 * Partial wake lock held only from a successful recorder start until stopRecording.
	 */
	private PowerManager.WakeLock wakeLock;

	private InputMethodManager inputMethodManager;
	/**
	 * Read once in onCreate; showKeyboard forces the soft keyboard only in landscape.
	 */
	private int orientation;

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		EventBus.getDefault().register(this);
	}

	/**
	 * The bundle is read in onActivityCreated: "topicId" opens an existing topic, otherwise
	 * "userId" or, failing that, "aliasId" starts a chat with that person.
	 */
	public static ChatFragment newInstance(Bundle args) {
		ChatFragment fragment = new ChatFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected View createContentView() {
		int buttonSize = DeviceUtils.dpToPx(context, 48);
		int buttonHeight = DeviceUtils.dpToPx(context, 36);
		int iconSize = DeviceUtils.dpToPx(context, 28);
		int padding = DeviceUtils.dpToPx(context, 8);

		RelativeLayout parent = new RelativeLayout(context);
		parent.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
		parent.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		closeButton = new ImageView(context);
		// RelativeLayout rules refer to sibling ids, so every view that another view is positioned
		// against gets an id first.
		DrawableUtils.setUniqueId(closeButton);
		DrawableUtils.setImageByName(closeButton, daoManager2,
				"btn_menu_close.png");
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				buttonSize, buttonHeight);
		lp.setMargins(padding, padding, 0, 0);
		closeButton.setLayoutParams(lp);
		closeButton.setClickable(true);
		closeButton.setOnClickListener(this);

		infoButton = new ImageView(context);
		DrawableUtils.setUniqueId(infoButton);
		DrawableUtils.setImageByName(infoButton, daoManager2,
				"btn_menu_info.png");
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				buttonSize, buttonHeight);
		lp2.setMargins(0, padding, padding, 0);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		infoButton.setLayoutParams(lp2);
		infoButton.setClickable(true);
		infoButton.setOnClickListener(this);

		divider = new View(context);
		DrawableUtils.setUniqueId(divider);
		divider.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DeviceUtils.dpToPx(context, 1));
		lp3.setMargins(0, padding, 0, 0);
		lp3.addRule(RelativeLayout.BELOW, closeButton.getId());
		divider.setLayoutParams(lp3);

		titleBar = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, iconSize);
		lp4.addRule(RelativeLayout.BELOW, divider.getId());
		titleBar.setLayoutParams(lp4);

		titleText = new TextView(context);
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp5.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText.setLayoutParams(lp5);
		titleText.setTextColor(ChatColors.parseColor("ffffff"));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		titleBar.addView(titleText);

		titleBar.setVisibility(View.VISIBLE);

		LinearLayout buttonBar = new LinearLayout(context);
		DrawableUtils.setUniqueId(buttonBar);
		buttonBar.setBackgroundColor(Color.WHITE);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams lpButtonBar = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpButtonBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonBar.setLayoutParams(lpButtonBar);

		keyboardButton = new RelativeLayout(context);
		LinearLayout.LayoutParams lpKeyboardButton = new LinearLayout.LayoutParams(
				0, buttonHeight, 1);
		keyboardButton.setLayoutParams(lpKeyboardButton);
		AppUtils.setBackgroundCompat(keyboardButton, AppUtils
				.createColorStateDrawable(Color.parseColor("#88C4EEFD")));
		ImageView keyboardIcon = new ImageView(context);
		DrawableUtils.setImageByName(keyboardIcon, daoManager2,
				"ic_chat_keyboard.png");
		RelativeLayout.LayoutParams lpKeyboardIcon = new RelativeLayout.LayoutParams(
				iconSize, iconSize);
		lpKeyboardIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
		keyboardIcon.setLayoutParams(lpKeyboardIcon);
		keyboardButton.setClickable(true);
		keyboardButton.setOnClickListener(this);
		keyboardButton.addView(keyboardIcon);

		stickerButton = new RelativeLayout(context);
		LinearLayout.LayoutParams lpStickerButton = new LinearLayout.LayoutParams(
				0, buttonHeight, 1);
		stickerButton.setLayoutParams(lpStickerButton);
		AppUtils.setBackgroundCompat(stickerButton, AppUtils
				.createColorStateDrawable(Color.parseColor("#88C4EEFD")));
		ImageView stickerIcon = new ImageView(context);
		DrawableUtils.setImageByName(stickerIcon, daoManager2,
				"com_torderio_ic_sticker.png");
		RelativeLayout.LayoutParams lpStickerIcon = new RelativeLayout.LayoutParams(
				iconSize, iconSize);
		lpStickerIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
		stickerIcon.setLayoutParams(lpStickerIcon);
		stickerButton.addView(stickerIcon);
		stickerButton.setClickable(true);
		stickerButton.setOnClickListener(this);

		photoButton = new RelativeLayout(context);
		LinearLayout.LayoutParams lpPhotoButton = new LinearLayout.LayoutParams(
				0, buttonHeight, 1);
		photoButton.setLayoutParams(lpPhotoButton);
		AppUtils.setBackgroundCompat(photoButton, AppUtils
				.createColorStateDrawable(Color.parseColor("#88C4EEFD")));
		ImageView photoIcon = new ImageView(context);
		DrawableUtils.setImageByName(photoIcon, daoManager2,
				"com_torderio_ic_photo.png");
		RelativeLayout.LayoutParams lpPhotoButtonIcon = new RelativeLayout.LayoutParams(
				iconSize, iconSize);
		lpPhotoButtonIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
		photoIcon.setLayoutParams(lpPhotoButtonIcon);
		photoButton.addView(photoIcon);
		photoButton.setClickable(true);
		photoButton.setOnClickListener(this);

		cameraButton = new RelativeLayout(context);
		LinearLayout.LayoutParams lpCaptureButton = new LinearLayout.LayoutParams(
				0, buttonHeight, 1);
		cameraButton.setLayoutParams(lpCaptureButton);
		AppUtils.setBackgroundCompat(cameraButton, AppUtils
				.createColorStateDrawable(Color.parseColor("#88C4EEFD")));
		ImageView cameraIcon = new ImageView(context);
		DrawableUtils.setImageByName(cameraIcon, daoManager2,
				"com_torderio_ic_camera.png");
		RelativeLayout.LayoutParams lpCameraButtonIcon = new RelativeLayout.LayoutParams(
				iconSize, iconSize);
		lpCameraButtonIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
		cameraIcon.setLayoutParams(lpCameraButtonIcon);
		cameraButton.addView(cameraIcon);
		cameraButton.setClickable(true);
		cameraButton.setOnClickListener(this);

		voiceButton = new RelativeLayout(context);
		LinearLayout.LayoutParams lpVoiceButton = new LinearLayout.LayoutParams(
				0, buttonHeight, 1);
		voiceButton.setLayoutParams(lpVoiceButton);
		AppUtils.setBackgroundCompat(voiceButton, AppUtils
				.createColorStateDrawable(Color.parseColor("#88C4EEFD")));
		ImageView voiceIcon = new ImageView(context);
		DrawableUtils.setImageByName(voiceIcon, daoManager2,
				"com_torderio_ic_voice.png");
		RelativeLayout.LayoutParams lpVoiceIcon = new RelativeLayout.LayoutParams(
				iconSize, iconSize);
		lpVoiceIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
		voiceIcon.setLayoutParams(lpVoiceIcon);
		voiceButton.addView(voiceIcon);
		voiceButton.setClickable(true);
		// The voice button uses a touch listener instead of a click listener: pressing starts
		// recording and releasing stops it and sends the clip.
		voiceButton.setOnTouchListener(this);

		buttonBar.addView(keyboardButton);
		buttonBar.addView(stickerButton);
		buttonBar.addView(photoButton);
		buttonBar.addView(cameraButton);
		buttonBar.addView(voiceButton);

		LinearLayout inputBar = new LinearLayout(context);
		DrawableUtils.setUniqueId(inputBar);
		inputBar.setBackgroundColor(Color.WHITE);
		inputBar.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams lpInputWrapper = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpInputWrapper.addRule(RelativeLayout.ABOVE,
				buttonBar.getId());
		inputBar.setLayoutParams(lpInputWrapper);

		colorPickerButton = new RelativeLayout(context);
		LinearLayout.LayoutParams lpColor = new LinearLayout.LayoutParams(
				buttonSize, buttonHeight);
		colorPickerButton.setLayoutParams(lpColor);
		AppUtils.setBackgroundCompat(colorPickerButton, AppUtils
				.createColorStateDrawable(Color.parseColor("#88C4EEFD")));
		textColorButton = new ImageView(context);
		DrawableUtils.setImageByName(textColorButton, daoManager2,
				"com_torderio_ic_chat_text_black.png");
		RelativeLayout.LayoutParams lpColorIcon = new RelativeLayout.LayoutParams(
				iconSize, iconSize);
		lpColorIcon.addRule(RelativeLayout.CENTER_IN_PARENT);

		textColorButton.setLayoutParams(lpColorIcon);
		colorPickerButton.addView(textColorButton);
		colorPickerButton.setClickable(true);
		colorPickerButton.setOnClickListener(this);

		messageInput = new EditText(context);
		DrawableUtils.setBackgroundCompat(messageInput, null);
		messageInput.setTextColor(Color.BLACK);
		messageInput.setTextSize(13);
		messageInput.setHint(daoManager2
				.getStringByKey("write_a_message", language));
		messageInput.setHintTextColor(Color.parseColor("#d8d8d8"));
		messageInput.setGravity(Gravity.CLIP_VERTICAL);

		LinearLayout.LayoutParams lpInput = new LinearLayout.LayoutParams(0,
				buttonHeight, 1);
		messageInput.setLayoutParams(lpInput);
		messageInput.addTextChangedListener(this);
		// Stays disabled until handleMessagesResponse runs, so nothing can be typed before the
		// first history response arrives.
		messageInput.setEnabled(false);

		sendLikeLayout = new RelativeLayout(context);
		sendLikeLayout.setLayoutParams(new LinearLayout.LayoutParams(buttonSize,
				buttonHeight));
		AppUtils.assignViewId(sendLikeLayout);
		AppUtils.setBackgroundCompat(sendLikeLayout, AppUtils
				.createColorStateDrawable(Color.parseColor("#88C4EEFD")));
		sendLikeIcon = new ImageView(context);
		DrawableUtils.setImageByName(sendLikeIcon, daoManager2,
				"ic_chat_like.png");
		RelativeLayout.LayoutParams sendLikeLayoutParams = new RelativeLayout.LayoutParams(
				iconSize, iconSize);
		sendLikeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		sendLikeIcon.setLayoutParams(sendLikeLayoutParams);
		// Starts in like mode; afterTextChanged and the incoming and history paths switch it to
		// "send".
		sendLikeLayout.setContentDescription("like");
		sendLikeLayout.addView(sendLikeIcon);
		sendLikeLayout.setClickable(true);
		sendLikeLayout.setOnClickListener(this);

		inputBar.addView(colorPickerButton);
		inputBar.addView(messageInput);
		inputBar.addView(sendLikeLayout);

		View divider1 = new View(context);
		DrawableUtils.setUniqueId(divider1);
		divider1.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DeviceUtils.dpToPx(context, 1));
		lp6.addRule(RelativeLayout.ABOVE, inputBar.getId());
		divider1.setLayoutParams(lp6);

		RelativeLayout listWrapper = new RelativeLayout(context);
		listWrapper.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp7.addRule(RelativeLayout.BELOW, divider.getId());
		// Between the divider under the top row and the divider over the input bar, so the list
		// never overlaps the controls.
		lp7.addRule(RelativeLayout.ABOVE, divider1.getId());
		listWrapper.setLayoutParams(lp7);

		loadingProgress = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		loadingProgress.setIndeterminate(true);
		RelativeLayout.LayoutParams ll5 = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPx(context, 24), DeviceUtils.dpToPx(context, 24));
		ll5.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingProgress.setLayoutParams(ll5);
		// Shown until handleMessagesResponse hides it.
		loadingProgress.setVisibility(View.VISIBLE);

		RelativeLayout headerLayout = new RelativeLayout(context);
		AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		headerLayout.setLayoutParams(headerParams);
		loadMoreProgress = new ProgressBar(context);
		RelativeLayout.LayoutParams loadMoreParams = new RelativeLayout.LayoutParams(
				AppUtils.dpToPx(context, 14), AppUtils.dpToPx(context, 14));
		loadMoreParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		loadMoreParams.topMargin = AppUtils.dpToPx(context, 2);
		loadMoreParams.bottomMargin = AppUtils.dpToPx(context, 2);
		loadMoreProgress.setLayoutParams(loadMoreParams);
		// Shown only while onLoadMore fetches an older page.
		loadMoreProgress.setVisibility(View.GONE);
		headerLayout.addView(loadMoreProgress);

		conversationListView = new ConversationListView(context);
		conversationListView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		conversationListView.setCacheColorHint(Color.TRANSPARENT);
		conversationListView.setClipToPadding(false);
		// Rows stack from the bottom and transcript mode scrolls to new rows only when the list is
		// already at the bottom, so the newest message stays in view without pulling the reader
		// away from older ones.
		conversationListView.setStackFromBottom(true);
		conversationListView
				.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		// Added before setAdapter, which older platform list views require for header views.
		conversationListView.addHeaderView(headerLayout);
		conversationListView.setAdapter(messageAdapter);
		// The list view gets the same chatItems list as the adapter, so addItem and direct list
		// changes stay in step.
		conversationListView.setItems(chatItems);
		conversationListView.setConversationListener(this);
		conversationListView.setOnScrollListener(
				new ScrollLoadListener(this));

		listWrapper.addView(loadingProgress);
		listWrapper.addView(conversationListView);

		parent.addView(closeButton);
		parent.addView(infoButton);
		parent.addView(divider);
		parent.addView(buttonBar);
		parent.addView(inputBar);
		parent.addView(divider1);
		parent.addView(listWrapper);
		// Added last so the title bar draws over the top of the list.
		parent.addView(titleBar);

		// Load last chosen text color
		String lastColor = settings.getChatTextColor();
		if (lastColor.equalsIgnoreCase("black")) {
			textColor = ChatColors.parseColor("000000");
			DrawableUtils.setImageByName(textColorButton, daoManager2,
					"com_torderio_ic_chat_text_black.png");
		} else if (lastColor.equalsIgnoreCase("blue")) {
			textColor = ChatColors.parseColor("0000cc");
			DrawableUtils.setImageByName(textColorButton, daoManager2,
					"com_torderio_ic_chat_text_blue.png");
		} else if (lastColor.equalsIgnoreCase("green")) {
			textColor = ChatColors.parseColor("009900");
			DrawableUtils.setImageByName(textColorButton, daoManager2,
					"com_torderio_ic_chat_text_green.png");
		} else if (lastColor.equalsIgnoreCase("red")) {
			textColor = ChatColors.parseColor("d81e3d");
			DrawableUtils.setImageByName(textColorButton, daoManager2,
					"com_torderio_ic_chat_text_red.png");
		} else if (lastColor.equalsIgnoreCase("yellow")) {
			textColor = ChatColors.parseColor("f59105");
			DrawableUtils.setImageByName(textColorButton, daoManager2,
					"com_torderio_ic_chat_text_yellow.png");
		} else if (lastColor.equalsIgnoreCase("purple")) {
			textColor = ChatColors.parseColor("9900cc");
			DrawableUtils.setImageByName(textColorButton, daoManager2,
					"com_torderio_ic_chat_text_purple.png");
		}

		return parent;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getArguments() must be non-null here, so the fragment has to be created through
		// newInstance or given arguments.
		topicId = getArguments().getString("topicId");

		if (!TextUtils.isEmpty(topicId)) {
			openTopic(topicId);
		} else {
			chatUserId = getArguments().getString("userId");
			if (chatUserId == null) {
				AppLog.debug(context, "Alias chat");
				chatUserId = getArguments().getString("aliasId");
				apiClient.getAliasChat(TAG, chatUserId, chatInfoListener,
						chatInfoErrorListener);
			} else {
				AppLog.debug(context, "user chat");
				apiClient.getUserChat(TAG, chatUserId, chatInfoListener,
						chatInfoErrorListener);
			}
		}

		configManager.setCurrentScreen("conversation");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orientation = AppUtils.getScreenOrientation(context);
		daoManager2 = DaoManager.getInstance(context);
		apiClient = RalbetecApi.getInstance().init(context);
		messageAdapter = new MixedItemAdapter(context, chatItems);
		conversationManager = ConversationManager.getInstance(context);
		settings = AppPreferences.getInstance().init(context);
		myUserId = settings.getUserId();
		registerMessageReceiver();
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Listens for call state so a ringing or active call stops a recording in progress.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running during a recording even if the screen turns
		// off.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundRecorder");
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		messageAdapter = new MixedItemAdapter(context, chatItems);
	}

	@Override
	public final void onResume() {
		super.onResume();

		if (!TextUtils.isEmpty(topicId)) {
			settings.setActiveTopic(topicId);

			if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
				Intent i = new Intent("com.torderio.android.currentActiveTopic");
				i.setPackage("com.ralbetec.torderio");
				i.putExtra("topicId", topicId);
				context.sendBroadcast(i);
			}

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			long notificationId = daoManager2.getNotificationId(topicId);
			// Zero from getNotificationId means no notification is stored for this topic.
			if (notificationId != 0) {
				daoManager2.getNotificationDao().deleteByKey(notificationId);
				daoManager2.getNotificationMessageDao().deleteByKeyInTx(
						daoManager2.getMessageIdByNotificationId(notificationId));
				// The stored id is a long but the notification manager takes an int, so the id is
				// cast.
				notificationManager.cancel((int) notificationId);
			}
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		settings.setActiveTopic("");

		if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
			Intent i = new Intent("com.torderio.android.currentActiveTopic");
			i.setPackage("com.ralbetec.torderio");
			i.putExtra("topicId", "");
			context.sendBroadcast(i);
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(messageReceiver);
		receiverRegistered = false;
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment dialog = null;
		if ((dialog = getFragmentManager().findFragmentByTag("sticker")) != null) {
			transaction.remove(dialog);
		}
		if ((dialog = getFragmentManager().findFragmentByTag("photoPickerFragment")) != null) {
			transaction.remove(dialog);
		}
		if ((dialog = getFragmentManager().findFragmentByTag("camera")) != null) {
			transaction.remove(dialog);
		}

		if (v == closeButton) {
			transaction.commit();
			dismiss();
		} else if (v == infoButton) {
			transaction.commit();
			// With a topic, a clan topic opens the clan screen of the companion package and any
			// other topic opens the partner's alias or user screen; each link carries the access
			// token and the current user id.
			if (!TextUtils.isEmpty(topicId)) {
				if (topic.getType().equals("clan")) {
					if (AppUtils.isPackageInstalled(context,
							"com.ralbetec.torderio")) {
						// Each value is URI-encoded because topic names can contain characters
						// such as & or = that would break the query string.
						String uri = String.format(
								"torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s",
								Uri.encode(topic.getTopicId()), Uri.encode(topic.getName()),
								Uri.encode(sessionManager.getAccessToken()), Uri.encode(myUserId));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(uri));
						intent.setPackage("com.ralbetec.torderio");
						startActivity(intent);
					} else {
						AppUtils.openTorderioWebsite(context);
					}
				} else {
					AppLog.debug("is topic, not type clan, type = "
							+ topic.getType());
					if (AppUtils.isPackageInstalled(context,
							"com.ralbetec.torderio")) {
						String uri = "";
						if (friend != null) {
							if (friend.getAliasId() != null) {
								uri = String
										.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
												friend.getAliasId(),
												topic.getName(),
												sessionManager.getAccessToken(),
												myUserId);
							} else {
								uri = String
										.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
												friend.getUserId(),
												topic.getName(),
												sessionManager.getAccessToken(),
												myUserId);
							}
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(uri));
						intent.setPackage("com.ralbetec.torderio");
						startActivity(intent);
					} else {
						AppUtils.openTorderioWebsite(context);
					}
				}
			} else {
				// Without a topic id the chat was opened for a user or an alias, and the link type
				// follows which argument was used.
				if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
					// The partner is known once the chat's users are in.
					if (friend == null) {
						return;
					}
					String uri;
					// Example: opened with userId "u1", chatUserId is "u1" and matches the
					// argument, so a user link is built; opened with only aliasId,
					// getString("userId") returns null, equals is false and an alias link is
					// built.
					if (chatUserId.equals(getArguments().getString("userId"))) {
						uri = String
								.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
										friend.getUserId(),
										friend.getDisplayName(),
										sessionManager.getAccessToken(), myUserId);
					} else {
						uri = String
								.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
										friend.getAliasId(),
										friend.getDisplayName(),
										sessionManager.getAccessToken(), myUserId);
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(uri));
					intent.setPackage("com.ralbetec.torderio");
					startActivity(intent);
				} else {
					AppUtils.openTorderioWebsite(context);
				}
			}

		} else if (v == keyboardButton) {
			transaction.commit();
			showKeyboard();
		} else if (v == stickerButton) {
			StickerPanel stickerPanel = StickerPanel.newInstance(null);
			stickerPanel.show(transaction, "sticker");
		} else if (v == colorPickerButton) {
			ColorPickerPopup colorPicker = new ColorPickerPopup(context);
			colorPicker.showAtLocation(colorPickerButton, Gravity.NO_GRAVITY, 0, 0);

		} else if (v == photoButton) {
			PhotoPickerFragment photoPicker = new PhotoPickerFragment();
			photoPicker.show(transaction, "photoPickerFragment");
		} else if (v == cameraButton) {
			CameraDialog cameraDialog = CameraDialog
					.newInstance(settings.isChatFrontCamera());
			cameraDialog.show(transaction, "camera");
		} else if (v == sendLikeLayout) {
			transaction.commit();
			// Sending before the topic is known would read its publish path from a null topic.
			if (!ready) {
				return;
			}

			// "send" posts the typed text; any other mode posts a like as a text message with
			// fixed text.
			if (sendLikeLayout.getContentDescription().equals("send")) {
				if (TextUtils.isEmpty(messageInput.getText().toString())) {
					return;
				} else {
					TextMessage message = new TextMessage();
					boolean isAlias = applySender(message);
					message.setType("text");
					message.setTimestamp(AppUtils
							.formatIsoTimestamp(System.currentTimeMillis()));
					message.setMessageId(MessageJson.generateId());
					message.setStatus(1);
					MessageRenderer textRenderer = null;

					int color = ChatColors.parseColor("1d67f1");
					boolean isGrouped = false;
					// When the bottom message is not the user's own, a divider is added and the
					// new row is marked as the first of its group, and currentSenderId becomes the
					// user so the next message joins that group.
					if (isSenderChanged()) {
						isGrouped = true;
						currentSenderId = settings.getUserId();
						DividerRenderer dividerRenderer = new DividerRenderer(
								context);
						chatItems.add(dividerRenderer);
					}

					if (sendLikeLayout.getContentDescription().equals("send")) {
						// Trailing whitespace is removed, so "hi  \n" is sent as "hi"; leading
						// spaces are kept.
						message.setText(messageInput.getText().toString()
								.replaceAll("\\s+$", ""));
						// Integer.toHexString of an opaque ARGB color gives eight hex digits, and
						// substring(2) drops the alpha pair: 0xFF0000CC becomes "ff0000cc" and
						// then "0000cc".
						String hexColor = Integer.toHexString(textColor);
						hexColor = hexColor.substring(2, hexColor.length());
						message.setTextColor(hexColor);
						textRenderer = new TextMessageItem(context, message,
								color, isGrouped, true, daoManager2);
					} else {
						message.setText("(V)");
						textRenderer = new TextMessageItem(context, message,
								color, isGrouped, true, daoManager2);
					}

					// Shows the row and stores it with status 1 before publishing, so the message
					// stays in the list whatever the send result is.
					addChatItem(textRenderer, true);

					broadcastMessage(topic.getPathPub(), MessageJson
							.toTextJson(message, topic.getTopicId(), isAlias),
							message.getMessageId());
					// Clearing the input makes afterTextChanged run again and update the send or
					// like mode.
					messageInput.setText("");
				}
			} else {
				TextMessage message = new TextMessage();
				boolean isAlias = applySender(message);
				message.setType("text");
				message.setTimestamp(AppUtils
						.formatIsoTimestamp(System.currentTimeMillis()));
				message.setMessageId(MessageJson.generateId());
				message.setStatus(1);
				message.setText("(V)");

				int color = ChatColors.parseColor("1d67f1");
				boolean isGrouped = false;

				if (isSenderChanged()) {
					isGrouped = true;
					currentSenderId = settings.getUserId();
					DividerRenderer dividerRenderer = new DividerRenderer(
							context);
					chatItems.add(dividerRenderer);
				}

				TextMessageItem like = new TextMessageItem(context, message,
						color, isGrouped, true, daoManager2);

				addChatItem(like, true);

				broadcastMessage(topic.getPathPub(), MessageJson
						.toTextJson(message, topic.getTopicId(), isAlias),
						message.getMessageId());
				messageInput.setText("");
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (this.recorder == null) {
				startRecording();
			}

			recordStartTime = System.currentTimeMillis() / 1000;
			v.setBackgroundColor(Color.parseColor("#88C4EEFD"));
			return true;
		case MotionEvent.ACTION_UP:
			stopRecording();
			v.setBackgroundColor(ChatColors.parseColor("ffffff"));
			recordEndTime = System.currentTimeMillis() / 1000;
			// Both times are truncated to whole seconds before subtracting: pressed at 100.9 s and
			// released at 103.2 s gives 103 - 100 = 3.
			voiceLength = recordEndTime - recordStartTime;
			// The path is cleared when the recording did not start or stopped with no sound.
			if (!TextUtils.isEmpty(voiceFilePath)) {
				sendVoiceMessage();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			stopRecording();
			v.setBackgroundColor(ChatColors.parseColor("ffffff"));
			return true;
		default:
			return false;
		}
	}

	/**
	 * Positions 0 to 5 of the color picker map to a color, an icon and a saved name that
	 * createContentView and restoreTextColor read back; any other position leaves the color
	 * unchanged but still applies it to the input.
	 */
	public void onEventMainThread(Event.TextColorSelectEvent event) {
		switch (event.getPosition()) {
		case 0:
			textColor = ChatColors.parseColor("000000");
			textColorButton
					.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
							.getImageByName("com_torderio_ic_chat_text_black.png")));
			settings.setChatTextColor("black");
			break;
		case 1:
			textColor = ChatColors.parseColor("0000cc");
			textColorButton
					.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
							.getImageByName("com_torderio_ic_chat_text_blue.png")));
			settings.setChatTextColor("blue");
			break;
		case 2:
			textColor = ChatColors.parseColor("009900");
			textColorButton
					.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
							.getImageByName("com_torderio_ic_chat_text_green.png")));
			settings.setChatTextColor("green");
			break;
		case 3:
			textColor = ChatColors.parseColor("d81e3d");
			textColorButton
					.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
							.getImageByName("com_torderio_ic_chat_text_red.png")));
			settings.setChatTextColor("red");
			break;
		case 4:
			textColor = ChatColors.parseColor("f59105");
			textColorButton
					.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
							.getImageByName("com_torderio_ic_chat_text_yellow.png")));
			settings.setChatTextColor("yellow");
			break;
		case 5:
			textColor = ChatColors.parseColor("9900cc");
			textColorButton
					.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
							.getImageByName("com_torderio_ic_chat_text_purple.png")));
			settings.setChatTextColor("purple");
			break;
		}

		messageInput.setTextColor(textColor);
	}

	/**
	 * The event carries a MediaStore image id, turned into a content URI and sent through the
	 * load, upload and send chain of loadImageTask.
	 */
	public void onEventMainThread(Event.SelectPhotoEvent event) {
		Uri uri = ContentUris.withAppendedId(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, event.getId());
		ContentResolver resolver = activity.getContentResolver();
		loadImageTask(resolver, uri);
	}

	/**
	 * Builds a sticker message from the chosen sticker id, shows and stores it, then publishes it
	 * right away, as stickers need no upload.
	 */
	public void onEventMainThread(Event.StickerClickEvent event) {
		StickerMessage message = new StickerMessage(event.getStickerId());
		boolean isAlias = applySender(message);
		message.setType("sticky");
		message.setTimestamp(AppUtils.formatIsoTimestamp(System
				.currentTimeMillis()));
		message.setMessageId(MessageJson.generateId());
		message.setStatus(1);
		MessageRenderer stickerRenderer = null;

		boolean isGrouped = false;
		if (isSenderChanged()) {
			isGrouped = true;
			currentSenderId = settings.getUserId();
			DividerRenderer dividerRenderer = new DividerRenderer(context);
			chatItems.add(dividerRenderer);
		}

		stickerRenderer = new StickerRenderer(context, message, TAG,
				ChatColors.parseColor("1d67f1"), isGrouped, true);

		addChatItem(stickerRenderer, true);

		broadcastMessage(topic.getPathPub(), MessageJson.toStickerJson(message,
				topic.getTopicId(), isAlias), message.getMessageId());
	}

	/**
	 * Sets a failed message back to status 1 with a fresh timestamp and publishes it again under
	 * its existing id, so the row and stored copy are reused instead of duplicated.
	 */
	public void onEventMainThread(Event.ResendMessageEvent event) {
		String type = event.getMessage().getType();
		boolean isAlias = (myAliasId != null);
		if (type.equalsIgnoreCase("text")) {
			TextMessage message = (TextMessage) event.getMessage();
			message.setStatus(1);
			message.setTimestamp(AppUtils.formatIsoTimestamp(System
					.currentTimeMillis()));

			broadcastMessage(
					topic.getPathPub(),
					MessageJson.toTextJson(message, topic.getTopicId(), isAlias),
					event.getMessage().getMessageId());
		} else if (type.equalsIgnoreCase("image")) {
			final ImageMessage imageMessage = (ImageMessage) event.getMessage();
			imageMessage.setStatus(1);
			imageMessage.setTimestamp(AppUtils.formatIsoTimestamp(System
					.currentTimeMillis()));
			messageAdapter.notifyDataSetChanged();
			// An image without a local file but with a server URL was already uploaded, so only
			// the publish is repeated; with a local file the upload runs again and
			// handleImageUpload finishes the send on the UI thread.
			if (imageMessage.getLocalPath() == null
					|| TextUtils.isEmpty(imageMessage.getLocalPath())) {
				if (imageMessage.getUrl() != null
						&& !TextUtils.isEmpty(imageMessage.getUrl())) {
					imageMessage.setLocalBitmap(null);
					imageMessage.setLocalPath("");
					imageMessage.setStatus(1);
					conversationManager.updateImageMessage(imageMessage);
					boolean aliasSender = (myAliasId != null);
					broadcastMessage(
							topic.getPathPub(),
							MessageJson.toImageJson(imageMessage,
									topic.getTopicId(), aliasSender),
							imageMessage.getMessageId());
				}
			} else {
				Task<String> uploadImageTask = uploadImage(
						imageMessage.getLocalPath(), "image",
						settings.getAccessToken(), topic.getTopicId());
				uploadImageTask.continueWith(new Continuation<String, Object>() {

					@Override
					public Object then(Task<String> task) throws Exception {
						String response = task.getResult();
						handleImageUpload(response, imageMessage);
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
			}
		} else if (type.equalsIgnoreCase("sticky")) {
			StickerMessage stickyMessage = (StickerMessage) event.getMessage();
			stickyMessage.setStatus(1);
			stickyMessage.setTimestamp(AppUtils.formatIsoTimestamp(System
					.currentTimeMillis()));
			broadcastMessage(
					topic.getPathPub(),
					MessageJson.toStickerJson(stickyMessage,
							topic.getTopicId(), isAlias),
					event.getMessage().getMessageId());
		} else if (type.equalsIgnoreCase("voice")) {
			VoiceMessage voiceMessage = (VoiceMessage) event.getMessage();
			voiceMessage.setStatus(1);
			voiceMessage.setTimestamp(AppUtils.formatIsoTimestamp(System
					.currentTimeMillis()));
			broadcastMessage(
					topic.getPathPub(),
					MessageJson.toVoiceJson(voiceMessage, topic.getTopicId(),
							isAlias), event.getMessage().getMessageId());
		}
		messageAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs the stored delete before touching the list, so the row disappears only after the
	 * database call has finished.
	 */
	public void onEventMainThread(final Event.DeleteMessageEvent event) {
		// The stored message goes in the background; the shown list changes on the UI thread,
		// which reads it.
		Task<Object> deleteTask = Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				conversationManager.deleteMessage(event.getMessage().getMessageId());
				return null;
			}
		});
		
		deleteTask.continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {
				Iterator<MessageRenderer> iterator = chatItems.iterator();
				MessageRenderer renderer;
				while (iterator.hasNext()) {
					renderer = iterator.next();
					if (event.getMessage().getMessageId()
							.equalsIgnoreCase(renderer.getMessage().getMessageId())) {
						// Breaking right after removing from the list itself keeps the iterator
						// from being advanced over a changed list; only the first matching row is
						// removed.
						chatItems.remove(renderer);
						break;
					}
				}
				messageAdapter.notifyDataSetChanged();
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Hides the connection banner three seconds later; a Handler made with no looper runs on the
	 * calling thread's looper, so this must be called from a thread that has one, such as the UI
	 * thread.
	 */
	void hideConnectionBannerLater() {
		Handler handler = new Handler();
		Runnable runnable = new HideConnectionBannerRunnable(this);

		// In case there's already something. Start from scratch.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 3 * 1000);
	}

	/**
	 * Listens for the message action; publish and subscribe requests are sent with this same
	 * action and carry a msgtype extra.
	 */
	private void registerMessageReceiver() {
		if (!receiverRegistered) {
			messageReceiver = new ChatBroadcastReceiver(this);
			context.registerReceiver(messageReceiver, new IntentFilter(
					"com.ralbetec.torderio.MESSAGE"));
			receiverRegistered = true;
		}
	}

	/**
	 * Turns a received JSON message into a row at the bottom of the list. The sender id is the
	 * user id, or the alias id when none is given; if neither, the name or a type-specific field
	 * is missing, a JSONException drops the message. Rows get the local receive time and status 0
	 * and are not stored. An unknown type adds at most the divider.
	 */
	void handleIncomingMessage(JSONObject message) {
		try {
			String type = message.getString("type");
			String userId = "";
			JSONObject from = message.getJSONObject("from");
			if (from.has("userId")) {
				userId = from.getString("userId");
			} else {
				userId = from.getString("aliasId");
			}

			String name = from.getString("fullname");

			boolean isGrouped = false;
			// Example: with currentSenderId "a", a message from "b" adds a divider and starts a
			// group, and a further message from "b" is added without one.
			if (!TextUtils.equals(userId, currentSenderId)) {
				isGrouped = true;
				currentSenderId = userId;
				DividerRenderer dividerRenderer = new DividerRenderer(context);
				chatItems.add(dividerRenderer);
			}

			if (TextUtils.equals(type, "text")) {
				TextMessage textMessage = new TextMessage();
				textMessage.setText(message.getString("text"));
				if (message.has("textColor")) {
					textMessage.setTextColor(message.getString("textColor"));
				} else {
					textMessage.setTextColor("000000");
				}
				textMessage.setFromUserId(userId);
				textMessage.setFromUserName(name);
				textMessage.setType("text");
				textMessage.setTimestamp(AppUtils.formatIsoTimestamp(System
						.currentTimeMillis()));
				textMessage.setStatus(0);

				TextMessageItem textItem = new TextMessageItem(context,
						textMessage, ChatColors.parseColor("8E8E93"), isGrouped,
						false, daoManager2);

				addChatItem(textItem, false);
			} else if (TextUtils.equals(type, "sticky")) {
				StickerMessage stickyMessage = new StickerMessage();
				stickyMessage.setFromUserId(userId);
				stickyMessage.setFromUserName(name);
				stickyMessage.setStickerId(message.getString("emojiId"));
				stickyMessage.setType("sticky");
				stickyMessage.setTimestamp(AppUtils.formatIsoTimestamp(System
						.currentTimeMillis()));
				stickyMessage.setStatus(0);

				StickerRenderer stickyRenderer = new StickerRenderer(context,
						stickyMessage, TAG, ChatColors.parseColor("8E8E93"),
						isGrouped, false);

				addChatItem(stickyRenderer, false);
			} else if (TextUtils.equals(type, "image")) {
				ImageMessage imageMessage = new ImageMessage();
				imageMessage.setFromUserId(userId);
				imageMessage.setFromUserName(name);
				imageMessage.setAttachmentId(message.getString("attachmentId"));
				imageMessage.setHeight(message.getInt("height"));
				imageMessage.setThumb(message.getString("thumb"));
				imageMessage.setUrl(message.getString("url"));
				imageMessage.setWidth(message.getInt("width"));
				imageMessage.setType("image");
				imageMessage.setTimestamp(AppUtils.formatIsoTimestamp(System
						.currentTimeMillis()));
				imageMessage.setStatus(0);

				ImageMessageRenderer imageRenderer = new ImageMessageRenderer(
						activity, imageMessage, ChatColors.parseColor("8E8E93"),
						isGrouped, false);

				addChatItem(imageRenderer, false);
			} else if (TextUtils.equals(type, "voice")) {
				VoiceMessage voiceMessage = new VoiceMessage();
				voiceMessage.setFromUserId(userId);
				voiceMessage.setFromUserName(name);
				voiceMessage.setAttachmentId(message.getString("attachmentId"));
				voiceMessage.setUrl(message.getString("url"));
				voiceMessage.setLength(message.getLong("length"));
				voiceMessage.setType("voice");
				voiceMessage.setTimestamp(AppUtils.formatIsoTimestamp(System
						.currentTimeMillis()));
				voiceMessage.setStatus(0);

				VoiceMessageItem voiceRenderer = new VoiceMessageItem(activity,
						voiceMessage, ChatColors.parseColor("8E8E93"), isGrouped,
						false);

				addChatItem(voiceRenderer, false);
			}

			// The button shows send when the bottom message is the user's own, compared by alias
			// id when the topic has an alias, and like otherwise.
			if (topic.getAliasId() != null) {
				if (currentSenderId.equals(topic.getAliasId())) {
					sendLikeIcon
							.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
									.getImageByName("com_torderio_ic_send.png")));
					sendLikeLayout.setContentDescription("send");
				} else {
					sendLikeIcon
							.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
									.getImageByName("ic_chat_like.png")));
					sendLikeLayout.setContentDescription("like");
				}
			} else {
				if (currentSenderId.equals(settings.getUserId())) {
					sendLikeIcon
							.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
									.getImageByName("com_torderio_ic_send.png")));
					sendLikeLayout.setContentDescription("send");
				} else {
					sendLikeIcon
							.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
									.getImageByName("ic_chat_like.png")));
					sendLikeLayout.setContentDescription("like");
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds a row at the bottom unless its message is staged in pendingMessages by a history batch,
	 * and stores it with status 1 when asked to. Rows with no message id leave newestMessageId
	 * unchanged.
	 */
	void addChatItem(MessageRenderer item, boolean saveToDb) {
		if (!pendingMessages.contains(item.getMessage())) {
			conversationListView.addItem(item);
			// A read receipt names the newest message, sent or received.
			if (!TextUtils.isEmpty(item.getMessage().getMessageId()))
				newestMessageId = item.getMessage().getMessageId();
		} else {
			AppLog.debug(context, "Message already added");
			return;
		}

		if (saveToDb) {
			conversationManager.addMessageToDB(item.getMessage(), 1,
					topic.getTopicId());
		}
	}

	/**
	 * Hands a publish request to the messaging service: arg1 is the topic path, arg2 the JSON
	 * payload and arg3 the message id, which send results use to find the row to mark.
	 */
	private void broadcastMessage(String topic, String message, String messageId) {
		Intent msg = new Intent("com.ralbetec.torderio.MESSAGE");
		Bundle bundle = new Bundle();
		bundle.putInt("msgtype", ChatService.MSG_PUBLISH);
		bundle.putString("arg1", topic);
		bundle.putString("arg2", message);
		bundle.putString("arg3", messageId);
		msg.putExtras(bundle);
		context.sendBroadcast(msg);
	}

	final void subscribeTopic(String pathSub) {
		Intent msg = new Intent("com.ralbetec.torderio.MESSAGE");
		msg.putExtra("msgtype", ChatService.MSG_SUBSCRIBE);
		msg.putExtra("arg1", pathSub);
		context.sendBroadcast(msg);
	}

	/**
	 * Adds the user to the seen list once and rebuilds the text for all of them; removing the old
	 * row and appending a new one keeps it below the latest message.
	 */
	void showSeenItem(String userId) {

		if (seenItem != null) {
			chatItems.remove(seenItem);
		}

		if (!seenUserIds.contains(userId)) {
			seenUserIds.add(userId);
		}

		String message = ConversationManager.getSeenMessage(context,
				seenUserIds);
		seenItem = new SeenRenderer(context, message);
		chatItems.add(chatItems.size(), seenItem);
		messageAdapter.notifyDataSetChanged();
	}

	/**
	 * Updates the stored status off the UI thread, then refreshes the list on the UI thread so the
	 * row shows the new status.
	 */
	void markMessageSent(final String messageId) {
		Task<Object> markSentTask = Task
				.callInBackground(new MarkMessageSentCallable(this, messageId));

		markSentTask.continueWith(new NotifyDataSetChangedContinuation(this),
				Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * The failed message id comes in the bundle's "arg1" entry.
	 */
	void markMessageFailed(Bundle arg) {
		final String messageId = arg.getString("arg1");

		Task<Object> task = Task.callInBackground(new MarkMessageFailedCallable(this,
				messageId));

		task.continueWith(new ChatListRefreshContinuation(this), Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Compares with the account's user id, not with myAliasId.
	 */
	final boolean isSenderChanged() {
		return !TextUtils.equals(currentSenderId,
				settings.getUserId());
	}

	/**
	 * Fills in the sender as the account user, or as the topic's alias when the user chats as one;
	 * the return value is the isAlias flag the JSON builders take.
	 */
	private boolean applySender(Message message) {
		if (myAliasId == null) {
			message.setFromUserId(settings.getUserId());
			message.setFromUserName(settings.getDisplayName());
			return false;
		} else {
			message.setFromAliasId(topic.getAliasId());
			message.setFromUserName(topic.getAliasName());
			return true;
		}
	}

	@Override
	public final void onListScrollEnd() {
	}

	/**
	 * The input is made visible and focused first, because the input method shows only for a
	 * focused view; landscape forces the keyboard open, portrait only asks for it.
	 */
	private void showKeyboard() {
		messageInput.setVisibility(View.VISIBLE);
		messageInput.setFocusableInTouchMode(true);

		messageInput.requestFocus();

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			inputMethodManager.toggleSoftInput(
					InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
			inputMethodManager.showSoftInput(messageInput,
					InputMethodManager.SHOW_FORCED);
		} else {
			inputMethodManager.showSoftInput(messageInput,
					InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Uses the stored member list when there is one; an empty list fetches members from the server
	 * and the response listener continues from there.
	 */
	void loadTopicUsers(String topicId) {
		topicUsers = conversationManager.getTopicUserList(topicId);

		if (topicUsers.size() == 0) {
			Response.Listener<JSONObject> responseListener = new UserListResponseListener(
					this, topicId);
			apiClient.getChatUsers(TAG, topicId, "", responseListener,
					createErrorListener());
		} else {
			resolveTopicUsers();
		}

	}

	/**
	 * Learns which alias the user has in alias topics, picks the partner, then starts loading
	 * history, so history never loads before the members are known.
	 */
	final void resolveTopicUsers() {
		if (!TextUtils.isEmpty(topic.getSubType())
				|| topic.getSubType() != null) {
			// In alias-to-alias and user-to-alias topics the member row with the user's own id
			// holds the user's alias, which is stored on the topic and in the database and named
			// in the input hint.
			if (topic.getSubType().equalsIgnoreCase("alias_alias")
					|| topic.getSubType().equalsIgnoreCase("user_alias")) {
				for (UserEntity user : topicUsers) {
					if (user.getUserId() != null
							&& user.getUserId().equals(settings.getUserId())) {
						topic.setAliasId(user.getAliasId());
						topic.setAliasAvatar(user.getAvatar());
						topic.setAliasName(user.getDisplayName());
						Alias alias = new Alias();
						alias.setAliasId(user.getAliasId());
						alias.setAvatar(user.getAvatar());
						alias.setAliasName(user.getDisplayName());
						conversationManager.updateTopicAlias(topic.getTopicId(),
								alias);
						messageInput
								.setHint(String.format(
										daoManager2.getStringByKey(
												"chatting_as", language),
										alias.getAliasName()));
					}
				}
			}
		}

		// A member counts as the partner when its alias differs from the topic's alias or, with no
		// alias, its user id differs from the user's; the last such member wins. Example: members
		// me (user u1) and other (alias a2) with no topic alias gives friend = other.
		for (UserEntity user : topicUsers) {
			if (user.getAliasId() != null) {
				if (!user.getAliasId().equals(topic.getAliasId())) {
					friend = user;
					AppLog.debug("Friend: " + friend.getDisplayName());
				}
			} else {
				if (!user.getUserId().equals(settings.getUserId())) {
					friend = user;
					AppLog.debug("Friend: " + friend.getDisplayName());
				}
			}
		}

		loadHistory(loadOffset);
	}

	private Response.Listener<JSONObject> createMessagesListener(
			String topicId) {
		return new UserListResponseListener(this, topicId);
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (topic.getAliasId() != null) {
			if (!currentSenderId.equals(topic.getAliasId())) {
				if (TextUtils.isEmpty(s.toString().trim())) {
					sendLikeIcon
							.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
									.getImageByName("ic_chat_like.png")));
					sendLikeLayout.setContentDescription("like");
				} else {
					sendLikeIcon
							.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
									.getImageByName("com_torderio_ic_send.png")));
					sendLikeLayout.setContentDescription("send");
				}
			} else {
				sendLikeIcon
						.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
								.getImageByName("com_torderio_ic_send.png")));
				sendLikeLayout.setContentDescription("send");
			}
		} else {
			if (currentSenderId.equals(settings.getUserId())) {
				sendLikeIcon
						.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
								.getImageByName("com_torderio_ic_send.png")));
				sendLikeLayout.setContentDescription("send");
			} else {
				if (TextUtils.isEmpty(s.toString().trim())) {
					sendLikeIcon
							.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
									.getImageByName("ic_chat_like.png")));
					sendLikeLayout.setContentDescription("like");
				} else {
					sendLikeIcon
							.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
									.getImageByName("com_torderio_ic_send.png")));
					sendLikeLayout.setContentDescription("send");
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Reads a cached page off the UI thread and handles it on the UI thread. A non-empty page is
	 * shown, and older messages are fetched from the network when it holds fewer than 10; newer
	 * ones are fetched when the database reports a newest stored id. An empty page fetches older
	 * messages while loading more, else the latest page.
	 */
	void loadHistory(final int loadOffset) {

		Task<List<Message>> task = Task.callInBackground(new CachedHistoryCallable(this, loadOffset));
		task.continueWith(new Continuation<List<Message>, Object>() {

			@Override
			public Object then(Task<List<Message>> task) throws Exception {
				List<Message> messageList = task.getResult();
				if (messageList.size() > 0) {
					AppLog.debug(context, "load more from db");
					loadedCount = messageList.size();
					showMessages(messageList, false);
					oldestMessageId = findOldestMessageId(messageList);
					if(messageList.size() < 10){
						fetchMessages(oldestMessageId, "");
					}
					
					newestMessageId = conversationManager.getAfterMessageId(topic.getTopicId());
					if (!TextUtils.isEmpty(newestMessageId)) {
						fetchMessages("", newestMessageId);
					}
				} else {
					// Fetch messages from network
					if (loadingMore) {
						AppLog.debug(context, "load more from network");
						fetchMessages(oldestMessageId, "");
					} else {
						fetchMessages("", "");
					}
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);

	}

	/**
	 * The caller checks that the list is not empty, which Collections.min requires.
	 */
	private String findOldestMessageId(List<Message> messageList) {
		// Find the oldest message
		Message oldest = (Message) Collections.min(messageList,
				new MessageTimeComparator());
		return oldest.getMessageId();
	}

	/**
	 * An empty id means no bound on that side; both empty asks for the latest page.
	 */
	private void fetchMessages(String beforeId, String afterId) {
		apiClient.getChatHistory(TAG, topic.getTopicId(), pageKey, beforeId,
				afterId, createHistoryListener(), createErrorListener());
	}

	private Response.Listener<JSONObject> createHistoryListener() {
		return new ChatHistoryResponseListener(this);
	}

	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.info(context, "request error");
				error.printStackTrace();
			}
		};
	}

	/**
	 * Hides the spinner and enables the input before checking the response, so even a failed or
	 * null reply unlocks the screen; only status true with errorCode 0 shows messages, and network
	 * messages are then stored.
	 */
	void handleMessagesResponse(JSONObject response, boolean isNetwork) {
		loadingProgress.setVisibility(View.GONE);
		messageInput.setEnabled(true);

		try {
			if (response == null) {
				return;
			}

			boolean status = response.getBoolean("status");
			int errorCode = response.getInt("errorCode");

			if (status && errorCode == 0) {
				List<Message> list = JsonParser.parseMessages(response);
				if (list.size() > 0) {
					showMessages(list, isNetwork);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a history batch, ordered oldest first, into chatItems. Messages are staged in
	 * pendingMessages, network messages are stored with status 0, a divider goes before each
	 * change of sender, and each row is drawn as the user's own or someone else's. The first
	 * visible position and its top offset are read before inserting and restored afterwards, so
	 * adding rows above does not move what the user sees.
	 */
	private void showMessages(List<Message> list, boolean isNetwork) {
		boolean isGrouped;
		MessageRenderer renderer = null;

		// Only the first batch sets the sender of the bottom message, taken from the newest
		// message of that batch.
		if (TextUtils.isEmpty(currentSenderId)) {
			if (list.get((list.size() - 1)).getFromAliasId() != null) {
				currentSenderId = list.get((list.size() - 1)).getFromAliasId();
			} else if (list.get((list.size() - 1)).getFromUserId() != null) {
				// A member notice has no sender, and leaves the sender unknown.
				currentSenderId = list.get((list.size() - 1)).getFromUserId();
			}
		}

		int currentPosition = conversationListView.getFirstVisiblePosition();
		int offset = 0;
		View itemView = conversationListView.getChildAt(0);
		offset = (itemView == null) ? 0 : itemView.getTop();

		int size = list.size();

		if (size == 0) {
			if (loadingMore) {
				conversationListView.setOnScrollListener(null);
			}
			return;
		} else {
			for (Message message : list) {
				pendingMessages.add(message);
			}
		}

		int itemCount = pendingMessages.size();

		// A network batch is placed after the rows of the last cached page; a cached batch goes to
		// the top, position 0.
		if (isNetwork) {
			insertPosition = loadedCount;
			AppLog.debug(context, "Add: " + insertPosition);
		}

		for (int i = 0; i < itemCount; i++) {
			isGrouped = false;
			Message message = pendingMessages.get(i);
			if (isNetwork) {
				conversationManager.addMessageToDB(message, 0, topic.getTopicId());
			}
			String type = message.getType();

			// The sender key is the alias id when there is one, otherwise the user id. Example:
			// with lastSenderId empty, senders A, A, B give divider, A, A, divider, B, and the
			// first A and the B are marked as group starts.
			if (message.getFromAliasId() != null) {
				if (!TextUtils.equals(message.getFromAliasId(), lastSenderId)) {
					isGrouped = true;
					lastSenderId = message.getFromAliasId();
					DividerRenderer dividerRenderer = new DividerRenderer(
							context);
					chatItems.add(insertPosition, dividerRenderer);
					insertPosition += 1;
				}
			} else {
				if (!TextUtils.equals(message.getFromUserId(), lastSenderId)) {
					isGrouped = true;
					lastSenderId = message.getFromUserId();
					DividerRenderer dividerRenderer = new DividerRenderer(
							context);
					chatItems.add(insertPosition, dividerRenderer);
					insertPosition += 1;
				}
			}

			if (TextUtils.equals(type, "text")) {
				if (myAliasId == null) {
					if (TextUtils.equals(myUserId, message.getFromUserId())) {
						renderer = new TextMessageItem(context,
								(TextMessage) message,
								ChatColors.parseColor("1d67f1"), isGrouped,
								true, daoManager2);
					} else {
						renderer = new TextMessageItem(context,
								(TextMessage) message,
								ChatColors.parseColor("8E8E93"), isGrouped,
								false, daoManager2);
					}
				} else {
					if (TextUtils.equals(myAliasId, message.getFromAliasId())) {
						renderer = new TextMessageItem(context,
								(TextMessage) message,
								ChatColors.parseColor("1d67f1"), isGrouped,
								true, daoManager2);
					} else {
						renderer = new TextMessageItem(context,
								(TextMessage) message,
								ChatColors.parseColor("8E8E93"), isGrouped,
								false, daoManager2);
					}
				}

				chatItems.add(insertPosition, renderer);
				insertPosition += 1;
			} else if (TextUtils.equals(type, "add_user")
					|| TextUtils.equals(type, "kick_user")) {
				renderer = new ActionMessageRenderer(context,
						(TextMessage) message);
				chatItems.add(insertPosition, renderer);
				insertPosition += 1;
			} else if (TextUtils.equals(type, "sticky")) {
				if (myAliasId == null) {
					if (TextUtils.equals(myUserId, message.getFromUserId())) {
						renderer = new StickerRenderer(activity,
								(StickerMessage) message, TAG,
								ChatColors.parseColor("1d67f1"), isGrouped,
								true);
					} else {
						renderer = new StickerRenderer(activity,
								(StickerMessage) message, TAG,
								ChatColors.parseColor("8E8E93"), isGrouped,
								false);
					}
				} else {
					if (TextUtils.equals(myAliasId, message.getFromAliasId())) {
						renderer = new StickerRenderer(activity,
								(StickerMessage) message, TAG,
								ChatColors.parseColor("1d67f1"), isGrouped,
								true);
					} else {
						renderer = new StickerRenderer(activity,
								(StickerMessage) message, TAG,
								ChatColors.parseColor("8E8E93"), isGrouped,
								false);
					}
				}

				chatItems.add(insertPosition, renderer);
				insertPosition += 1;
			} else if (TextUtils.equals(type, "image")) {
				if (myAliasId == null) {
					if (TextUtils.equals(myUserId, message.getFromUserId())) {
						renderer = new ImageMessageRenderer(activity,
								(ImageMessage) message,
								ChatColors.parseColor("1d67f1"), isGrouped,
								true);
					} else {
						renderer = new ImageMessageRenderer(activity,
								(ImageMessage) message,
								ChatColors.parseColor("8E8E93"), isGrouped,
								false);
					}
				} else {
					if (TextUtils.equals(myAliasId, message.getFromAliasId())) {
						renderer = new ImageMessageRenderer(activity,
								(ImageMessage) message,
								ChatColors.parseColor("1d67f1"), isGrouped,
								true);
					} else {
						renderer = new ImageMessageRenderer(activity,
								(ImageMessage) message,
								ChatColors.parseColor("8E8E93"), isGrouped,
								false);
					}
				}

				chatItems.add(insertPosition, renderer);
				insertPosition += 1;
			} else if (TextUtils.equals(type, "voice")) {
				if (myAliasId == null) {
					if (TextUtils.equals(myUserId, message.getFromUserId())) {
						renderer = new VoiceMessageItem(activity,
								(VoiceMessage) message,
								ChatColors.parseColor("1d67f1"), isGrouped,
								true);
					} else {
						renderer = new VoiceMessageItem(activity,
								(VoiceMessage) message,
								ChatColors.parseColor("8E8E93"), isGrouped,
								false);
					}
				} else {
					if (TextUtils.equals(myAliasId, message.getFromAliasId())) {
						renderer = new VoiceMessageItem(activity,
								(VoiceMessage) message,
								ChatColors.parseColor("1d67f1"), isGrouped,
								true);
					} else {
						renderer = new VoiceMessageItem(activity,
								(VoiceMessage) message,
								ChatColors.parseColor("8E8E93"), isGrouped,
								false);
					}
				}
				chatItems.add(insertPosition, renderer);
				insertPosition += 1;
			}
		}

		// Cached batches and older-page batches always move the before-cursor to their first
		// message; the first network batch sets it only when it is still empty. A network batch
		// that is not a load-more also makes its last message the newest known.
		if (!isNetwork || loadingMore || TextUtils.isEmpty(oldestMessageId)) {
			oldestMessageId = pendingMessages.get(0).getMessageId();
		}
		if (isNetwork && !loadingMore) {
			newestMessageId = pendingMessages
					.get(pendingMessages.size() - 1).getMessageId();
		}

		messageAdapter.notifyDataSetChanged();

		// Moves the list down by the number of inserted messages so the row that was at the top
		// stays in place.
		int selection = currentPosition + pendingMessages.size();
		conversationListView.setSelectionFromTop(selection, offset);
		pendingMessages.clear();
		insertPosition = 0;
		
		lastSenderId = list.get(0).getFromUserId();

		if (topic.getAliasId() != null) {
			if (currentSenderId.equals(topic.getAliasId())) {
				sendLikeIcon
						.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
								.getImageByName("com_torderio_ic_send.png")));
				sendLikeLayout.setContentDescription("send");
			} else {
				sendLikeIcon
						.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
								.getImageByName("ic_chat_like.png")));
				sendLikeLayout.setContentDescription("like");
			}
		} else {
			if (currentSenderId.equals(settings.getUserId())) {
				sendLikeIcon
						.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
								.getImageByName("com_torderio_ic_send.png")));
				sendLikeLayout.setContentDescription("send");
			} else {
				sendLikeIcon
						.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
								.getImageByName("ic_chat_like.png")));
				sendLikeLayout.setContentDescription("like");
			}
		}
	}

	@Override
	public final void onLoadMore() {
		loadingMore = true;
		loadMoreProgress.setVisibility(View.VISIBLE);
		loadOffset += 20;
		loadHistory(loadOffset);
	}

	/**
	 * A topic missing from the database is fetched and the topic listener continues. A stored
	 * topic makes sending possible at once, sets the alias the user chats as, sets the hint and
	 * avatar, and goes on to load the members.
	 */
	private void openTopic(String topicId) {
		topic = conversationManager.getTopicById(topicId);

		if (topic == null) {
			apiClient.getChat(TAG, topicId, createTopicListener(),
					createErrorListener());
		} else {
			ready = true;
			myAliasId = topic.getAliasId();
			if (myAliasId != null) {
				messageInput.setHint(String.format(daoManager2
						.getStringByKey("chatting_as", language), topic.getAliasName()));
			} else {
				messageInput.setHint(String.format(daoManager2
						.getStringByKey("write_a_message", language), topic.getAliasName()));
			}

			settings.setActiveTopic(topicId);
			avatarView.setImageUrl(topic.getImage(), VolleyManager.getImageLoader());
			loadTopicUsers(topicId);
		}
	}

	private Response.Listener<JSONObject> createTopicListener() {
		return new GetTopicInfoListener(this);
	}

	/**
	 * Same color mapping as the text color event handler.
	 */
	private void applyTextColor(int position) {
		switch (position) {
		case 0:
			textColor = ChatColors.parseColor("000000");
			textColorButton
					.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
							.getImageByName("com_torderio_ic_chat_text_black.png")));
			settings.setChatTextColor("black");
			break;
		case 1:
			textColor = ChatColors.parseColor("0000cc");
			textColorButton
					.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
							.getImageByName("com_torderio_ic_chat_text_blue.png")));
			settings.setChatTextColor("blue");
			break;
		case 2:
			textColor = ChatColors.parseColor("009900");
			textColorButton
					.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
							.getImageByName("com_torderio_ic_chat_text_green.png")));
			settings.setChatTextColor("green");
			break;
		case 3:
			textColor = ChatColors.parseColor("d81e3d");
			textColorButton
					.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
							.getImageByName("com_torderio_ic_chat_text_red.png")));
			settings.setChatTextColor("red");
			break;
		case 4:
			textColor = ChatColors.parseColor("f59105");
			textColorButton
					.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
							.getImageByName("com_torderio_ic_chat_text_yellow.png")));
			settings.setChatTextColor("yellow");
			break;
		case 5:
			textColor = ChatColors.parseColor("9900cc");
			textColorButton
					.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager2
							.getImageByName("com_torderio_ic_chat_text_purple.png")));
			settings.setChatTextColor("purple");
			break;
		}

		messageInput.setTextColor(textColor);

	}

	/**
	 * Same saved-name mapping as the end of createContentView; it sets the color and icon but not
	 * the input text color.
	 */
	void restoreTextColor() {
		String lastColor = settings.getChatTextColor();
		if (lastColor.equalsIgnoreCase("black")) {
			textColor = ChatColors.parseColor("000000");
			DrawableUtils.setImageByName(textColorButton, daoManager2,
					"com_torderio_ic_chat_text_black.png");
		} else if (lastColor.equalsIgnoreCase("blue")) {
			textColor = ChatColors.parseColor("0000cc");
			DrawableUtils.setImageByName(textColorButton, daoManager2,
					"com_torderio_ic_chat_text_blue.png");
		} else if (lastColor.equalsIgnoreCase("green")) {
			textColor = ChatColors.parseColor("009900");
			DrawableUtils.setImageByName(textColorButton, daoManager2,
					"com_torderio_ic_chat_text_green.png");
		} else if (lastColor.equalsIgnoreCase("red")) {
			textColor = ChatColors.parseColor("d81e3d");
			DrawableUtils.setImageByName(textColorButton, daoManager2,
					"com_torderio_ic_chat_text_red.png");
		} else if (lastColor.equalsIgnoreCase("yellow")) {
			textColor = ChatColors.parseColor("f59105");
			DrawableUtils.setImageByName(textColorButton, daoManager2,
					"com_torderio_ic_chat_text_yellow.png");
		} else if (lastColor.equalsIgnoreCase("purple")) {
			textColor = ChatColors.parseColor("9900cc");
			DrawableUtils.setImageByName(textColorButton, daoManager2,
					"com_torderio_ic_chat_text_purple.png");
		}
	}

	/**
	 * Shows and stores the clip as the user's own message, with its URL pointing at the local
	 * file; the upload runs in the background and its result is handled on the UI thread, where
	 * handleVoiceUpload replaces the URL and publishes it.
	 */
	private void sendVoiceMessage() {
		final VoiceMessage message = new VoiceMessage();
		applySender(message);
		message.setType("voice");
		message.setTimestamp(AppUtils.formatIsoTimestamp(System
				.currentTimeMillis()));
		message.setLength(voiceLength);
		message.setUrl(voiceFilePath);
		message.setMessageId(MessageJson.generateId());
		message.setStatus(1);

		int color = ChatColors.parseColor("1d67f1");
		boolean isGrouped = false;

		if (isSenderChanged()) {
			isGrouped = true;
			currentSenderId = settings.getUserId();
			DividerRenderer dividerRenderer = new DividerRenderer(context);
			chatItems.add(dividerRenderer);
		}

		VoiceMessageItem voice = new VoiceMessageItem(activity, message, color,
				isGrouped, true);

		addChatItem(voice, true);

		Task<String> task = createVoiceUploadTask();
		task.continueWith(new VoiceSendContinuation(this, message), Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Sets up the recorder in the order MediaRecorder needs: source, format before encoder, output
	 * file, prepare, then start. If prepare or start fails, the recorder is released and the path
	 * cleared, so the release in onTouch sends nothing; the wake lock is taken only after a
	 * successful start.
	 */
	@SuppressLint("Wakelock")
	private void startRecording() 
	 {
		if (recorder == null) {
			recorder = new MediaRecorder();
	        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        recorder.setAudioSamplingRate(16000);
	        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	
	        voiceFilePath = createVoiceFilePath(context.getPackageName());
	        recorder.setOutputFile(voiceFilePath);
	
	        recorder.setOnErrorListener(recorderErrorListener);
	        try {
	            recorder.prepare();
	        } catch (IOException exception) {
	            recorder.reset();
	            recorder.release();
	            recorder = null;
	            voiceFilePath = "";
	            return;
	        }
	        try {
	            recorder.start();
	        } catch (RuntimeException exception) {
	            AudioManager audioMngr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	            audioMngr.getMode();
	            recorder.reset();
	            recorder.release();
	            recorder = null;
	            voiceFilePath = "";
	            return;
	        }
	        wakeLock.acquire();
		}
    }

	/**
	 * Does nothing when no recorder exists, so the phone listener, error listener and touch
	 * handler can all call it. The recorder is released even when stop fails, and the wake lock is
	 * released only if it is held.
	 */
	private void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException stopException) {
				// Nothing was recorded (a press too short, for one): there is no voice to send.
				voiceFilePath = "";
			}
			recorder.release();
			recorder = null;
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * A recorder error ends the recording through the same stop path as releasing the button.
	 */
	private MediaRecorder.OnErrorListener recorderErrorListener = new MediaRecorder.OnErrorListener() {
		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
			AppLog.debug(context, "Error: " + what + ", " + extra);
			stopRecording();

		}
	};
	
	/**
	 * Creates the storage directory for this package if needed and names the file with a random id
	 * and a .3gp extension.
	 */
	private static String createVoiceFilePath(String packageName) {
		File dir = new File(String.format(AppConfig.STORAGE_DIR_FORMAT, packageName));
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator
				+ AppUtils.generateRandomId() + ".3gp";
	}

	/**
	 * An empty reply or an error status marks the message failed with status 2, stored and shown;
	 * success stores the server URL and attachment id and publishes the message. A reply that is
	 * not valid JSON is only logged, and the message keeps status 1.
	 */
	void handleVoiceUpload(String response, VoiceMessage message) {
		if (response == null || TextUtils.isEmpty(response)) {
			conversationManager.updateMessage(message.getMessageId(), 2);
			message.setStatus(2);
			messageAdapter.notifyDataSetChanged();
			return;
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			boolean status = responseObj.getBoolean("status");
			int errorCode = responseObj.getInt("errorCode");
			if (status && errorCode == 0) {
				JSONObject data = responseObj.getJSONObject("data");
				message.setUrl(data.getString("url"));
				message.setAttachmentId(data.getString("attachmentId"));
				conversationManager.updateVoiceMessage(message);
				boolean isAlias = (myAliasId != null);
				broadcastMessage(
						topic.getPathPub(),
						MessageJson.toVoiceJson(message, topic.getTopicId(),
								isAlias), message.getMessageId());
			} else {
				conversationManager.updateMessage(message.getMessageId(), 2);
				message.setStatus(2);
				messageAdapter.notifyDataSetChanged();
				String messageStr = responseObj.getString("message");
				String info = responseObj.getString("info");
				Toast.makeText(context, messageStr + " " + info,
						Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Task<String> createVoiceUploadTask() {
		final Callable<String> task = new VoiceUploadCallable(this);
		return Task.callInBackground(task);
	}

	private void loadPhoto(long imageId) {
		Uri uri = ContentUris.withAppendedId(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
		ContentResolver resolver = activity.getContentResolver();
		loadImageTask(resolver, uri);
	}

	/**
	 * Chains the photo send: image bounds are read in the background, the message is created on
	 * the UI thread, the bitmap is decoded in the background, attached on the UI thread, uploaded,
	 * and the result handled on the UI thread. onSuccessTask steps are skipped once an earlier
	 * step fails, while continueWith steps always run; the Capture shares the ImageMessage among
	 * the later steps.
	 */
	private Task<Void> loadImageTask(ContentResolver resolver, Uri uri) {
		Task<Void> loadImageTask;
		com.torderio.android.core.bolts.Capture<ImageMessage> tcs = new com.torderio.android.core.bolts.Capture<ImageMessage>();
		loadImageTask = Task.callInBackground(new DecodeOptionsCallable(this, resolver, uri))
				.continueWith(new ImageOptionsContinuation(this, tcs), Task.UI_THREAD_EXECUTOR)
				.onSuccessTask(new LoadBitmapContinuation(this, resolver, uri))
				.continueWith(new ImageBitmapContinuation(this, tcs, uri), Task.UI_THREAD_EXECUTOR)
				.onSuccessTask(new UploadImageContinuation(this, uri))
				.continueWith(new ImageSendContinuation(this, tcs), Task.UI_THREAD_EXECUTOR);
		return loadImageTask;
	}

	/**
	 * Builds, shows and stores the image message before its upload, sized as the decoded bitmap
	 * will be: a 4000x3000 source with a sample size of 4 is stored as 1000x750.
	 */
	ImageMessage createImageMessage(
			final BitmapFactory.Options options) {
		ImageMessage message = new ImageMessage();
		applySender(message);
		message.setType("image");
		message.setTimestamp(AppUtils.formatIsoTimestamp(System
				.currentTimeMillis()));
		int sampleSize = AppUtils.calculateSampleSize(options);
		message.setWidth(options.outWidth / sampleSize);
		message.setHeight(options.outHeight / sampleSize);
		message.setMessageId(MessageJson.generateId());
		message.setStatus(1);

		int color = ChatColors.parseColor("1d67f1");
		boolean isGrouped = false;

		if (isSenderChanged()) {
			isGrouped = true;
			currentSenderId = settings.getUserId();
			DividerRenderer dividerRenderer = new DividerRenderer(context);
			chatItems.add(dividerRenderer);
		}

		ImageMessageRenderer renderer = new ImageMessageRenderer(activity,
				message, color, isGrouped, true);

		addChatItem(renderer, true);

		return message;
	}

	private Task<BitmapFactory.Options> loadImageBoundsTask(
			ContentResolver resolver, Uri uri) {
		Callable<BitmapFactory.Options> task = new DecodeOptionsCallable(this,
				resolver, uri);
		return Task.callInBackground(task);
	}

	Task<Bitmap> loadImageBitmapTask(ContentResolver resolver, Uri uri) {
		Callable<Bitmap> task = new LoadBitmapCallable(this, resolver, uri);
		return Task.callInBackground(task);
	}

	Task<String> uploadImage(String filePath, String requestType,
			String accessToken, String topicId) {
		Callable<String> task = new UploadFileCallable(this, filePath,
				requestType, accessToken, topicId);
		return Task.callInBackground(task);
	}

	/**
	 * An empty reply or an error status marks the message failed with status 2. On success the
	 * local bitmap and path are cleared and the server's attachment id, thumbnail, URL and size
	 * are stored, then the message is published. A reply that is not valid JSON is only logged.
	 */
	void handleImageUpload(String response, ImageMessage message) {
		if (response == null || TextUtils.isEmpty(response)) {
			conversationManager.updateMessage(message.getMessageId(), 2);
			message.setStatus(2);
			messageAdapter.notifyDataSetChanged();
			return;
		}

		try {
			JSONObject responseObj = new JSONObject(response);
			boolean status = responseObj.getBoolean("status");
			int errorCode = responseObj.getInt("errorCode");
			if (status && errorCode == 0) {
				JSONObject data = responseObj.getJSONObject("data");
				message.setLocalBitmap(null);
				message.setLocalPath("");
				message.setAttachmentId(data.getString("attachmentId"));
				message.setThumb(data.getString("thumb"));
				message.setUrl(data.getString("url"));
				message.setWidth(data.getInt("width"));
				message.setHeight(data.getInt("height"));
				message.setStatus(1);
				conversationManager.updateImageMessage(message);
				boolean isAlias = (myAliasId != null);
				broadcastMessage(
						topic.getPathPub(),
						MessageJson.toImageJson(message, topic.getTopicId(),
								isAlias), message.getMessageId());
			} else {
				conversationManager.updateMessage(message.getMessageId(), 2);
				message.setStatus(2);
				messageAdapter.notifyDataSetChanged();
				String messageStr = responseObj.getString("message");
				String info = responseObj.getString("info");
				Toast.makeText(context, messageStr + " " + info,
						Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateImageMessage(ImageMessage message) {
		message.setLocalBitmap(null);
		message.setLocalPath("");
		message.setStatus(1);
		conversationManager.updateImageMessage(message);
		boolean isAlias = (myAliasId != null);
		broadcastMessage(topic.getPathPub(), MessageJson.toImageJson(message,
				topic.getTopicId(), isAlias), message.getMessageId());
	}

	/**
	 * inJustDecodeBounds fills in only the width, height and type without allocating pixels; null
	 * is returned when the stream cannot be opened.
	 */
	static BitmapFactory.Options readImageBounds(ContentResolver resolver,
			Uri uri) {
		BitmapFactory.Options options = null;
		try {
			InputStream stream = resolver.openInputStream(uri);
			try {
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream, null, options);
			} finally {
				stream.close();
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return options;
	}

	/**
	 * Decodes twice because the bounds pass consumes the stream: it reads the size, reopens the
	 * URI, decodes with the computed sample size, rotates the bitmap as the URI needs and saves it
	 * as a JPEG named after the source file. Returns null on an I/O error.
	 */
	final Bitmap decodeSampledBitmap(ContentResolver resolver, Uri uri) {
		Bitmap bitmap = null;

		try {
			InputStream stream = resolver.openInputStream(uri);

			try {
				BitmapFactory.Options options;
				options = new BitmapFactory.Options();

				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream, null, options);
				stream.close();

				stream = resolver.openInputStream(uri);
				options.inSampleSize = AppUtils.calculateSampleSize(options);
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;

				bitmap = BitmapFactory.decodeStream(stream, null, options);
				bitmap = AppUtils.rotateBitmapFromUri(context, bitmap, uri);

				AppUtils.saveBitmapToJpeg(context.getPackageName(), bitmap,
						AppUtils.getFileNameFromUri(context, uri));
			} finally {
				stream.close();
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return bitmap;
	}

	private void removePickerFragments(FragmentTransaction transaction) {
		Fragment dialog = null;
		if ((dialog = getFragmentManager().findFragmentByTag("sticker")) != null) {
			transaction.remove(dialog);
		}
		if ((dialog = getFragmentManager().findFragmentByTag("photoPickerFragment")) != null) {
			transaction.remove(dialog);
		}
		if ((dialog = getFragmentManager().findFragmentByTag("camera")) != null) {
			transaction.remove(dialog);
		}
	}

	/**
	 * Orders messages by parsed timestamp, oldest first; comparing instead of subtracting keeps
	 * the long difference from overflowing an int.
	 */
	private final class MessageTimeComparator implements Comparator {
		private MessageTimeComparator() {
		}

		private int compareByTimestamp(Message p1, Message p2) {
			long currentTimeMilis = AppUtils
					.parseIsoTimestamp(p1.getTimestamp());
			long previousTimeMilis = AppUtils
					.parseIsoTimestamp(p2.getTimestamp());

			if (currentTimeMilis > previousTimeMilis) {
				return 1;
			}
			if (currentTimeMilis < previousTimeMilis) {
				return -1;
			}
			return 0;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByTimestamp((Message) lhs, (Message) rhs);
		}
	}

	/**
	 * Any non-idle call state, ringing or in a call, stops a recording so the call can use the
	 * microphone.
	 */
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				stopRecording();
			}
		}
	};

	/**
	 * Handles the reply to the user or alias chat lookup made in onActivityCreated; it is created
	 * along with the fragment, so it exists before that request is sent.
	 */
	private Response.Listener<JSONObject> chatInfoListener = new GetChatInfoListener(this);

	/**
	 * A failed lookup is only logged; the spinner stays up and the input stays disabled.
	 */
	private Response.ErrorListener chatInfoErrorListener = new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			AppLog.info(context, "get chat info error");
			error.printStackTrace();	
		}
	};
}
