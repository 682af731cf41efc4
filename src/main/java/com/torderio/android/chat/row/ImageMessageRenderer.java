/*
 * Renders an image message row: a bold sender name at the left, the image beside it, and at the
 * right either a time or status text or a tappable error icon. The constructor reads the screen
 * width and the user's language once. Each getView call first builds or reuses the four child
 * views kept in a holder tag. It then sizes the image from the message's dimensions, loads the
 * image with Picasso, and sets the name, status and background. A failed message's icon opens a
 * dialog whose choices post resend or delete events carrying this message.
 */
package com.torderio.android.chat.row;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.sticker.ChatDialogs;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;

import java.io.File;

public final class ImageMessageRenderer extends MessageRenderer {

	private ImageMessage message;
	private Context context;
	private int textColor;
	private String userLanguage;
	/**
	 * showName controls whether the sender name is visible. showStatus turns on the sending,
	 * failed and time handling and the smokeWhite background instead of white.
	 */
	private boolean showName, showStatus;

	private RelativeLayout.LayoutParams imageParams;

	private int screenWidth;
	private DisplayMetrics metrics;

	public ImageMessageRenderer(final Activity activity, final ImageMessage message, int textColor, boolean showName,
			boolean showStatus) {
		this.message = message;
		this.context = activity;

		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// This is the pixel width of the default display at construction time, and it is the base
		// of the size limit in applyImageSize.
		screenWidth = metrics.widthPixels;

		this.textColor = textColor;
		this.showName = showName;
		this.showStatus = showStatus;

		// The language string is read once here and passed to getStringByKey for the "sending"
		// label.
		userLanguage = AppPreferences.getInstance().init(activity).getLang();
	}

	@Override
	public int getViewType() {
		return MessageViewType.TYPE_IMAGE.ordinal();
	}

	@Override
	public View getView(View convertView) {
		ImageViewHolder holder;
		if (convertView == null) { // creating a new rendering
			holder = new ImageViewHolder();
			RelativeLayout layout = new RelativeLayout(context);
			layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			layout.setPadding(0, 0, 0, AppUtils.dpToPx(context, 8));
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

			// The time and image rules below refer to nameView.getId(), so an id has to be
			// assigned before those rules are added.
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

			// failed image
			holder.statusIcon = new ImageView(context);

			RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 24),
					AppUtils.dpToPx(context, 24));

			statusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			statusParams.addRule(RelativeLayout.CENTER_VERTICAL);
			statusParams.rightMargin = AppUtils.dpToPx(context, 8);
			holder.statusIcon.setLayoutParams(statusParams);
			// The error icon is decoded from the base64 value DaoManager stores under the name
			// "ic_error.png". It stays hidden until a failed status shows it.
			holder.statusIcon.setImageBitmap(AppUtils.decodeBase64Bitmap(DaoManager.getInstance(context).getImageByName(
					"ic_error.png")));
			holder.statusIcon.setVisibility(View.GONE);

			AppUtils.assignViewId(holder.statusIcon);

			holder.imageView = new ImageView(context);

			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// These rules place the image between the name and the time, aligned to the name's
			// top. applyImageSize later replaces these params with sized ones that carry the same
			// rules.
			params.addRule(RelativeLayout.RIGHT_OF, holder.nameView.getId());
			params.addRule(RelativeLayout.LEFT_OF, holder.timeView.getId());
			params.addRule(RelativeLayout.ALIGN_TOP, holder.nameView.getId());
			params.rightMargin = AppUtils.dpToPx(context, 8);
			params.topMargin = AppUtils.dpToPx(context, 8);
			params.leftMargin = AppUtils.dpToPx(context, 8);

			holder.imageView.setLayoutParams(params);
			// Children are drawn in the order they are added, so the status icon draws above the
			// image where the two overlap.
			layout.addView(holder.nameView);
			layout.addView(holder.timeView);
			layout.addView(holder.imageView);
			layout.addView(holder.statusIcon);
			convertView = layout;

