/*
 * Draws a full-width, one-pixel gray line as a separator row in the chat list. The line sits in a
 * LinearLayout whose holder is stored in the tag, so a recycled row can be reused. The renderer
 * has no message of its own, so getMessage builds a placeholder.
 */
package com.torderio.android.chat.row;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.util.ChatColors;

public final class DividerRenderer extends MessageRenderer {

	private Context context;

	public DividerRenderer(final Context context) {
		this.context = context;
	}

	@Override
	public int getViewType() {
		return MessageViewType.TYPE_DIVIDER.ordinal();
	}

	@Override
	public View getView(View convertView) {
		DividerViewHolder holder;
		if (convertView == null) { // creating a new rendering
			holder = new DividerViewHolder();
			LinearLayout layout = new LinearLayout(context);
			layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			holder.dividerView = new View(context);
			// The height of 1 is in raw pixels, not dp, so the line is one pixel thick at every
			// screen density.
			holder.dividerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			layout.addView(holder.dividerView);
			convertView = layout;
			layout.setTag(holder);
		} else { // return an existing one for reuse
			holder = (DividerViewHolder) convertView.getTag();
		}
		// hardcoded color
		holder.dividerView.setBackgroundColor(ChatColors.parseColor(ChatColors.gray));
		return convertView;
	}

	private final class DividerViewHolder {
		View dividerView;
	}

	@Override
	public Message getMessage() {
		// Each call returns a new Message with its id set to "divider", so two calls never return
		// the same object.
		Message m = new Message();
		m.setMessageId("divider");
		return m;
	}

}
