/*
 * Keeps a scrolling row of tabs in step with a ViewPager. setViewPager installs the pager's change
 * listener and builds one equal-width tab per adapter page. onPageScrolled stores the position and
 * fraction, scrolls the strip and redraws, and onDraw slides the indicator between the current tab
 * and the next by that fraction. onPageSelected recolours the tabs. Tabs are rebuilt only by
 * calling setViewPager again, because notifyDataSetChanged is private and called only from there.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.core.util.DeviceUtils;

/**
 * One text tab per page title of the pager's adapter. A tap selects the page; the indicator under
 * the current tab follows the pager as it scrolls. Also draws an underline and tab dividers.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/** An adapter that gives each page an icon (a URL) instead of a title. */
	public interface TabIconProvider {
		/**
		 * Position is the page index, the same one passed to getPageTitle.
		 */
		String getPageIcon(int position);
	}

	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;
	/**
	 * Leftmost page index reported by onPageScrolled; the indicator starts from this tab.
	 */
	private int currentPosition;
	/**
	 * Fraction from 0 to 1 of the way from currentPosition to the next page; 0 when the pager is
	 * settled.
	 */
	private float currentOffset;
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	/**
	 * Pixel sizes, converted once from dp in the constructor.
	 */
	private final int indicatorHeight, underlineHeight, dividerPadding, tabPadding;

	public PagerSlidingTabStrip(Context context) {
		super(context);
		// Stretches the tab row to the strip's width, so the weighted tabs share the visible
		// width.
		setFillViewport(true);
		// ViewGroups skip onDraw by default; this turns it on for the indicator, underline and
		// dividers.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
		indicatorHeight = DeviceUtils.dpToPx(context, 3);
		underlineHeight = DeviceUtils.dpToPx(context, 1);
		dividerPadding = DeviceUtils.dpToPx(context, 12);
		tabPadding = DeviceUtils.dpToPx(context, 16);
		setMinimumHeight(DeviceUtils.dpToPx(context, 48));
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Uses the pager's single listener slot set by setOnPageChangeListener, replacing any
		// listener set there before.
		pager.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentOffset = positionOffset;
				scrollToTab();
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				// Only the colours change here; the indicator's position comes from
				// onPageScrolled.
				updateTabStyles();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		// Old tabs are dropped first, so a second call rebuilds from the adapter's current count.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// With no adapter the strip has no tabs, and onDraw returns early.
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			View tab = createTab(adapter, i);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives each tab an equal share of the row's width.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}
		// Starts the indicator on the pager's current page, with no offset.
		currentPosition = pager.getCurrentItem();
		currentOffset = 0;
		updateTabStyles();
	}

	/**
	 * A subclass may return a non-TextView tab; updateTabStyles then marks it by alpha instead of
	 * text colour.
	 */
	protected View createTab(PagerAdapter adapter, int position) {
		TextView tab = new TextView(getContext());
		tab.setText(adapter.getPageTitle(position));
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setTextSize(14);
		return tab;
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		underlineColor = color;
		invalidate();
	}

	public void setDividerColor(int color) {
		dividerColor = color;
		invalidate();
	}

	/** Marks the selected tab: text in the indicator colour (others grey), or an icon at full alpha. */
	public void updateTabStyles() {
		// -1 when no pager is set, so every tab gets the unselected style.
		int selected = pager == null ? -1 : pager.getCurrentItem();
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			if (tab instanceof TextView) {
				((TextView) tab).setTextColor(i == selected ? indicatorColor : Color.parseColor("#8e8e93"));
			} else {
				tab.setAlpha(i == selected ? 1f : 0.5f);
			}
		}
		invalidate();
	}

	/**
	 * setIndicatorColor only redraws the bar; call this afterwards so the selected tab's text
	 * takes the new colour.
	 */
	public void applyStyle() {
		updateTabStyles();
	}

	private void scrollToTab() {
		View tab = tabsContainer.getChildAt(currentPosition);
		// Keeps the tab being scrolled to in view, two tab paddings from the left edge. Example:
		// tab left 300, width 200, offset 0.5, padding 32px gives 300 + 100 - 64 = 336.
		// HorizontalScrollView clamps the result to its scroll range.
		if (tab != null) scrollTo(tab.getLeft() + (int) (currentOffset * tab.getWidth()) - tabPadding * 2, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = tabsContainer.getChildCount();
		if (count == 0) return;
		int height = getHeight();
		// Clamped to the last tab in case the stored position is beyond the rebuilt tab count.
		View tab = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
		float left = tab.getLeft(), right = tab.getRight();
		// Moves both edges toward the next tab. Example: offset 0.25 from a tab at 0..100 to one
		// at 100..250 gives 25..137.5.
		if (currentOffset > 0f && currentPosition < count - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			left += currentOffset * (next.getLeft() - left);
			right += currentOffset * (next.getRight() - right);
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
		paint.setColor(underlineColor);
		// The underline spans the whole tab row, not just the visible part, because the canvas is
		// already shifted by the scroll.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		paint.setColor(dividerColor);
		// One divider between each pair of tabs and none after the last. Each is as thick as the
		// underline and inset by dividerPadding at top and bottom.
		for (int i = 0; i < count - 1; i++) {
			float x = tabsContainer.getChildAt(i).getRight();
			canvas.drawRect(x, dividerPadding, x + underlineHeight, height - dividerPadding, paint);
		}
	}
}
