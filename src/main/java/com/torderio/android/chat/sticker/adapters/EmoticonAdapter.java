/*
 * Shows each string as 20sp blue text in a clickable cell. Tapping a cell posts an
 * EmoticonClickEvent carrying that text on the default EventBus. Cells are built once and reused
 * through a ViewHolder kept in the tag.
 */
package com.torderio.android.chat.sticker.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppUtils;

import java.util.List;

public final class EmoticonAdapter extends ArrayAdapter<String> {

	private Context context;

	public EmoticonAdapter(Context context, List<String> objects) {
		super(context, 0, objects);
		this.context = context;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final String label;
		final ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			LinearLayout root = new LinearLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			// Uses an #AARRGGBB color with alpha 0x88, about 53% opaque, passed to
			// AppUtils.createColorStateDrawable as the cell background.
			AppUtils.setBackgroundCompat(root,
					AppUtils.createColorStateDrawable(Color.parseColor("#88C4EEFD")));

			holder.labelView = new TextView(context);
			holder.labelView.setLayoutParams(new AbsListView.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			holder.labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			holder.labelView.setTextColor(ChatColors.parseColor("1d67f1"));

			root.addView(holder.labelView);

			// The root is made clickable so that it handles the click itself instead of leaving it
			// to the grid.
			root.setClickable(true);
			root.setTag(holder);
			convertView = root;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Held in a final local so that the click listener below captures this position's text.
		label = getItem(position);

		holder.labelView.setText(label);

		// Set again on every bind so that a recycled cell posts its current label, not an earlier
		// one.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				EventBus.getDefault().post(new Event.EmoticonClickEvent(label));
			}
		});

		return convertView;
	}

	private final class ViewHolder {
		TextView labelView;
	}
}
