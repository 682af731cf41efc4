/*
 * Renders an action message as one small gray line of text, centered across its list row. The
 * first getView call builds a RelativeLayout with a single TextView and stores that TextView in a
 * holder set as the layout's tag. Later calls that pass a recycled row reuse the TextView and only
 * swap in the current message's text. getMessage returns the same TextMessage the constructor
 * received.
 */
package com.torderio.android.chat.row;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.util.AppUtils;

/**
 * View to render action messages to the layout
 */
public final class ActionMessageRenderer extends MessageRenderer {

	private TextMessage message;
	private Context context;

	public ActionMessageRenderer(final Context context, final TextMessage message) {
		this.message = message;
		this.context = context;
	}

	@Override
	public int getViewType() {
		// This is the ordinal of TYPE_ACTION, so reordering MessageViewType changes the number
		// reported here.
		return MessageViewType.TYPE_ACTION.ordinal();
	}

	@Override
	public View getView(View convertView) {
		ActionViewHolder holder;
		if (convertView == null) { // creating a new rendering
			holder = new ActionViewHolder();
			RelativeLayout layout = new RelativeLayout(context);
			layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			holder.actionText = new TextView(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.topMargin = AppUtils.dpToPx(context, 2);
			params.bottomMargin = AppUtils.dpToPx(context, 2);
			holder.actionText.setLayoutParams(params);
			holder.actionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// hardcoded color
			holder.actionText.setTextColor(ChatColors.parseColor(ChatColors.gray));
			layout.addView(holder.actionText);
			convertView = layout;
			layout.setTag(holder);
		} else { // return an existing one for reuse
			// The cast assumes convertView was built by the branch above, that is, a row of this
			// same view type; a row of any other type would throw ClassCastException.
			holder = (ActionViewHolder) convertView.getTag();
		}
		// This runs for new and reused rows alike, so a recycled row never keeps the text of the
		// message it showed before.
		holder.actionText.setText(message.getText());
		return convertView;
	}

	private final class ActionViewHolder {
		TextView actionText;
	}

	@Override
	public Message getMessage() {
		return message;
	}

}
