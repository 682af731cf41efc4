/*
 * Feeds photo thumbnails to a grid, reading the list passed to the constructor in place, so a
 * caller that changes the list must call notifyDataSetChanged. Each cell is a RelativeLayout
 * holding a center-cropped ThumbImageView, found again through a ViewHolder stored as the view's
 * tag when the grid recycles cells. Images load from each Photo's url through Picasso.
 */
package com.torderio.android.media.adapter;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.torderio.android.core.model.Photo;
import com.torderio.android.media.widget.ThumbImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class PhotoAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Shared with the caller, not copied; getCount and getView see its current contents.
	 */
	private ArrayList<Photo> items;
	private boolean isLocal;

	public PhotoAdapter(Context context, ArrayList<Photo> items) {
		this.context = context;
		this.items = items;
		this.isLocal = false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	private Photo getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when the list changes order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A cell is built only when there is no recycled view to reuse; otherwise its holder comes
		// back from the tag set below.
		if (convertView == null) {
			holder = new ViewHolder();

			RelativeLayout view = new RelativeLayout(context);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            holder.imageView = new ThumbImageView(context);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            
            view.addView(holder.imageView);
            
            convertView = view;
            
            view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Photo item = getItemAt(position);
		if (isLocal) {
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(item.getPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			Picasso.with(context)
					.load(new File(item.getPath()))
					.into(holder.imageView);
		} else {
			// The url is parsed to a Uri and loaded into the reused image view; Picasso cancels
			// any earlier request for the same ImageView, so a recycled cell does not end up
			// showing an older photo.
			Picasso
			.with(context)
			.load(Uri.parse(item.getUrl()))
			.into(holder.imageView);
		}

		return convertView;
	}

	private final class ViewHolder {
		private ThumbImageView imageView;
	}
}
