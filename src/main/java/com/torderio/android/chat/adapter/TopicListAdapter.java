/*
 * Adapts a list of topics into rows built entirely in code: a circular avatar on the left, and a
 * time label at the top right. A coloured type tag and a bold name share the top half beside the
 * avatar, with the last message below and a divider along the bottom. Each row's views are made
 * once and kept in a ViewHolder tag, then rebound on every getView call. The type decides whether
 * the tag is a rounded badge or blank.
 */
package com.torderio.android.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.view.CircularNetworkImageView;

import java.util.ArrayList;

public final class TopicListAdapter extends BaseAdapter {

	private Context context;
	private DaoManager daoManager;
	private String locale;

	/**
	 * Held by reference, so getCount and getItem read the caller's list as it is now.
	 */
	private ArrayList<TopicEntity> topics;

	public TopicListAdapter(Context context, ArrayList<TopicEntity> topics) {
		this.context = context;
		this.daoManager = DaoManager.getInstance(context);
		this.topics = topics;
		this.locale = AppPreferences.getInstance().init(context).getLang();
		// getView takes its image loader from VolleyManager, so it is initialised here first.
		VolleyManager.init(context);
	}

	@Override
	public int getCount() {
		return topics.size();
	}

	@Override
	public Object getItem(int position) {
		return topics.get(position);
	}

	private TopicEntity getTopic(int position) {
		return topics.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not follow a topic when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		int avatarSize = DeviceUtils.dpToPx(context, 64);
		int paddingSize = DeviceUtils.dpToPx(context, 8);

		if (convertView == null) {
			holder = new ViewHolder();

			RelativeLayout topicView = new RelativeLayout(context);
			// AbsListView.LayoutParams is used because the row's parent is the list.
			topicView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT));

			holder.avatar = new CircularNetworkImageView(context);
			// Each child gets an id before any rule refers to it, since the RIGHT_OF, LEFT_OF,
			// BELOW and ALIGN_BOTTOM rules use getId().
			DrawableUtils.setUniqueId(holder.avatar);
			holder.avatar.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
			holder.avatar.setLayoutParams(params);
			// The same stored image is used for the default and the error image; it is decoded
			// only when a new row is built, not on rebind.
			holder.avatar.setDefaultImage(DrawableUtils.decodeBase64Bitmap(daoManager.getImageByName(
					"com_torderio_default_avatar.png").toString()));
			holder.avatar.setErrorImage(DrawableUtils.decodeBase64Bitmap(daoManager.getImageByName(
					"com_torderio_default_avatar.png").toString()));

