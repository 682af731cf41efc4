/*
 * Binds a list of topic entities to list rows that are built entirely in code, with no layout
 * resource. Each row is a RelativeLayout with a circular avatar on the left, a time label on the
 * right, and a vertical stack of name and last message between them. The child views are kept in a
 * ViewHolder stored as the row's tag, so a recycled row skips the build step and is only refilled.
 * Each bind fills the row from the topic at that position and sets a click listener. The listener
 * posts a topic click event carrying that topic's id to the shared EventBus.
 */
package com.torderio.android.chat.sticker.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.view.CircularNetworkImageView;

import java.util.List;

public final class TopicAdapter extends ArrayAdapter<TopicEntity> {
	private Context context;

	public TopicAdapter(Context context, List<TopicEntity> topics) {
		// The resource id 0 is never inflated because getView builds every row itself. The context
		// is kept to create those views.
		super(context, 0, topics);
		this.context = context;
	}

	/**
	 * Holds the row's child views so a recycled row can be refilled without searching the view
	 * tree.
	 */
	private final class ViewHolder {
		CircularNetworkImageView avatarView;
		LinearLayout infoLayout;
		TextView nameView;
		TextView lastMessageView;
		TextView timeView;
	}

	@Override
	@SuppressLint("NewApi")
	public final View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Views are built only when no recycled row is supplied. The else branch depends on every
		// row built here having its holder set as the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			
			RelativeLayout rl = new RelativeLayout(context);
			rl.setLayoutParams(new AbsListView.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

			// Rows use the state drawable AppUtils creates from this ARGB colour as their
			// background.
			AppUtils.setBackgroundCompat(rl, AppUtils.createColorStateDrawable(Color.parseColor("#88C4EEFD")));

			holder.avatarView = new CircularNetworkImageView(context);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 48), AppUtils.dpToPx(context, 48));
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.leftMargin = AppUtils.dpToPx(context, 8);
			rlp.rightMargin = AppUtils.dpToPx(context, 8);
			rlp.topMargin = AppUtils.dpToPx(context, 8);
			rlp.bottomMargin = AppUtils.dpToPx(context, 8);

			holder.avatarView.setLayoutParams(rlp);
			holder.avatarView.setFocusable(false);

			// The avatar and time views need ids because infoLayout's RIGHT_OF and LEFT_OF rules
			// below refer to them, so both ids must be assigned before those rules are built.
			AppUtils.assignViewId(holder.avatarView);

			holder.timeView = new TextView(context);
			rlp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.rightMargin = AppUtils.dpToPx(context, 8);

			holder.timeView.setLayoutParams(rlp);
			holder.timeView.setTextColor(ChatColors.parseColor("8E8E93"));
			holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			holder.timeView.setSingleLine();
			holder.timeView.setEllipsize(TruncateAt.END);

			AppUtils.assignViewId(holder.timeView);

			holder.infoLayout = new LinearLayout(context);

			// The info block is MATCH_PARENT wide but bounded by the avatar on the left and the
			// time label on the right, so it fills only the space between them. Its single-line
			// texts are ellipsized at the end when they do not fit.
			rlp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.addRule(RelativeLayout.RIGHT_OF, holder.avatarView.getId());
			rlp.addRule(RelativeLayout.LEFT_OF, holder.timeView.getId());
			rlp.rightMargin = AppUtils.dpToPx(context, 8);

			holder.infoLayout.setLayoutParams(rlp);
			holder.infoLayout.setOrientation(LinearLayout.VERTICAL);

			holder.nameView = new TextView(context);
			holder.nameView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			holder.nameView.setTextColor(ChatColors.parseColor("000000"));
			holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.nameView.setSingleLine();
			holder.nameView.setEllipsize(TruncateAt.END);

			holder.lastMessageView = new TextView(context);
			holder.lastMessageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			holder.lastMessageView.setTextColor(ChatColors.parseColor("8E8E93"));
			holder.lastMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.lastMessageView.setSingleLine();
			holder.lastMessageView.setEllipsize(TruncateAt.END);

			holder.infoLayout.addView(holder.nameView);
			holder.infoLayout.addView(holder.lastMessageView);

			rl.addView(holder.avatarView);
			rl.addView(holder.infoLayout);
			rl.addView(holder.timeView);
			convertView = rl;

			rl.setClickable(true);

			// The holder is stored as the tag so the recycle branch can get it back with getTag().
			rl.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The topic is captured as final for the listener. Because a new listener is set on every
		// bind, a recycled row posts the id of the topic it shows now, not the one it showed
		// before.
		final TopicEntity topic = getItem(position);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				EventBus.getInstance().post(new Event.TopicClickEvent(topic.getTopicId(), "topic"));
			}
		});
		holder.avatarView.setImageUrl(topic.getImage(), VolleyManager.getImageLoader());
		holder.nameView.setText(topic.getName());
		holder.lastMessageView.setText(topic.getLastMessage());
		// The topic time is parsed as an ISO timestamp and then shown as a relative time.
		holder.timeView.setText(AppUtils.getRelativeTime(AppUtils.parseIsoTimestamp(topic.getTime())));
		return convertView;
	}

}
