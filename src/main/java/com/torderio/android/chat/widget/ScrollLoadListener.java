package com.torderio.android.chat.widget;

import android.widget.AbsListView;

/**
 * For a list stacked from the bottom: asks for older items once when the user scrolls to the top.
 * It can fire again only after the item count changes.
 */
public class ScrollLoadListener implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private final OnLoadMoreListener listener;
	private boolean scrolling;
	private int firedAtCount = -1;

	public ScrollLoadListener(OnLoadMoreListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		scrolling = scrollState != SCROLL_STATE_IDLE;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrolling && firstVisibleItem == 0 && totalItemCount != firedAtCount) {
			firedAtCount = totalItemCount;
			listener.onLoadMore();
		}
	}
}
