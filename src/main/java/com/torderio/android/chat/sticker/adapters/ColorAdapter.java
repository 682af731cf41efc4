/*
 * Shows each string as a 96x48dp color swatch whose fill comes from ChatColors.parseColor. Cells
 * are built in code once and reused through a ViewHolder kept in the tag.
 */
package com.torderio.android.chat.sticker.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.util.AppUtils;

import java.util.List;

public final class ColorAdapter extends ArrayAdapter<String> {

	private Context context;

	public ColorAdapter(Context context, List<String> objects) {
		super(context, 0, objects);
		this.context = context;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {

			LinearLayout root = new LinearLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			holder = new ViewHolder();

			// Fixed 96dp by 48dp swatch; focus is disabled so it does not take focus from the list
			// item.
			holder.colorView = new ImageView(context);
			holder.colorView.setLayoutParams(new LinearLayout.LayoutParams(
					AppUtils.dpToPx(context, 96),
					AppUtils.dpToPx(context, 48)));
			holder.colorView.setFocusable(false);

			root.addView(holder.colorView);

			convertView = root;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each item must be a string ChatColors.parseColor accepts; elsewhere in these adapters it
		// is given six hex digits without '#'.
		holder.colorView.setBackgroundColor(ChatColors.parseColor(getItem(position)));

		return convertView;
	}

	private final class ViewHolder {
		ImageView colorView;
	}

}
