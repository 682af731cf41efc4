/*
 * Renders a sticker message row: the sender name, a 48 dp sticker image, and at the right a time,
 * status text or tappable error icon. The sticker's image URL is looked up by sticker id in
 * DaoManager's image store. When no URL is stored, getView asks ApiClient for the chat's emoji
 * set. The response handler stores every returned emoji and loads the sticker only if the row
 * still shows it. A failed message's icon offers resend or delete through posted events.
 */
package com.torderio.android.chat.row;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Image;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.sticker.ChatDialogs;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View to render sticker messages to the layout
 */
public final class StickerRenderer extends MessageRenderer {

	protected StickerMessage message;

	Context context = null;
	/**
	 * The chat id is passed to getEmojis together with the sticker id on each request.
	 */
	private String chatId;
	private String userLanguage;
	private int textColor;
	private boolean showStatus, showName;
	private ApiClient stickerLoader;
	/**
	 * This instance is shared by the view-building code and the response handler, which writes new
	 * emoji images through it; refreshDaoManager fetches the instance again.
	 */
	DaoManager daoManager;

	public StickerRenderer(final Context context, final StickerMessage message, final String chatId,
			int textColor, boolean showName, boolean showStatus) {
		userLanguage = AppPreferences.getInstance().init(context).getLang();
		this.context = context;
		this.message = message;
		// One ApiClient, initialized with this context, makes this renderer's emoji requests.
		stickerLoader = ApiClient.getInstance().init(context);
		this.chatId = chatId;
		this.textColor = textColor;
		this.showStatus = showStatus;
		this.showName = showName;
		this.daoManager = DaoManager.getInstance(context);
	}

	private void refreshDaoManager() {
		this.daoManager = DaoManager.getInstance(context);
	}

	@Override
	public int getViewType() {
		return MessageViewType.TYPE_STICKER.ordinal();
	}

	@Override
	public View getView(View convertView) {
		StickerViewHolder holder;

		if (convertView == null) {
			RelativeLayout layout = new RelativeLayout(context);
			layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			layout.setPadding(0, 0, 0, AppUtils.dpToPx(context, 8));
			holder = new StickerViewHolder();
			holder.nameView = new TextView(context);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.leftMargin = AppUtils.dpToPx(context, 8);
			params.topMargin = AppUtils.dpToPx(context, 8);
			holder.nameView.setLayoutParams(params);
			holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.nameView.setTextColor(textColor);
			holder.nameView.setTypeface(Typeface.DEFAULT_BOLD);
			// The id is needed before the time and sticker rules below refer to nameView.getId().
			AppUtils.assignViewId(holder.nameView);

			// time view
			holder.timeView = new TextView(context);
			RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			timeParams.addRule(RelativeLayout.ALIGN_TOP, holder.nameView.getId());
			timeParams.rightMargin = AppUtils.dpToPx(context, 8);
			timeParams.topMargin = AppUtils.dpToPx(context, 8);
			holder.timeView.setLayoutParams(timeParams);
			holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

			// hardcoded color
			holder.timeView.setTextColor(ChatColors.parseColor(ChatColors.gray));

			AppUtils.assignViewId(holder.timeView);

			// error icon
			holder.statusIcon = new ImageView(context);

			RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 24),
					AppUtils.dpToPx(context, 24));

			statusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			statusParams.addRule(RelativeLayout.CENTER_VERTICAL);
			statusParams.rightMargin = AppUtils.dpToPx(context, 8);
			holder.statusIcon.setLayoutParams(statusParams);
			// The error icon is decoded from the base64 value stored as "ic_error.png". It stays
			// hidden until a failed status shows it.
			holder.statusIcon.setImageBitmap(AppUtils.decodeBase64Bitmap(this.daoManager
					.getImageByName("ic_error.png")));
			holder.statusIcon.setVisibility(View.GONE);

			AppUtils.assignViewId(holder.statusIcon);

