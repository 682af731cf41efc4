/*
 * Base fragment for list screens. onCreate fills the shared fields subclasses use: the host
 * activity as context, an empty cursor, the DAO, API and preferences singletons, and the stored
 * language. onCreate is final, so subclasses cannot add to it and must do their own setup in later
 * callbacks. Two helpers build views in code: createRowView returns a fixed-height row with an
 * icon, a bold title and a divider, and setEmptyMessage installs a centred text view as a
 * ListView's empty view. Both helpers read context, and the row also reads daoManager, so both
 * need onCreate to have run.
 */
package com.torderio.android.home;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.RalbetecApi;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;

public class BaseListFragment extends Fragment {
	protected Context context;
	/**
	 * Reset to the empty string in every onCreate, so it is not null after creation.
	 */
	protected String cursor;

	protected RalbetecApi accountManager;
	protected AppPreferences sessionManager;
	protected DaoManager daoManager;
	protected String language;
	protected int itemCount;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActivity() returns the hosting activity, so every view built by the helpers is tied
		// to it.
		context = getActivity();
		cursor = "";

		daoManager = DaoManager.getInstance(context);
		accountManager = RalbetecApi.getInstance().init(context);
		sessionManager = AppPreferences.getInstance().init(context);
		language = sessionManager.getLang();
	}

	protected final View createRowView(String title) {
		// 64dp converted to pixels sets both the row height and the icon's square size, e.g. 128px
		// on a 2x-density screen. The icon padding is an eighth of that, 16px there.
		int size = DeviceUtils.dpToPx(context, 64.0F);

		RelativeLayout wrapper = new RelativeLayout(context);
		wrapper.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));

		ImageView itemImageView = new ImageView(context);
		// The icon needs a view id because the title and the divider are placed with RIGHT_OF and
		// ALIGN_BOTTOM rules relative to it.
		DrawableUtils.setUniqueId(itemImageView);
		DrawableUtils.setImageByName(itemImageView, daoManager, "com_torderio_btn_add.png");
		itemImageView.setPadding(size / 8, size / 8, size / 8, size / 8);
		ViewGroup.LayoutParams ivParams = new ViewGroup.LayoutParams(size, size);
		itemImageView.setLayoutParams(ivParams);

		TextView textView = new TextView(context);
		DrawableUtils.setUniqueId(textView);
		textView.setText(title);
		textView.setTextSize(14);
		textView.setTextColor(Color.parseColor("#292f33"));
		textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
		RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
		tvParams.addRule(RelativeLayout.RIGHT_OF, itemImageView.getId());
		textView.setLayoutParams(tvParams);

		View borderView = new View(context);
		borderView.setBackgroundColor(Color.parseColor("#e8eaf1"));
		// The 1dp divider starts to the right of the icon and is aligned to its bottom edge, so it
		// underlines only the text column.
		RelativeLayout.LayoutParams bvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1.0F));
		bvParams.addRule(RelativeLayout.RIGHT_OF, itemImageView.getId());
		bvParams.addRule(RelativeLayout.ALIGN_BOTTOM, itemImageView.getId());
		borderView.setLayoutParams(bvParams);

		// Children draw in the order they are added, so the divider is drawn last, over the other
		// two.
		wrapper.addView(itemImageView);
		wrapper.addView(textView);
		wrapper.addView(borderView);

		return wrapper;
	}

	/**
	 * Set message for empty view.
	 * 
	 * @param lv
	 *            target list view
	 * @param message
	 *            text shown when the list is empty
	 */
	protected final void setEmptyMessage(ListView lv, String message) {
		TextView emptyTv = new TextView(context);
		emptyTv.setText(message);
		emptyTv.setTextColor(Color.parseColor("#8e8e93"));
		emptyTv.setGravity(Gravity.CENTER);

		// Any earlier empty view is removed from the parent first, so calling this again replaces
		// the message instead of stacking text views.
		if (lv.getEmptyView() != null) {
			((ViewGroup) lv.getParent()).removeView(lv.getEmptyView());
		}
		((ViewGroup) lv.getParent()).addView(emptyTv, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The text view was added to the list's own parent, so the ListView can switch visibility
		// between itself and this view as its adapter becomes empty or filled.
		lv.setEmptyView(emptyTv);
	}
}