			holder.timeLabel = new TextView(context);
			DrawableUtils.setUniqueId(holder.timeLabel);
			holder.timeLabel.setTextSize(14);
			holder.timeLabel.setTextColor(Color.parseColor("#8e8e93"));
			holder.timeLabel.setGravity(Gravity.BOTTOM);
			// The name and message labels are each half the avatar height, so they stack beside
			// it: a 64 dp avatar gives two 32 dp rows.
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, avatarSize / 2);
			params.setMargins(0, 0, paddingSize, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.timeLabel.setLayoutParams(params);

			holder.typeLabel = new TextView(context);
			DrawableUtils.setUniqueId(holder.typeLabel);
			holder.typeLabel.setTextSize(13);
			holder.typeLabel.setTextColor(Color.WHITE);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			// Bottom edges line up with the time label, so the tag sits on the top row.
			params.addRule(RelativeLayout.ALIGN_BOTTOM, holder.timeLabel.getId());
			holder.typeLabel.setLayoutParams(params);

			holder.nameLabel = new TextView(context);
			DrawableUtils.setUniqueId(holder.nameLabel);
			holder.nameLabel.setTextSize(14);
			holder.nameLabel.setTextColor(Color.parseColor("#292f33"));
			holder.nameLabel.setTypeface(holder.nameLabel.getTypeface(), Typeface.BOLD);
			holder.nameLabel.setGravity(Gravity.BOTTOM);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, avatarSize / 2);
			// Placed between the tag and the time, the name gets whatever width is left.
			params.addRule(RelativeLayout.RIGHT_OF, holder.typeLabel.getId());
			params.addRule(RelativeLayout.LEFT_OF, holder.timeLabel.getId());
			holder.nameLabel.setLayoutParams(params);

			holder.lastMessageLabel = new TextView(context);
			DrawableUtils.setUniqueId(holder.lastMessageLabel);
			holder.lastMessageLabel.setTextSize(14);
			holder.lastMessageLabel.setTextColor(Color.parseColor("#8e8e93"));
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, avatarSize / 2);
			params.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			params.addRule(RelativeLayout.LEFT_OF, holder.timeLabel.getId());
			params.addRule(RelativeLayout.BELOW, holder.nameLabel.getId());
			holder.lastMessageLabel.setLayoutParams(params);

			holder.divider = new View(context);
			DrawableUtils.setUniqueId(holder.divider);
			holder.divider.setBackgroundColor(Color.parseColor("#e8eaf1"));
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(
					context, 1));
			params.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			// One dp high, starting right of the avatar and level with its bottom edge.
			params.addRule(RelativeLayout.ALIGN_BOTTOM, holder.avatar.getId());
			holder.divider.setLayoutParams(params);

			topicView.addView(holder.avatar);
			topicView.addView(holder.timeLabel);
			topicView.addView(holder.typeLabel);
			topicView.addView(holder.nameLabel);
			topicView.addView(holder.lastMessageLabel);
			topicView.addView(holder.divider);
			convertView = topicView;
			convertView.setTag(holder);

		} else {
			// A recycled row still shows an earlier topic, so each bound field below must be set
			// again.
			holder = (ViewHolder) convertView.getTag();
		}

		TopicEntity topic = getTopic(position);
		holder.avatar.setImageUrl(topic.getImage(), VolleyManager.getImageLoader());
		holder.nameLabel.setText(topic.getName());
		holder.lastMessageLabel.setText(topic.getLastMessage());
		// The stored time is parsed as an ISO timestamp and shown as a relative time.
		holder.timeLabel.setText(AppUtils.getRelativeTime(AppUtils.parseIsoTimestamp(topic.getTime())));

		// The group and clan branches set the tag background, padding and text, and pad the name
		// away from the tag; the user branch undoes all of these.
		if (topic.getType().equals("group")) {
			DrawableUtils.setBackgroundCompat(holder.typeLabel, createTagDrawable("#f5a623"));
			// The vertical padding is a quarter of the horizontal padding: 8 dp gives 2 dp.
			holder.typeLabel.setPadding(paddingSize, paddingSize / 4, paddingSize, paddingSize / 4);
			holder.typeLabel.setText(daoManager.getStringByKey("group", locale));
			holder.nameLabel.setPadding(paddingSize, 0, 0, 0);
		} else if (topic.getType().equals("clan")) {
			DrawableUtils.setBackgroundCompat(holder.typeLabel, createTagDrawable("#7ed321"));
			holder.typeLabel.setPadding(paddingSize, paddingSize / 4, paddingSize, paddingSize / 4);
			holder.typeLabel.setText(daoManager.getStringByKey("clan", locale));
			holder.nameLabel.setPadding(paddingSize, 0, 0, 0);
		} else if (topic.getType().equals("user")) {
			// A user topic gets an empty, unpadded tag, so the name starts right beside the
			// avatar.
			holder.typeLabel.setBackgroundColor(Color.WHITE);
			holder.typeLabel.setText("");
			holder.typeLabel.setPadding(0, 0, 0, 0);
			holder.nameLabel.setPadding(0, 0, 0, 0);
		}

		return convertView;
	}

	/**
	 * All eight radii are 24 px: an x and y value for each of four corners. The null inner
	 * arguments give a solid fill, and each call builds a new drawable.
	 */
	private static Drawable createTagDrawable(String hexCode) {
		float outerRadius = 24.0f;
		float[] outerRadii = { outerRadius, outerRadius, outerRadius, outerRadius, outerRadius, outerRadius,
				outerRadius, outerRadius };
		RoundRectShape roundedRectShape = new RoundRectShape(outerRadii, null, null);
		ShapeDrawable background = new ShapeDrawable(roundedRectShape);
		background.getPaint().setColor(Color.parseColor(hexCode));
		return background;
	}

	/**
	 * Stored as the row's tag when the row is built and read back when the row is recycled.
	 */
	private final class ViewHolder {
		private CircularNetworkImageView avatar;
		private TextView nameLabel;
		private TextView lastMessageLabel;
		private TextView typeLabel;
		private TextView timeLabel;
		private View divider;

		private ViewHolder() {
		}
	}
}
