/*
 * Builds simple user rows for a ListView from ProfileRecord items, each with a round avatar, a
 * username and a divider line. getView creates a row in code only when no recycled view is given,
 * then keeps its child views in a UserViewHolder stored as the row's tag. Every call fills in the
 * avatar URL, loaded through the Volley image loader, and the username.
 */
package com.torderio.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.profile.ProfileRecord;

import java.util.ArrayList;

public final class UserListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ProfileRecord> items;

	/**
	 * The list is kept as passed, so a caller that changes it must call notifyDataSetChanged.
	 */
	public UserListAdapter(Context context, ArrayList<ProfileRecord> items) {
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	private ProfileRecord getItemAt(int position) {
		return items.get(position);
	}

	/**
	 * The position doubles as the id, so ids change when items move.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		UserViewHolder holder = null;

		// Building the views here, only for a missing convertView, is what lets recycled rows skip
		// layout work.
		if (convertView == null) {
			final int avatarSide = DeviceUtils.dpToPx(context, 64);
			final int avatarPadding = DeviceUtils.dpToPx(context, 8);
			
			// component
			ViewGroup.LayoutParams componentParams;

			convertView = new RelativeLayout(context);

			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			holder = new UserViewHolder();

			holder.avatarView = new CircularNetworkImageView(context);
			// The avatar needs an id before the name and divider rules refer to it with getId().
			DrawableUtils.setUniqueId(holder.avatarView);
			// A 64dp square with 8dp padding on every side.
			componentParams = new ViewGroup.LayoutParams(avatarSide, avatarSide);
			holder.avatarView.setLayoutParams(componentParams);
			holder.avatarView.setPadding(avatarPadding, avatarPadding, avatarPadding, avatarPadding);
			
			holder.nameText = new TextView(context);
			DrawableUtils.setUniqueId(holder.nameText);
			holder.nameText.setTextSize(14f);
			holder.nameText.setTextColor(Color.parseColor("#292F33"));
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The name is centered vertically beside the avatar.
			relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
			relativeParams.addRule(RelativeLayout.RIGHT_OF, holder.avatarView.getId());
			holder.nameText.setLayoutParams(relativeParams);
			
			holder.divider = new View(context);
			holder.divider.setBackgroundColor(Color.parseColor("#e8eaf1"));
			// A 1dp line placed right of the avatar and aligned with its bottom edge.
			relativeParams = new RelativeLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
			relativeParams.addRule(RelativeLayout.RIGHT_OF, holder.avatarView.getId());
			relativeParams.addRule(RelativeLayout.ALIGN_BOTTOM, holder.avatarView.getId());
			holder.divider.setLayoutParams(relativeParams);
			
			((ViewGroup) convertView).addView(holder.avatarView);
			((ViewGroup) convertView).addView(holder.nameText);
			((ViewGroup) convertView).addView(holder.divider);
			// The tag holds the holder, so the else branch can reuse the row's child views.
			convertView.setTag(holder);
		} else {
			holder = (UserViewHolder) convertView.getTag();
		}

		ProfileRecord item = items.get(position);
		holder.avatarView.setImageUrl(item.getAvatarUrl(), VolleyManager.getImageLoader());
		holder.nameText.setText(item.getUsername());

		return convertView;
	}

	private final class UserViewHolder {
		private CircularNetworkImageView avatarView;
		private TextView nameText;
		private View divider;
	}
}
