package com.torderio.android.chat.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.torderio.android.core.view.PagerSlidingTabStrip;

/** Tab strip whose tabs show each page's icon, loaded from the URL the adapter gives. */
public class DynamicIconTabPageIndicator extends PagerSlidingTabStrip {

	public DynamicIconTabPageIndicator(Context context) {
		super(context);
	}

	@Override
	protected View createTab(PagerAdapter adapter, int position) {
		ImageView icon = new ImageView(getContext());
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		String url = ((TabIconProvider) adapter).getPageIcon(position);
		if (!TextUtils.isEmpty(url)) Picasso.with(getContext()).load(url).into(icon);
		return icon;
	}
}
