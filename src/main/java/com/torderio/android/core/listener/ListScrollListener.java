/*
 * Turns reaching the end of an AbsListView into one loadMore call for each item count.
 */
package com.torderio.android.core.listener;

import android.widget.AbsListView;

/**
 * Calls the callback once when the last item of the list becomes visible; it can fire again only
 * after the item count changes. The callers decide whether another page exists.
 */
public class ListScrollListener implements AbsListView.OnScrollListener {

	public interface ScrollEndListener {
		void loadMore();
	}

	private final ScrollEndListener listener;
	/**
	 * −1 never equals a real count, so the first time the end shows, the callback fires.
	 */
	private int firedAtCount = -1;

	public ListScrollListener(ScrollEndListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: with 20 items, first 15 and 5 visible, 15 + 5 ≥ 20 fires and records 20.
		// Further scrolling at 20 stays silent until the adapter grows, say to 40. An empty list
		// never fires.
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount != firedAtCount) {
			firedAtCount = totalItemCount;
			listener.loadMore();
		}
	}
}
