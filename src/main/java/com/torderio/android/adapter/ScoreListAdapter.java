/*
 * Builds leaderboard rows for a ListView from a list of ProfileSummary items. getView creates each
 * row in code the first time and keeps its child views in a ScoreViewHolder stored as the row's
 * tag, so recycled rows only get new text and images. The values 1, 2 and 3 from getTotal() get a
 * badge image with the number drawn over it, and any other value is shown as plain dark text. The
 * point unit from AppPreferences is added to the score line, and avatars load through the Volley
 * image loader.
 */
package com.torderio.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.profile.ProfileSummary;

import java.util.ArrayList;

public final class ScoreListAdapter extends BaseAdapter {
	/**
	 * For example, a count of 120 with unit "pts" gives "Score: 120 pts".
	 */
	private static final String SCORE_FORMAT = "Score: %1$d %2$s";
	/**
	 * For example, 7 becomes "7.".
	 */
	private static final String RANK_FORMAT = "%1$d.";
	private Context context;
	private ArrayList<ProfileSummary> items;
	/**
	 * Read only for the point unit added after each score.
	 */
	private AppPreferences session;
	private DaoManager daoManager;

	/**
	 * The list is kept as passed, so a caller that changes it must call notifyDataSetChanged to
	 * refresh the list.
	 */
	public ScoreListAdapter(Context context, ArrayList<ProfileSummary> items) {
		this.context = context;
		this.items = items;
		daoManager = DaoManager.getInstance(context);
		session = AppPreferences.getInstance().init(context);
	}

	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	private ProfileSummary getItemAt(int position) {
		return items.get(position);
	}

