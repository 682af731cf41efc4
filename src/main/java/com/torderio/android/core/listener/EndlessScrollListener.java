/*
 * Adapts a PagingCallback to ListScrollListener, so onRefresh runs whenever the list end first
 * shows at a new item count.
 */
package com.torderio.android.core.listener;

/**
 * ListScrollListener for the screens that page with a saved cursor: onRefresh loads the next page.
 */
public class EndlessScrollListener extends ListScrollListener {

	public interface PagingCallback {
		void onRefresh();
	}

	public EndlessScrollListener(final PagingCallback callback) {
		super(callback::onRefresh);
	}
}
