/*
 * Adds to HorizontalScrollView the item-click interface that HListView uses; the package-private
 * constructor keeps subclasses inside this package.
 */
package com.torderio.android.core.view.hlistview;

import android.content.Context;
import android.widget.HorizontalScrollView;

/** Base of the horizontal list. */
public abstract class AdapterView extends HorizontalScrollView {

	/** Item click listener: receives the adapter's id of the clicked item. */
	public interface OnItemClickListener {
		void onItemClick(long id);
	}

	AdapterView(Context context) {
		super(context);
	}
}