			// sticker image
			holder.stickerView = new ImageView(context);
			// The sticker is a fixed 48 dp square placed between the name and the time, so its
			// size never depends on the image source.
			params = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 48), AppUtils.dpToPx(context, 48));
			params.addRule(RelativeLayout.LEFT_OF, holder.timeView.getId());
			params.addRule(RelativeLayout.RIGHT_OF, holder.nameView.getId());
			params.rightMargin = AppUtils.dpToPx(context, 8);
			params.leftMargin = AppUtils.dpToPx(context, 8);
			holder.stickerView.setLayoutParams(params);

			layout.addView(holder.nameView);
			layout.addView(holder.timeView);
			layout.addView(holder.stickerView);
			layout.addView(holder.statusIcon);

			// The tag holds the holder for reuse; the cast in the else branch assumes the row was
			// built here.
			layout.setTag(holder);
			convertView = layout;
		} else {
			holder = (StickerViewHolder) convertView.getTag();
		}

		// If a non-empty value is stored for the sticker id, it is used directly. Otherwise the
		// chat's emoji set is requested and stored first. The tag names the sticker that the row
		// shows now, so a late response for a message the row showed before leaves it alone.
		holder.stickerView.setTag(message.getStickerId());
		// On a miss, every bind sends a new request until a response stores the id. Scrolling back
		// to a sticker that is still missing therefore sends another request.
		if (hasStickerImage(message.getStickerId())) {
			Picasso.with(context).load(getImageUrl(message.getStickerId())).into(holder.stickerView);
		} else {
			loadSticker(message.getStickerId(), holder);
		}

		// INVISIBLE keeps the name's width, so the sticker to its right holds its position.
		if (!showName) {
			holder.nameView.setVisibility(View.INVISIBLE);
		} else {
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText(message.getFromUserName());
		}

		if (showStatus) {
			// Status 1 shows the localized "sending" label, and status 2 replaces the time with
			// the error icon. Any other value shows the relative time parsed from the ISO
			// timestamp.
			if (message.getStatus() == 1) { // sending
				holder.timeView.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.GONE);
				holder.timeView.setText(DaoManager.getInstance(context).getStringByKey("sending", userLanguage));
			} else if (message.getStatus() == 2) { // failed
				holder.timeView.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.statusIcon.setClickable(true);
				// The listener is replaced on each failed bind, so the dialog acts on this
				// renderer's message, not on one a recycled row showed before.
				holder.statusIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatDialogs.showResendDeleteDialog(context, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Choice 0 posts a resend event and choice 1 posts a delete event,
								// both carrying this message; other indices do nothing.
								switch (which) {
								case 0:
									EventBus.getDefault().post(new Event.ResendMessageEvent(message));
									break;
								case 1:
									EventBus.getDefault().post(new Event.DeleteMessageEvent(message));
									break;
								}

							}
						});
					}
				});
			} else {
				holder.timeView.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.GONE);
				holder.timeView.setText(AppUtils.getRelativeTime(AppUtils.parseIsoTimestamp(message.getTimestamp())));
			}
			convertView.setBackgroundColor(ChatColors.parseColor(ChatColors.smokeWhite));
		} else {
			// Without status, the background resets to white, replacing any smokeWhite background
			// a recycled row may still carry.
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
			// A recycled row may have shown a failed message's error icon in place of the time.
			holder.timeView.setVisibility(View.VISIBLE);
			holder.statusIcon.setVisibility(View.GONE);
			holder.timeView.setText(AppUtils.getRelativeTime(AppUtils.parseIsoTimestamp(message.getTimestamp())));
		}
		return convertView;
	}

	@Override
	public Message getMessage() {
		return message;
	}

	protected final class StickerViewHolder {
		protected ImageView stickerView;
		protected TextView nameView;
		protected TextView timeView;
		private ImageView statusIcon;
	}

	/**
	 * Returns true only for a non-null, non-empty stored value. An empty string counts as missing,
	 * so getView requests the emoji set again.
	 */
	private boolean hasStickerImage(String emojiId) {
		String emojiImage = this.daoManager.getImageByName(emojiId);
		return emojiImage != null && !TextUtils.isEmpty(emojiImage);
	}

	/**
	 * Returns the stored value unchanged, or an empty string when nothing is stored under the id.
	 */
	protected String getImageUrl(String emojiId) {
		String emojiImage = this.daoManager.getImageByName(emojiId);
		if (emojiImage == null)
			return "";
		else {
			return emojiImage;
		}
	}

	/**
	 * The response listener receives this holder and id so it can check the row's tag before
	 * drawing; failures go only to the error listener.
	 */
	private void loadSticker(final String stickerId, final StickerViewHolder holder) {
		stickerLoader.getEmojis(this.chatId, stickerId, createResponseListener(holder, stickerId), createErrorListener());
	}

	/**
	 * A new listener is built for each request, capturing the holder and sticker id of the bind
	 * that made it.
	 */
	private Response.Listener<JSONObject> createResponseListener(final StickerViewHolder holder, final String stickerId) {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				parseEmojis(response);
			}

			// Stores every emoji in the response under its id, replacing any stored image with the
			// same name, then looks up the requested sticker. If the response lacks that id, the
			// row keeps its image. A missing field stops parsing, and entries stored before it are kept.
			private void parseEmojis(JSONObject response) {
				try {
					JSONObject data = response.getJSONObject("data");
					JSONArray emojis = data.getJSONArray("emojis");
					int countEmojis = emojis.length();
					for (int i = 0; i < countEmojis; i++) {
						JSONObject emojiObject = emojis.getJSONObject(i);
						String emojiId = emojiObject.getString("emojiId");
						String emojiUrl = emojiObject.getString("url");
						Image image = new Image();
						image.setName(emojiId);
						image.setValue(emojiUrl);

						daoManager.getImageDao().insertOrReplace(image);
					}
					// This uses the holder that was captured when the request was made, and only
					// while its row still shows this sticker.
					if (stickerId.equals(holder.stickerView.getTag()) && hasStickerImage(stickerId)) {
						Picasso.with(context).load(getImageUrl(stickerId)).into(holder.stickerView);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * A failed request is only printed. The row keeps whatever image it had, and the next bind
	 * sends the request again.
	 */
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
	}
}
