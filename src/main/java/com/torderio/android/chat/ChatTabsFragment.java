/*
 * Builds a full-screen dialog with a back button, a tab strip and a pager of chat tabs, stacked
 * top to bottom in a RelativeLayout. createContentView creates the views and binds the strip to
 * the pager, whose pages come from a ChatPagerAdapter on the child fragment manager.
 * onActivityCreated then sets the avatar image and records the screen view. Tapping the back
 * button dismisses the dialog.
 */
package com.torderio.android.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torderio.android.chat.adapter.ChatPagerAdapter;
import com.torderio.android.core.AvatarOverlayDialog;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.view.PagerSlidingTabStrip;

public final class ChatTabsFragment extends AvatarOverlayDialog implements
		View.OnClickListener {
	private ImageView backButton;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	
	private static final String INDICATOR_COLOR = "#1d67f1";
	private static final String BACKGROUND_COLOR = "#f4f4f6";

	private static ChatTabsFragment newInstance() {
		return new ChatTabsFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after super.onActivityCreated so the base dialog's own setup comes first; the
		// avatar image is looked up by file name through daoManager.
		DrawableUtils.setImageByName(avatarView, daoManager,
				"head_chat.png");
		
		configManager.trackScreen("search_chat");
	}

	@Override
	protected View createContentView() {
		// Sizes are given in dp and converted to pixels for this device, so 48 dp becomes 96 px at
		// a density of 2.
		int navigationButtonSize = DeviceUtils.dpToPx(context, 48.0F);
		int tabsHeight = DeviceUtils.dpToPx(context, 36.0F);
		int margin = DeviceUtils.dpToPx(context, 8.0F);

		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
		layout.setLayoutParams(new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		// back button
		backButton = new ImageView(context);
		// Each view gets a unique id so the BELOW rules further down can refer to it; without ids
		// the RelativeLayout could not place the strip under the button or the pager under the
		// strip.
		DrawableUtils.setUniqueId(backButton);
		DrawableUtils.setImageByName(backButton, daoManager,
				"btn_menu_back.png");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				navigationButtonSize, tabsHeight);
		params.setMargins(margin, margin, 0, 0);
		backButton.setLayoutParams(params);
		backButton.setClickable(true);
		backButton.setOnClickListener(this);

		tabStrip = new PagerSlidingTabStrip(context);
		DrawableUtils.setUniqueId(tabStrip);
		tabStrip.setIndicatorColor(Color.parseColor(INDICATOR_COLOR));
        tabStrip.updateTabStyles();
        tabStrip.setUnderlineColor(Color.parseColor("#e8eaf1"));
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, tabsHeight);
		params.addRule(RelativeLayout.BELOW, backButton.getId());
		tabStrip.setLayoutParams(params);

		viewPager = new ViewPager(context);
		DrawableUtils.setUniqueId(viewPager);
		viewPager.setBackgroundColor(Color.WHITE);
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, tabStrip.getId());
		viewPager.setLayoutParams(params);
		viewPager.setAdapter(new ChatPagerAdapter(getChildFragmentManager(), context));

		// Bound after the pager has its adapter, so the strip is connected to a pager that already
		// has its pages.
		tabStrip.setViewPager(viewPager);

		layout.addView(backButton);
		layout.addView(tabStrip);
		layout.addView(viewPager);

		return layout;
	}

	@Override
	public void onClick(View view) {
		// The identity check keeps any other view that uses this listener from closing the dialog.
		if (view == backButton) {
			dismiss();
		}
	}
}
