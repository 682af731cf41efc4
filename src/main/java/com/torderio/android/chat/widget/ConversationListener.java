package com.torderio.android.chat.widget;

public interface ConversationListener {
	/** The newest (last) message is fully in view. */
	void onListScrollEnd();
}
