/*
 * Lays adapter views side by side in one LinearLayout inside the scroll view. Setting the adapter
 * or divider, or any data change the registered observer sees, calls rebuild. rebuild clears the
 * row, scrolls back to the start and adds the first batch. onScrollChanged adds the next batch as
 * the visible part nears the row's end.
 */
package com.torderio.android.core.view.hlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Horizontal list over a ListAdapter. Rows are made a batch at a time as the user scrolls towards
 * the end; a change of the adapter's data rebuilds them.
 */
public class HListView extends AbsHListView {
	/**
	 * Number of item views made per batch.
	 */
	private static final int BATCH = 12;
	private final LinearLayout row;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener listener;
	private int dividerWidth;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public HListView(Context context) {
		super(context);
		setHorizontalScrollBarEnabled(false);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new LayoutParams());
	}

	/** Space between items, in pixels. */
	public void setDividerWidth(int width) {
		dividerWidth = width;
		rebuild();
	}

	public void setAdapter(ListAdapter adapter) {
		// The observer is moved from the old adapter to the new one, so changes in the old adapter
		// no longer rebuild the list.
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		rebuild();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	private void rebuild() {
		row.removeAllViews();
		scrollTo(0, 0);
		addBatch();
	}

	private void addBatch() {
		if (adapter == null) return;
		// Continues from the views already built. Example: with 30 items and 12 built, this adds
		// items 12 to 23.
		int end = Math.min(adapter.getCount(), row.getChildCount() + BATCH);
		for (int i = row.getChildCount(); i < end; i++) {
			final int position = i;
			// convertView is always null, so the adapter makes a new view for every item.
			View item = adapter.getView(i, null, row);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// The first item gets no left margin, so gaps appear only between items.
			if (i > 0) params.leftMargin = dividerWidth;
			item.setClickable(true);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports the adapter's item id, not the position; the position is captured
					// when each view is built.
					if (listener != null) listener.onItemClick(adapter.getItemId(position));
				}
			});
			row.addView(item, params);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Adds a batch when less than two view widths remain past the left edge. Example: width
		// 400 and row 2000 add a batch once scrolled to 1200.
		if (l + getWidth() * 2 >= row.getWidth()) addBatch();
	}
}