	/**
	 * Uses the position as the id, so ids are not stable when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The holder's rank text color and badge visibility are reset on every call, so a recycled row
	 * never keeps another row's look.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ScoreViewHolder holder = null;

		if (convertView == null) {
			// Every size in the row comes from these two values: 64dp for the avatar and 8dp for
			// padding.
			final int avatarSide = DeviceUtils.dpToPx(context, 64);
			final int avatarPadding = DeviceUtils.dpToPx(context, 8);

			// component
			RelativeLayout.LayoutParams componentParams;

			convertView = new RelativeLayout(context);

			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			holder = new ScoreViewHolder();

			holder.rankImage = new ImageView(context);
			// Each child gets an id before any other child's RIGHT_OF or BELOW rule reads getId(),
			// so the relative rules can find their anchor.
			DrawableUtils.setUniqueId(holder.rankImage);
			// The badge is half the avatar side (32dp), centered vertically and inset by the
			// padding.
			componentParams = new RelativeLayout.LayoutParams(avatarSide / 2, avatarSide / 2);
			componentParams.setMargins(avatarPadding, 0, 0, 0);
			componentParams.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.rankImage.setLayoutParams(componentParams);

			holder.rankText = new TextView(context);
			DrawableUtils.setUniqueId(holder.rankText);
			holder.rankText.setTextSize(13f);
			holder.rankText.setTextColor(Color.WHITE);
			holder.rankText.setGravity(Gravity.CENTER);
			// Uses the same box as the badge, so the number is drawn centered on top of the badge
			// image.
			componentParams = new RelativeLayout.LayoutParams(avatarSide / 2, avatarSide / 2);
			componentParams.setMargins(avatarPadding, 0, 0, 0);
			componentParams.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.rankText.setLayoutParams(componentParams);

			holder.avatarView = new CircularNetworkImageView(context);
			DrawableUtils.setUniqueId(holder.avatarView);
			holder.avatarView.setPadding(avatarPadding, avatarPadding, avatarPadding, avatarPadding);
			componentParams = new RelativeLayout.LayoutParams(avatarSide, avatarSide);
			componentParams.addRule(RelativeLayout.RIGHT_OF, holder.rankImage.getId());
			holder.avatarView.setLayoutParams(componentParams);
			// Both the default and the error bitmap come from the same stored base64 image, looked
			// up by name through daoManager.
			holder.avatarView.setDefaultImageBitmap(DrawableUtils.decodeBase64Bitmap(daoManager
					.getImageByName("com_torderio_default_avatar.png").toString()));
			holder.avatarView
					.setErrorImageBitmap(DrawableUtils.decodeBase64Bitmap(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));
			
			holder.nameText = new TextView(context);
			DrawableUtils.setUniqueId(holder.nameText);
			holder.nameText.setGravity(Gravity.BOTTOM);
			holder.nameText.setTextSize(14f);
			holder.nameText.setTextColor(Color.parseColor("#292F33"));
			holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.BOLD);
			// The name and the score are each half the avatar height, so stacked together they
			// fill the 64dp row beside the avatar.
			componentParams = new RelativeLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, avatarSide / 2);
			componentParams.addRule(RelativeLayout.RIGHT_OF, holder.avatarView.getId());
			holder.nameText.setLayoutParams(componentParams);

			holder.scoreText = new TextView(context);
			DrawableUtils.setUniqueId(holder.scoreText);
			holder.scoreText.setTextSize(14f);
			holder.scoreText.setTextColor(Color.parseColor("#292F33"));
			componentParams = new RelativeLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, avatarSide / 2);
			componentParams.addRule(RelativeLayout.RIGHT_OF, holder.avatarView.getId());
			componentParams.addRule(RelativeLayout.BELOW, holder.nameText.getId());
			holder.scoreText.setLayoutParams(componentParams);

			holder.divider = new View(context);
			holder.divider.setBackgroundColor(Color.parseColor("#e8eaf1"));
			// A 1dp line at the avatar's bottom edge that starts right of the avatar, so it does
			// not run under the rank column.
			componentParams = new RelativeLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					DeviceUtils.dpToPx(context, 1));
			componentParams.addRule(RelativeLayout.ALIGN_BOTTOM, holder.avatarView.getId());
			componentParams.addRule(RelativeLayout.RIGHT_OF, holder.avatarView.getId());
			holder.divider.setLayoutParams(componentParams);

			((ViewGroup) convertView).addView(holder.rankImage);
			((ViewGroup) convertView).addView(holder.rankText);
			((ViewGroup) convertView).addView(holder.avatarView);
			((ViewGroup) convertView).addView(holder.nameText);
			((ViewGroup) convertView).addView(holder.scoreText);
			((ViewGroup) convertView).addView(holder.divider);
			// The holder is stored on the row, so the else branch can get it back when the
			// ListView passes in a recycled row.
			convertView.setTag(holder);
		} else {
			holder = (ScoreViewHolder) convertView.getTag();
		}

		ProfileSummary item = items.get(position);
		// a recycled row may still carry the dark color of a lower rank
		holder.rankText.setTextColor(Color.WHITE);
		// The values 1 to 3 show a badge with white text, and anything else (including 0 or a
		// negative value) falls through to the plain dark style.
		if(item.getTotal() == 1) {
			holder.rankImage.setVisibility(View.VISIBLE);
			DrawableUtils.setImageByName(holder.rankImage, daoManager, "ic_top1.png");
			holder.rankText.setText(String.valueOf(item.getTotal()));
		}
		else if(item.getTotal() == 2) {
			holder.rankImage.setVisibility(View.VISIBLE);
			DrawableUtils.setImageByName(holder.rankImage, daoManager, "ic_top2.png");
			holder.rankText.setText(String.valueOf(item.getTotal()));
		}
		else if(item.getTotal() == 3) {
			holder.rankImage.setVisibility(View.VISIBLE);
			DrawableUtils.setImageByName(holder.rankImage, daoManager, "ic_top3.png");
			holder.rankText.setText(String.valueOf(item.getTotal()));
		} else {
			// INVISIBLE rather than GONE keeps the badge's space, so the avatar, which is placed
			// RIGHT_OF the badge, stays lined up on every row.
			holder.rankImage.setVisibility(View.INVISIBLE);
			holder.rankText.setTextColor(Color.parseColor("#292F33"));
			holder.rankText.setText(String.format(RANK_FORMAT, item.getTotal()));
		}
		
		// getTitle() is used as the avatar image URL, and getUrl() below is used as the displayed
		// name.
		holder.avatarView.setImageUrl(item.getTitle(), VolleyManager.getImageLoader());
		holder.nameText.setText(item.getUrl());
		holder.scoreText.setText(String.format(SCORE_FORMAT, item.getCount(), session.getPointUnit()));

		return convertView;
	}

	private final class ScoreViewHolder {
		private ImageView rankImage;
		private TextView rankText;
		private CircularNetworkImageView avatarView;
		private TextView nameText;
		private TextView scoreText;
		private View divider;
	}

}
