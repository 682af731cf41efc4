/*
 * Shows a full-screen dialog with a close button and a camera button on one row and a tabbed photo
 * pager beneath them, all built in code. createContentView lays out a RelativeLayout whose
 * children are placed relative to each other by view id. The pager gets its pages from
 * PhotoPagerAdapter. Closing the dialog and pressing the camera button both post a finish event on
 * the EventBus, and the camera button also starts the system capture activity so the photo is
 * written into the app's photo directory.
 */
package com.torderio.android.media;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torderio.android.core.AvatarOverlayDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.view.PagerSlidingTabStrip;
import com.torderio.android.media.adapter.PhotoPagerAdapter;

import java.io.File;

public final class MediaTabsFragment extends AvatarOverlayDialog implements View.OnClickListener {
	private static final String backgroundColor = "#f4f4f6";

    private static final String accentColor = "#1d67f1";
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	private ImageView backButton, cameraButton;
	

	public static MediaTabsFragment newInstance() {
		return new MediaTabsFragment();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected final View createContentView() {

		// All sizes are given in dp and converted to pixels for the screen. The tab strip reuses
		// buttonHeight so it is as tall as the button row.
		int buttonWidth = DeviceUtils.dpToPx(context, 48.0F);
		int buttonHeight = DeviceUtils.dpToPx(context, 36.0F);
		int buttonMargin = DeviceUtils.dpToPx(context, 8.0F);

		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(backgroundColor));
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		backButton = new ImageView(context);
		// Every child gets an id before any BELOW rule refers to it, because those rules look up
		// siblings through getId(). A view with no id reports View.NO_ID.
		DrawableUtils.setUniqueId(backButton);
		DrawableUtils.setImageByName(backButton, daoManager, "btn_menu_close.png");
		RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
				buttonWidth, buttonHeight);
		backButtonParams.setMargins(buttonMargin, buttonMargin, 0, 0);
		backButton.setLayoutParams(backButtonParams);
		backButton.setClickable(true);
		backButton.setOnClickListener(this);

		cameraButton = new ImageView(context);
		DrawableUtils.setUniqueId(cameraButton);
		DrawableUtils.setImageByName(cameraButton, daoManager, "btn_menu_camera.png");
		RelativeLayout.LayoutParams cameraButtonParams = new RelativeLayout.LayoutParams(
				buttonWidth, buttonHeight);
		cameraButtonParams.setMargins(0, buttonMargin, buttonMargin, 0);
		// Right alignment with mirrored margins puts the camera button in the top-right corner,
		// opposite the close button.
		cameraButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cameraButton.setLayoutParams(cameraButtonParams);
		cameraButton.setClickable(true);
		cameraButton.setOnClickListener(this);

		tabStrip = new PagerSlidingTabStrip(context);
		DrawableUtils.setUniqueId(tabStrip);
		tabStrip.setIndicatorColor(Color.parseColor(accentColor));
		tabStrip.applyStyle();
		tabStrip.setDividerColor(Color.parseColor("#e8eaf1"));

		RelativeLayout.LayoutParams tabStripParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
		// Both buttons have the same height and top margin, so anchoring below the close button
		// places the strip under the whole button row.
		tabStripParams.addRule(RelativeLayout.BELOW, backButton.getId());
		tabStrip.setLayoutParams(tabStripParams);

		viewPager = new ViewPager(context);
		DrawableUtils.setUniqueId(viewPager);
		viewPager.setBackgroundColor(Color.WHITE);

		RelativeLayout.LayoutParams viewPagerParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// MATCH_PARENT height together with BELOW makes the pager fill the space left under the
		// strip.
		viewPagerParams.addRule(RelativeLayout.BELOW, tabStrip.getId());
		viewPager.setLayoutParams(viewPagerParams);

		PhotoPagerAdapter mediaPagerAdapter = new PhotoPagerAdapter(
				getChildFragmentManager());
		viewPager.setAdapter(mediaPagerAdapter);
		// The adapter is attached to the pager before the strip is bound, so the pager already has
		// its pages at that point.
		tabStrip.setViewPager(viewPager);

		root.addView(backButton);
		root.addView(cameraButton);
		root.addView(tabStrip);
		root.addView(viewPager);

		return root;
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		DrawableUtils.setImageByName(avatarView, daoManager, "head_media.png");
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Closing the dialog posts FinishTordeRioActivity, so the hosting activity is told to finish
		// as well.
		EventBus.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
	}

	@Override
	public final void onClick(View v) {
		// Buttons are matched by identity against the fields set in createContentView, so this
		// relies on that method having run.
		if (v == backButton) {
			dismiss();
		} else if (v == cameraButton) {
			// The camera button posts the same finish event that dismissing the dialog does; the
			// camera app then writes the photo to photoPath, where the local tab lists it.
			EventBus.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
			// This is the same directory format the photo grid scans. The file name is appended
			// with no separator, so the formatted directory must already end in one.
			final String dir = String.format(AppConfig.PHOTO_DIR_FORMAT, context.getPackageName());
			final String photoPath = dir + System.currentTimeMillis() + ".png";
			Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT asks the camera app to save the full image at this file Uri.
			capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
			startActivity(capture);
		}
	}
}
