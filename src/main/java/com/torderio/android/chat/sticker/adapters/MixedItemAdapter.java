/*
 * Lists MessageRenderer objects, where each renderer builds its own row view and reports its view
 * type, so one list can mix message layouts. The adapter also keeps a map from each renderer to an
 * order number, which is rebuilt from list order at construction.
 */
package com.torderio.android.chat.sticker.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torderio.android.chat.row.MessageRenderer;
import com.torderio.android.chat.row.MessageViewType;

import java.util.HashMap;
import java.util.List;

public final class MixedItemAdapter extends ArrayAdapter<MessageRenderer> {

	private HashMap<MessageRenderer, Integer> positions = new HashMap<MessageRenderer, Integer>();

	private int positionCounter = 0;

	public MixedItemAdapter(Context context, List<MessageRenderer> objects) {
		super(context, 0, objects);
		rebuildPositions();
	}

	/**
	 * Numbers the items 0 to n-1 in list order. With 3 items, the values are 0, 1 and 2, and
	 * positionCounter ends at 3.
	 */
	private void rebuildPositions() {

		positions.clear();

		positionCounter = 0;

		for (int i = 0; i < getCount(); i++) {
			positions.put(getItem(i), positionCounter++);
		}
	}

	/**
	 * Pre-increment: after building 3 items, marking position 0 maps that item to 4, so 3 is never
	 * handed out.
	 */
	public final void markPosition(int position) {
		positions.put(getItem(position), ++positionCounter);
	}

	@Override
	public final boolean hasStableIds() {
		return false;
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final int getItemViewType(int position) {
		// The renderer's type must lie between 0 and the number of MessageViewType constants minus
		// one, since that number is the count reported below.
		return getItem(position).getViewType();
	}

	@Override
	public final int getViewTypeCount() {
		return MessageViewType.values().length;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// The renderer builds or refills the row from convertView; the parent is not passed on.
		return getItem(position).getView(convertView);
	}
}
