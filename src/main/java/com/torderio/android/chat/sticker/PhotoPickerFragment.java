/*
 * Shows the device's images in a horizontal list, newest first, and reports the one the user taps.
 * createContentView builds an HListView backed by GalleryAdapter and starts a CursorLoader through
 * the fragment's LoaderManager, which queries only image IDs from the external MediaStore images,
 * sorted by DATE_ADDED descending; the loader callbacks swap each finished cursor into the
 * adapter. The adapter turns each row's ID into a content URI and lets Picasso load it into the
 * row's image. A tap posts a SelectPhotoEvent with the photo ID and dismisses the dialog.
 */
package com.torderio.android.chat.sticker;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.chat.widget.SquaredImageView;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.view.hlistview.AbsHListView;

public final class PhotoPickerFragment extends BaseDialogFragment implements
        com.torderio.android.core.view.hlistview.AdapterView.OnItemClickListener {
    /**
     * Replaced each time createContentView runs; the loader callbacks swap cursors into whichever
     * adapter this field holds when they fire.
     */
    GalleryAdapter adapter;
    private int orientation;
    /**
     * Created in createContentView and registered with the LoaderManager under loader id 0.
     */
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks;

    @SuppressWarnings("unused")
    private View createListView(final Context context, LoaderManager loaderManager) {
        com.torderio.android.core.view.hlistview.HListView listView = new com.torderio.android.core.view.hlistview.HListView(context);
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        adapter = new GalleryAdapter(context);
        listView.setDividerWidth(AppUtils.dpToPx(PhotoPickerFragment.this.context, 4));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(PhotoPickerFragment.this);
        cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
                String[] projection = new String[]{
                        MediaStore.Images.Media._ID

                };
                String sort = MediaStore.Images.Media.DATE_ADDED + " DESC";
                return new CursorLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        null, null, sort);
            }

            @Override
            public final void onLoaderReset(Loader<Cursor> loader) {
                adapter.swapCursor(null);
            }

            @Override
            public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                adapter.swapCursor(cursor);
            }
        };
        loaderManager.initLoader(0, null, cursorCallbacks);
        return listView;
    }

    @Override
    protected final void initData() {
        // Read once; getWidth and getHeight use this value, so it must be set before they are
        // called.
        orientation = AppUtils.getScreenOrientation(context);
    }

    @Override
    protected final void initViews() {
    }

    @Override
    protected final View getAnchorView() {
        return null;
    }

    @Override
    protected final int getWidth() {
        // Landscape gets three quarters of the width, for example 1920 * 3 / 4 = 1440.
        // Otherwise it gets the full width.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return AppUtils.getScreenWidth(context) * 3 / 4;
        }

        return AppUtils.getScreenWidth(context);
    }

    @Override
    protected final int getHeight() {
        // Landscape gets half the height, for example 1080 / 2 = 540; otherwise it gets a third,
        // for example 1920 / 3 = 640.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return AppUtils.getScreenHeight(context) / 2;
        }

        return AppUtils.getScreenHeight(context) / 3;
    }

    @Override
    protected final View createContentView() {
        // A final local copy of the fragment's context, captured by the loader callbacks below.
        final Context context = PhotoPickerFragment.this.context;

        LoaderManager loaderManager = getLoaderManager();
        com.torderio.android.core.view.hlistview.HListView listView = new com.torderio.android.core.view.hlistview.HListView(context);
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Starts with no cursor, so the list is empty until the loader delivers one.
        adapter = new GalleryAdapter(context);
        listView.setDividerWidth(AppUtils.dpToPx(context, 4));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Only the ID column is requested; bindView reads nothing else.
                String[] projection = new String[] {
                        MediaStore.Images.Media._ID
                };
                // Newest images first.
                String sort = MediaStore.Images.Media.DATE_ADDED + " DESC";
                return new CursorLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        null, null, sort);
            }

            @Override
            public final void onLoaderReset(Loader<Cursor> loader) {
                // Passes null to the adapter. getCount then reports 0 while getCursor() returns null.
                adapter.swapCursor(null);
            }

            @Override
            public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // swapCursor does not close the previous cursor; cursors delivered by the
                // CursorLoader are closed by the loader itself.
                adapter.swapCursor(cursor);
            }
        };
        // Loader id 0. If a loader with this id already exists, initLoader reuses it and, when it
        // already has data, delivers that data to onLoadFinished instead of querying again.
        loaderManager.initLoader(0, null, cursorCallbacks);
        return listView;
    }

    @Override
    protected final String getBackgroundImageName() {
        return daoManager.getImageByName("com_torderio_black_transparent_window.9.png")
                .toString();
    }

    @Override
    public final void onItemClick(long photoId) {
        EventBus.getInstance().post(new Event.SelectPhotoEvent(photoId));
        dismiss();
    }

    @Override
    protected final int getThemeResId() {
        return 0;
    }

    public static PhotoPickerFragment newInstance() {
        return new PhotoPickerFragment();
    }

    /**
     * Rows are built by newView, which stores a ViewHolder in the view tag. bindView reads that
     * tag back, so every row must come from the builder.
     */
    final class GalleryAdapter extends CursorAdapter {

        public GalleryAdapter(Context context) {
            // Starts with no cursor and flags 0, so no content observer is registered; new data
            // arrives only through the loader callbacks.
            super(context, null, 0);
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            // The ID becomes a content URI under the external images collection; ID 42 gives that
            // collection URI with /42 appended.
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            ViewHolder holder = (ViewHolder) view.getTag();
            // Picasso shows a flat colour placeholder until the image loads into the holder's
            // view.
            Picasso.with(context).load(imageUri).placeholder(new ColorDrawable(ChatColors.parseColor("8E8E93")))
            .into(holder.image);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            LinearLayout rootView = new LinearLayout(context);
            // Row parameters must be AbsHListView.LayoutParams because the parent is the
            // horizontal list.
            rootView.setLayoutParams(new AbsHListView.LayoutParams());
            ViewHolder holder = new ViewHolder();
            // Each image is as wide as half the screen height, for example 1920 / 2 = 960 px, with
            // a wrap-content height.
            holder.image = new SquaredImageView(context);
            // mContext is the context held by the adapter base class
            holder.image.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.getScreenHeight(mContext) / 2,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // CENTER_CROP fills the view and trims whatever overflows.
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            rootView.addView(holder.image);
            // Stored so that bindView can reach the image without searching the row.
            rootView.setTag(holder);
            return rootView;
        }

        @Override
        public final int getCount() {
            // Reports an empty list while getCursor() returns null, before any cursor has arrived or
            // after null was passed in.
            if (getCursor() == null) {
                return 0;
            }

            return super.getCount();
        }
    }

    /**
     * Holds the row's image view between newView and bindView.
     */
    private final class ViewHolder {
        SquaredImageView image;
    }
}
