/*
 * Adds layout params that default to wrap_content wide and match_parent high; HListView uses them
 * for its item row. The constructor is package-private.
 */
package com.torderio.android.core.view.hlistview;

import android.content.Context;
import android.view.ViewGroup;

public abstract class AbsHListView extends AdapterView {

	/** Item layout: as wide as its content, as high as the list. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams() {
			super(WRAP_CONTENT, MATCH_PARENT);
		}
	}

	AbsHListView(Context context) {
		super(context);
	}
}
