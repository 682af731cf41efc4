/*
 * Renders People items as list rows built in code, with a 48dp circular avatar on the left and a
 * column holding the name and a level/VIP line to its right. Each row is built once and then
 * reused through a ViewHolder stored in the view's tag. On each bind the avatar is loaded through
 * Volley's image loader, and the second line is assembled from two localized labels, looked up
 * with the language read when the adapter is constructed.
 */
package com.torderio.android.chat.sticker.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.People;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.util.AppConstants;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.view.CircularNetworkImageView;

import java.util.List;

public final class PeopleAdapter extends ArrayAdapter<People> {

	private Context context;
	/**
	 * Read once in the constructor, so later language changes are not reflected by an existing
	 * adapter.
	 */
	private String language;

	public PeopleAdapter(Context context, List<People> userList) {
		super(context, 0, userList);
		this.context = context;
		this.language = AppPreferences.getInstance().init(context).getLang();
	}

	/**
	 * NewApi is suppressed because View.generateViewId is only reached behind the SDK version
	 * check below.
	 */
	@SuppressLint("NewApi")
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			// Blocking descendant focus keeps the avatar and text from taking focus, so taps go to
			// the list row itself.
			root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			holder.avatarView = new CircularNetworkImageView(context);
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
					AppUtils.dpToPx(context, 48), AppUtils.dpToPx(context, 48));
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// 8dp margins on every side around the 48dp avatar make each row at least 64dp tall.
			rlParams.leftMargin = AppUtils.dpToPx(context, 8);
			rlParams.rightMargin = AppUtils.dpToPx(context, 8);
			rlParams.topMargin = AppUtils.dpToPx(context, 8);
			rlParams.bottomMargin = AppUtils.dpToPx(context, 8);
			holder.avatarView.setLayoutParams(rlParams);
			holder.avatarView.setFocusable(false);
			holder.avatarView.setFocusableInTouchMode(false);

			// The text column is placed RIGHT_OF the avatar by id, so the avatar needs an id.
			// View.generateViewId exists only from API 17; older versions use AppUtils.assignViewId.
			if (AppConstants.SDK_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				holder.avatarView.setId(View.generateViewId());
			} else {
				AppUtils.assignViewId(holder.avatarView);
			}

			holder.textContainer = new LinearLayout(context);

			RelativeLayout.LayoutParams ll2Params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			ll2Params.addRule(RelativeLayout.CENTER_VERTICAL);
			ll2Params.addRule(RelativeLayout.RIGHT_OF, holder.avatarView.getId());
			ll2Params.rightMargin = AppUtils.dpToPx(context, 8);
			holder.textContainer.setLayoutParams(ll2Params);
			holder.textContainer.setOrientation(LinearLayout.VERTICAL);

			holder.nameView = new TextView(context);
			holder.nameView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Colors are six hex digits without a leading '#': black for the name and grey for the
			// level line.
			holder.nameView.setTextColor(ChatColors.parseColor("000000"));
			holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.nameView.setSingleLine();
			holder.nameView.setEllipsize(TextUtils.TruncateAt.END);

			holder.levelView = new TextView(context);
			holder.levelView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			holder.levelView.setTextColor(ChatColors.parseColor("8E8E93"));
			holder.levelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.levelView.setSingleLine();
			holder.levelView.setEllipsize(TextUtils.TruncateAt.END);

			holder.textContainer.addView(holder.nameView);
			holder.textContainer.addView(holder.levelView);

			root.addView(holder.avatarView);
			root.addView(holder.textContainer);

			convertView = root;
			// The holder is stored in the tag so that recycled rows skip the whole build above.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final People userData = getItem(position);

		// Rebound on every call, because a recycled row still shows the previous user's data.
		holder.avatarView.setImageUrl(userData.getAvatar(), VolleyManager.getImageLoader());
		holder.nameView.setText(userData.getName());

		// The line is built as level label + level + " - " + vip label + ":" + vip. Level 5 and
		// VIP 2 give "<level label>5 - <vip label>:2", with no other spacing added.
		holder.levelView.setText(
				DaoManager.getInstance(context).getStringByKey("level", language) +
				userData.getLevel() + " - " +
				DaoManager.getInstance(context).getStringByKey("vip", language) + ":" +
				userData.getVip());

		return convertView;
	}

	/**
	 * Caches the row's child views so that binding only sets the image URL and the text.
	 */
	private final class ViewHolder {
		CircularNetworkImageView avatarView;
		TextView nameView;
		TextView levelView;
		LinearLayout textContainer;
	}
}
