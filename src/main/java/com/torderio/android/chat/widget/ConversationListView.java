package com.torderio.android.chat.widget;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torderio.android.chat.row.MessageRenderer;

import java.util.List;

/**
 * Chat list over the adapter's own item list: addItem appends to it and refreshes the rows.
 */
public class ConversationListView extends ListView {
	private List<MessageRenderer> items;
	private ConversationListener conversationListener;

	public ConversationListView(Context context) {
		super(context);
	}

	public void setItems(List<MessageRenderer> items) {
		this.items = items;
	}

	public void addItem(MessageRenderer item) {
		items.add(item);
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();
	}

	public void setConversationListener(ConversationListener listener) {
		this.conversationListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (conversationListener != null && getChildCount() > 0 && getLastVisiblePosition() == getCount() - 1
				&& getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom()) {
			conversationListener.onListScrollEnd();
		}
	}
}
