/*
 * Renders a fixed string as small gray text at the left of its own list row. The first call builds
 * a RelativeLayout holding one TextView and tags the layout with a holder. Later calls with a
 * recycled row reuse that TextView and only set the text.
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
 * View to render the seen status text to the layout
 */
public final class SeenRenderer extends MessageRenderer {

	private Context context;
	/**
	 * Every getView call shows this value; a null value leaves the TextView empty.
	 */
	private String text;

	public SeenRenderer(final Context context, final String text) {
		this.text = text;
		this.context = context;
	}

	@Override
	public int getViewType() {
		return MessageViewType.TYPE_SEEN.ordinal();
	}

	@Override
	public View getView(View convertView) {
		SeenViewHolder holder;
		if (convertView == null) { // creating a new rendering
			holder = new SeenViewHolder();
			RelativeLayout layout = new RelativeLayout(context);
			layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			holder.textView = new TextView(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.topMargin = AppUtils.dpToPx(context, 2);
			params.bottomMargin = AppUtils.dpToPx(context, 2);
			params.leftMargin = AppUtils.dpToPx(context, 4);
			holder.textView.setLayoutParams(params);
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// hardcoded color
			holder.textView.setTextColor(ChatColors.parseColor(ChatColors.gray));
			layout.addView(holder.textView);
			convertView = layout;
			layout.setTag(holder);
		} else { // return an existing one for reuse
			// The cast assumes convertView was built by this class; a row of another view type
			// would fail the cast.
			holder = (SeenViewHolder) convertView.getTag();
		}
		holder.textView.setText(text);
		return convertView;
	}

	private final class SeenViewHolder {
		TextView textView;
	}
	
	@SuppressWarnings("unused")
	private void setText(String text) {
		this.text = text;
	}

	@Override
	public Message getMessage() {
		// No message backs this row, so each call returns a new TextMessage with nothing set on it
		// here.
		return new TextMessage();
	}

}
