/*
 * Builds a fixed-height dialog in code: a tab strip sits above a ViewPager of auth pages inside a
 * RelativeLayout. onCreateView creates and links the views. onStart sizes the window once it
 * exists. onViewCreated records a tracking event through the account manager, and onDismiss posts
 * an event to the shared EventBus.
 */
package com.torderio.android.home;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.view.PagerSlidingTabStrip;
import com.torderio.android.home.adapters.AuthPagerAdapter;

/**
 * Dialog with a tab strip above a pager of auth pages. Closing it by any path posts
 * FinishTordeRioActivity.
 */
public final class LoginPagerDialog extends BaseAccountDialog {

	public static LoginPagerDialog newInstance() {
		return new LoginPagerDialog();
	}

	private PagerSlidingTabStrip tabStrip;
	private ViewPager pager;

	@Override
	public final void onStart() {
		super.onStart();
		// The window is sized here, after super.onStart, and not in onCreateView. Width follows
		// the content, and height is fixed at 312 dp, passed through dpToPx.
		int height = DeviceUtils.dpToPx(context, 312);
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, height);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before the content is set, and the dialog fragment
		// sets the content only after this method returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor("#f4f4f6"));
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		tabStrip = new PagerSlidingTabStrip(context);
		// The strip needs an id because the pager's BELOW rule refers to it by getId().
		DrawableUtils.setUniqueId(tabStrip);
		tabStrip.setIndicatorColor(Color.parseColor("#1d67f1"));
		tabStrip.setUnderlineColor(Color.parseColor("#e8eaf1"));
		tabStrip.updateTabStyles();
		RelativeLayout.LayoutParams tabLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 48));
		tabStrip.setLayoutParams(tabLayoutParams);

		pager = new ViewPager(context);
		DrawableUtils.setUniqueId(pager);
		pager.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pagerLayoutParams.addRule(RelativeLayout.BELOW, tabStrip.getId());
		pager.setLayoutParams(pagerLayoutParams);

		// The child fragment manager is used because the page fragments are nested inside this
		// dialog, not added to the activity.
		AuthPagerAdapter pagerAdapter = new AuthPagerAdapter(getChildFragmentManager());
		pager.setAdapter(pagerAdapter);
		// The strip is bound only after the pager has its adapter, so the adapter's pages are
		// there when the strip builds its tabs.
		tabStrip.setViewPager(pager);

		root.addView(tabStrip);
		root.addView(pager);

		return root;

	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This runs each time the view is created, so a re-created view records the event again.
		accountManager.trackEvent("login_without_torderio");
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		EventBus.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
	}

}
