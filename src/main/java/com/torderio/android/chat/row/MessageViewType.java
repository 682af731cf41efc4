/*
 * Row kinds; each renderer returns its own constant's ordinal as the list view type.
 */
package com.torderio.android.chat.row;

public enum MessageViewType {
	TYPE_TEXT, TYPE_IMAGE, TYPE_VOICE, TYPE_ACTION, TYPE_STICKER, TYPE_DIVIDER, TYPE_SEEN
}
