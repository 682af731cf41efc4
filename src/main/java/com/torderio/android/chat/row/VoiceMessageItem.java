package com.torderio.android.chat.row;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.sticker.ChatDialogs;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.chat.widget.ProgressPieView;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class VoiceMessageItem.
 * 
 */
public final class VoiceMessageItem extends MessageRenderer {

	/** The voice message. */
	private VoiceMessage voiceMessage;

	/** The has sender name. */
	private boolean showSender;

	/** The has status. */
	private boolean showStatus;

	/** The text color. */
	private int textColor;

	/** The padding. */
	private int padding;

	/** The small padding. */
	private int smallPadding;

	/** The locale. */
	private String locale;

	/** The dao manager. */
	DaoManager daoManager;

	/** The activity. */
	Activity activity;

	/** The media player. */
	MediaPlayer mediaPlayer;

	/**
	 * Instantiates a new voice message item.
	 * 
	 * @param activity
	 *            the activity
	 * @param voiceMessage
	 *            the voice message
	 * @param textColor
	 *            the text color
	 * @param showSender
	 *            the has sender name
	 * @param showStatus
	 *            the has status
	 */
	public VoiceMessageItem(Activity activity, VoiceMessage voiceMessage,
			int textColor, boolean showSender, boolean showStatus) {
		this.voiceMessage = voiceMessage;
		this.activity = activity;
		this.textColor = textColor;
		this.showSender = showSender;
		this.showStatus = showStatus;
		// The language is read once, so a later change does not affect this item's "sending" text.
		locale = AppPreferences.getInstance().getLang();
		smallPadding = AppUtils.dpToPx(activity, 4);
		padding = AppUtils.dpToPx(activity, 8);

		daoManager = DaoManager.getInstance(activity);
	}

	/**
	 * Gets the view type.
	 * 
	 * @return the view type
	 */
	@Override
	public int getViewType() {
		// The ordinal keeps voice rows apart from other row kinds, so recycled rows always carry
		// this class's ViewHolder.
		return MessageViewType.TYPE_VOICE.ordinal();
	}

	/**
	 * Gets the view.
	 * 
	 * @param convertView
	 *            the convert view
	 * @return the view
	 */
	@Override
	public View getView(final View convertView) {
		View view = convertView;
		final ViewHolder holder;

		// The view tree is built only for a fresh row; recycled rows reuse the holder stored in
		// the tag.
		if (view == null) {
			holder = new ViewHolder();

			// Layout
			RelativeLayout root = new RelativeLayout(activity);
			root.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			root.setPadding(0, 0, 0, padding);

			// Sender name
			holder.senderName = new TextView(activity);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.leftMargin = padding;
			lp.topMargin = padding;
			holder.senderName.setLayoutParams(lp);
			holder.senderName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.senderName.setTextColor(textColor);
			holder.senderName.setTypeface(Typeface.DEFAULT_BOLD);
			AppUtils.assignViewId(holder.senderName);

			// Time
			holder.timeText = new TextView(activity);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_TOP, holder.senderName.getId());
			lp.rightMargin = padding;
			lp.topMargin = padding;

			holder.timeText.setLayoutParams(lp);
			holder.timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			holder.timeText.setTextColor(ChatColors.parseColor(ChatColors.gray));
			AppUtils.assignViewId(holder.timeText);

			// Error icon
			holder.errorIcon = new ImageView(activity);
			lp = new LayoutParams(AppUtils.dpToPx(activity, 24),
					AppUtils.dpToPx(activity, 24));
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.rightMargin = AppUtils.dpToPx(activity, 8);
			holder.errorIcon.setLayoutParams(lp);
			holder.errorIcon.setImageBitmap(AppUtils
					.decodeBase64Bitmap(daoManager
							.getImageByName("ic_error.png")));
			holder.errorIcon.setVisibility(View.GONE);
			AppUtils.assignViewId(holder.errorIcon);

			// voice-message & duration layout
			RelativeLayout voiceLayout = new RelativeLayout(activity);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.leftMargin = padding;
			lp.rightMargin = padding;
			lp.topMargin = padding;
			lp.addRule(RelativeLayout.RIGHT_OF, holder.senderName.getId());
			lp.addRule(RelativeLayout.LEFT_OF, holder.timeText.getId());
			voiceLayout.setLayoutParams(lp);

			// voice Message view
			holder.progressView = new ProgressPieView(activity);
			lp = new LayoutParams(AppUtils.dpToPx(activity, 36),
					AppUtils.dpToPx(activity, 36));
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.progressView.setLayoutParams(lp);
			holder.progressView.setImageDrawable(new BitmapDrawable(activity.getResources(),
					AppUtils.decodeBase64Bitmap(daoManager
							.getImageByName("com_torderio_ic_play_voice.png"))));
			// Rows start idle, matching the play icon set above.
			holder.progressView.setContentDescription("stop");
			AppUtils.assignViewId(holder.progressView);

			holder.durationText = new TextView(activity);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.leftMargin = AppUtils.dpToPx(activity, 20);
			holder.durationText.setLayoutParams(lp);
			Bitmap bp = AppUtils.decodeBase64Bitmap(daoManager
					.getImageByName("com_torderio_bg_voice_message.9.png"));

			AppUtils.setBackgroundCompat(holder.durationText,
					new NinePatchDrawable(activity.getResources(), bp, bp
							.getNinePatchChunk(), new Rect(), null));
			holder.durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.durationText.setTextColor(ChatColors.parseColor(ChatColors.white));
			// Padding is set after the background, since setting a background can replace a view's
			// padding.
			holder.durationText.setPadding(AppUtils.dpToPx(activity, 20),
					smallPadding, padding, smallPadding);

			// The duration text is added first so the pie, added after it, draws on top; the 20 dp
			// margin and padding leave room for the 36 dp pie to overlap its left end.
			voiceLayout.addView(holder.durationText);
			voiceLayout.addView(holder.progressView);

			root.addView(holder.senderName);
			root.addView(holder.timeText);
			root.addView(voiceLayout);
			root.addView(holder.errorIcon);

			view = root;
			view.setTag(holder);
		} else {
			// The cast relies on the list handing back only rows built for this view type.
			holder = (ViewHolder) view.getTag();
		}

