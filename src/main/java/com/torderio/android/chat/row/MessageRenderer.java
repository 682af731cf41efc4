package com.torderio.android.chat.row;

import android.view.View;

import com.torderio.android.chat.model.Message;

/**
 * Abstract class to use when rendering extending view holders in the chat list
 */
public abstract class MessageRenderer {

	public abstract Message getMessage();

	public abstract int getViewType();

	/**
	 * convertView is either null or a view that a renderer of the same view type built earlier.
	 */
	public abstract View getView(View convertView);
}