			layout.setTag(holder);
		} else { // return an existing one for reuse
			holder = (ImageViewHolder) convertView.getTag();
		}

		// if we know the exact size, let the system create the layout with those
		// dimensions
		if (message.getHeight() > 0 && message.getWidth() > 0) {
			// This branch runs only when both sizes are positive. Otherwise the params stay as
			// they are: a new row wraps its content, and a recycled row keeps the size set for its
			// previous message.
			int width = message.getWidth();
			int height = message.getHeight();
			applyImageSize(width, height, holder);
		}
		// The remote URL is requested on every call. When showStatus is set, the branch below may
		// then load a local bitmap or file into the same view.
		Picasso.with(context).load(message.getUrl()).into(holder.imageView);
		if (!showName) {
			// INVISIBLE rather than GONE keeps the name's space, so the image anchored to its
			// right stays in the same place.
			holder.nameView.setVisibility(View.INVISIBLE);
		} else {
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText(message.getFromUserName());
		}

		holder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		
		if (showStatus) {
			// render the image
			if (message.getLocalBitmap() != null) {
				holder.imageView.setImageBitmap(message.getLocalBitmap());
			} else {
				if (message.getLocalPath() != null && !TextUtils.isEmpty(message.getLocalPath())) {
					Picasso.with(context)
							.load(Uri.fromFile(new File(message.getLocalPath()))).into(holder.imageView);
				} else {
					Picasso.with(context).load(message.getUrl()).into(holder.imageView);
				}
			}
			// Status 1 shows the localized "sending" string, and status 2 replaces the time with
			// the error icon. Any other value falls through to the relative time of the ISO
			// timestamp.
			if (message.getStatus() == 1) { // sending
				holder.timeView.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.GONE);
				holder.timeView.setText(DaoManager.getInstance(context).getStringByKey("sending", userLanguage));
			} else if (message.getStatus() == 2) { // failed
				holder.timeView.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.statusIcon.setClickable(true);
				// A new listener is set each time a failed message is bound, so the dialog acts on
				// this renderer's message rather than on one the row showed before.
				holder.statusIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatDialogs.showResendDeleteDialog(context, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Choice 0 posts a resend event and choice 1 posts a delete event,
								// both carrying this message; any other index does nothing.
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
			// Rows without status get a white background, which replaces any smokeWhite background
			// a recycled row still carries.
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
			// A recycled row may have shown a failed message's error icon in place of the time.
			holder.timeView.setVisibility(View.VISIBLE);
			holder.statusIcon.setVisibility(View.GONE);
			holder.timeView.setText(AppUtils.getRelativeTime(AppUtils.parseIsoTimestamp(message.getTimestamp())));
		}
		return convertView;
	}

	/**
	 * Holds the four child views of one row, stored as the row layout's tag so that reuse skips
	 * rebuilding them.
	 */
	protected final class ImageViewHolder {
		private TextView nameView, timeView;
		private ImageView statusIcon;
		private ImageView imageView;

	}

	@Override
	public Message getMessage() {
		return message;
	}

	/**
	 * Example with screenWidth 1080: the limit is 1080 * 2 / 3 = 720, and multiplying first means
	 * the integer division loses nothing. An 800 x 600 image exceeds the limit and is laid out at
	 * 400 x 300, while a 600 x 400 image keeps its size. Sizes are used as pixels.
	 */
	private void applyImageSize(int width, int height, ImageViewHolder holder) {
		if (width > screenWidth * 2 / 3) {
			imageParams = new RelativeLayout.LayoutParams(width / 2, height / 2);
		} else {
			imageParams = new RelativeLayout.LayoutParams(message.getWidth(), message.getHeight());
		}

		// The new params start with no rules, so the creation-time placement must be added again;
		// without it the image would sit at the top left over the name.
		imageParams.addRule(RelativeLayout.RIGHT_OF, holder.nameView.getId());
		imageParams.addRule(RelativeLayout.LEFT_OF, holder.timeView.getId());
		imageParams.addRule(RelativeLayout.ALIGN_TOP, holder.nameView.getId());
		imageParams.rightMargin = AppUtils.dpToPx(context, 8);
		imageParams.bottomMargin = AppUtils.dpToPx(context, 8);
		imageParams.leftMargin = AppUtils.dpToPx(context, 8);

		holder.imageView.setLayoutParams(imageParams);
	}
}