		holder.durationText.setText(AppUtils.formatDuration(voiceMessage
				.getLength()));
		// The listener is attached on every bind, so a recycled row acts on this item's message
		// and not on the one it showed before.
		holder.progressView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The content description holds the play state: "stop" means idle and "playing"
				// means playback was requested, so each tap flips between the two.
				if (TextUtils.equals(holder.progressView.getContentDescription(), "stop")) {
					holder.progressView.setImageDrawable(new BitmapDrawable(activity
							.getResources(),
							AppUtils.decodeBase64Bitmap(daoManager
									.getImageByName("com_torderio_ic_stop_voice.png"))));
					holder.progressView.setContentDescription("playing");
					startPlayback(voiceMessage.getUrl(),
							holder.progressView);
				} else {
					stopPlayback(holder.progressView);
					holder.progressView.setContentDescription("stop");
					holder.progressView
							.setImageDrawable(new BitmapDrawable(activity.getResources(),
									AppUtils.decodeBase64Bitmap(daoManager
											.getImageByName("com_torderio_ic_play_voice.png"))));
				}

			}
		});

		if (!showSender) {
			// INVISIBLE rather than GONE keeps the name's space, so the voice layout placed to its
			// right and the time aligned to its top keep their positions.
			holder.senderName.setVisibility(View.INVISIBLE);
		} else {

			holder.senderName.setVisibility(View.VISIBLE);
			holder.senderName.setText(voiceMessage.getFromUserName());
		}

		if (showStatus) {
			// status 1: sending, status 2: failed (offers resend or delete)
			if (voiceMessage.getStatus() == 1) {
				holder.timeText.setVisibility(View.VISIBLE);
				holder.errorIcon.setVisibility(View.GONE);

				holder.timeText.setText(DaoManager.getInstance(activity)
						.getStringByKey("sending", locale));

			} else if (voiceMessage.getStatus() == 2) {
				holder.timeText.setVisibility(View.GONE);
				holder.errorIcon.setVisibility(View.VISIBLE);
				holder.errorIcon.setClickable(true);
				// Set on every bind so the dialog acts on the current message.
				holder.errorIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatDialogs.showResendDeleteDialog(activity,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										switch (which) {
										// Index 0 of the dialog is resend and index 1 is delete;
										// other values are ignored.
										case 0:
											com.torderio.android.core.event.EventBus.getDefault().post(
													new Event.ResendMessageEvent(
															voiceMessage));
											break;
										case 1:
											com.torderio.android.core.event.EventBus.getDefault().post(
													new Event.DeleteMessageEvent(
															voiceMessage));
											break;
										default:
											break;
										}
									}
								});
					}
				});
			} else {
				holder.timeText.setVisibility(View.VISIBLE);
				holder.errorIcon.setVisibility(View.GONE);

				String text = AppUtils.getRelativeTime(AppUtils
						.parseIsoTimestamp(voiceMessage.getTimestamp()));

				holder.timeText.setText(text);
			}

			// Rows that show status get a grey background, the others a white one.
			view.setBackgroundColor(ChatColors.parseColor(ChatColors.smokeWhite));


		} else {
			view.setBackgroundColor(Color.parseColor("#ffffff"));
			// A recycled row may have shown a failed message's error icon in place of the time.
			holder.timeText.setVisibility(View.VISIBLE);
			holder.errorIcon.setVisibility(View.GONE);
			holder.timeText.setText(AppUtils.getRelativeTime(AppUtils
					.parseIsoTimestamp(voiceMessage.getTimestamp())));
		}

		return view;
	}

	/**
	 * The Class ViewHolder.
	 */
	final private class ViewHolder {

		/** The sender name. */
		private TextView senderName;

		/** The time text. */
		private TextView timeText;

		/** The Error icon. */
		private ImageView errorIcon;

		/** The progress bar. */
		private ProgressPieView progressView;

		/** The duration text. */
		private TextView durationText;
	}

	/**
	 * Gets the message.
	 * 
	 * @return the message
	 */
	@Override
	public Message getMessage() {
		return this.voiceMessage;
	}

	/**
	 * Start play back.
	 * 
	 * @param url
	 *            the url
	 */
	private void startPlayback(String url, final ProgressPieView progressView) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}

			// need release after finished
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

		
				public void onPrepared(MediaPlayer mp) {
					// The source is ready: the clip starts here, not in startPlayback.
					mediaPlayer.start();
					final int duration = mediaPlayer.getDuration();
					progressView.setMax(duration);
					// One progress step per hundredth of the clip: a 30000 ms clip gives a 300 ms
					// period, so the pie advances about 100 times. A clip under 100 ms or of unknown
					// length (-1) gives no period, and gets no progress steps.
					final int delayTime = duration / 100;
					if (delayTime <= 0)
						return;
					final Timer timer = new Timer();

					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							// The timer runs on its own thread, so the player and the pie are only
							// touched on the UI thread.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									// Once this clip's player is stopped or replaced, the timer
									// ends with it.
									if (mediaPlayer != mp) {
										timer.cancel();
										return;
									}
									int currentPosition = mediaPlayer
											.getCurrentPosition();
									// Only positions within the duration read at prepare time are
									// pushed to the pie.
									if (currentPosition <= duration) {
										progressView.setProgress(currentPosition);
									}

								}
							});
						}

					}, 100, delayTime);

				}
			});

			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				
						public void onCompletion(MediaPlayer mp) {
							// The description is reset before stopping, so the next tap starts
							// playback again.
							progressView.setContentDescription("stop");
							stopPlayback(progressView);
						}
					});

			mediaPlayer.setDataSource(url);
			// prepareAsync() returns at once, so the UI thread of the click does not wait for a
			// remote source; onPrepared starts the clip once it is ready.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// The failed player is released; a null player makes stopPlayback skip stop and
			// release. The description stays "playing", so the next tap goes to stopPlayback and
			// restores the play icon.
			mediaPlayer.release();
			mediaPlayer = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// Same handling as the IO failure above.
			mediaPlayer.release();
			mediaPlayer = null;

		}
	}

	/**
	 * Stop play back.
	 * 
	 * @param progressView
	 *            the progress view
	 */
	private void stopPlayback(ProgressPieView progressView) {
		progressView.setProgress(0);
		progressView.setImageDrawable(new BitmapDrawable(activity.getResources(), AppUtils
				.decodeBase64Bitmap(daoManager
						.getImageByName("com_torderio_ic_play_voice.png"))));
		// the player is already gone when preparing it failed
		if (mediaPlayer != null) {
			// The player is stopped and released before the field is cleared, so no reference to a
			// released player is kept.
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
