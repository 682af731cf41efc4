/*
 * Lists the image files in the app's photo directory as a three-column thumbnail grid; a tap opens
 * PhotoViewerDialog and a long press offers sharing or deleting. onCreate prepares the directory
 * and a byte-sized thumbnail cache, and onCreateView builds a spinner over a hidden grid.
 * onActivityCreated then scans the directory into photoPaths, attaches PhotoAdapter and swaps the
 * spinner for the grid. photoPaths is the adapter's own backing list, so grid positions index it
 * directly and deletions show after notifyDataSetChanged. Each cell shows a cached bitmap or
 * starts a PhotoLoadTask, which decodes off the UI thread, fills the cache and draws only if the
 * cell still points at that task.
 */
package com.torderio.android.media;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.sticker.ChatDialogs;
import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.media.widget.ThumbImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PhotoGridFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private GridView gridView;
	private ProgressBar progressBar;
	private String photoDir;

	PhotoAdapter adapter;
	/**
	 * Absolute paths of the listed images. The adapter wraps this same list, so a grid position is
	 * also an index into it.
	 */
	ArrayList<String> photoPaths;
	/**
	 * Keyed by absolute file path. It is read in getView and written by PhotoLoadTask on its
	 * worker thread.
	 */
	private BitmapCache thumbCache;
	Context context;

	public static PhotoGridFragment newInstance() {
		return new PhotoGridFragment();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		settings = AppPreferences.getInstance().init(context);

		// Thumbnails are cached in memory keyed by file path, so rows scrolled back into view
		// skip decoding.
		final int cacheSize = AppUtils.getMemoryCacheSize(context);
		thumbCache = new BitmapCache(cacheSize);

		// The directory is created up front so the scan in onActivityCreated usually finds an
		// existing, possibly empty, folder. If mkdirs fails, listFiles returns null, and that case
		// is handled there.
		photoDir = String.format(AppConfig.PHOTO_DIR_FORMAT, context.getPackageName());
		File dir = new File(photoDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		int spacing = DeviceUtils.dpToPx(context, 4.0F);

		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The spinner stays centred over the grid until onActivityCreated has filled the adapter.
		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams progressbarParams = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPx(context, 24.0F),
				DeviceUtils.dpToPx(context, 24.0F));
		progressbarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressbarParams);
		progressBar.setVisibility(View.VISIBLE);

		gridView = new GridView(context);
		gridView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Three columns stretched to the full width, with equal 4dp gaps both ways.
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setHorizontalSpacing(spacing);
		gridView.setVerticalSpacing(spacing);
		// INVISIBLE rather than GONE keeps the grid laid out while it is hidden behind the
		// spinner.
		gridView.setVisibility(View.INVISIBLE);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		root.addView(progressBar);
		root.addView(gridView);

		return root;
	}

    /**
     * Assigned in onCreate, and used only to choose the language of the empty-grid message.
     */
    private AppPreferences settings;
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		photoPaths = new ArrayList<String>();
		File dir = new File(photoDir);
		File[] files = dir.listFiles();
		// The empty message appears only when the directory cannot be listed or has no entries at
		// all. A folder holding only non-image files still gives an empty grid without the text.
		if (files != null && files.length > 0) {
			for (File f : files) {
				String filePath = f.getAbsolutePath();
				// Suffixes are matched case-sensitively, so a file named "a.JPG" is not listed.
				// Order follows whatever listFiles returns.
				if (filePath.endsWith(".png") || filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") ) {
					photoPaths.add(filePath);
				}
			}
		}else{
			String message = DaoManager.getInstance(context).getStringByKey("no_photo_found", settings.getLang());
			showEmptyMessage(message);
		}
		
		adapter = new PhotoAdapter(context, photoPaths);
		gridView.setAdapter(adapter);
		gridView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Any earlier viewer with the same tag is removed first so only one is shown.
		// addToBackStack makes the back key undo this transaction.
		FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
		Fragment prev = getActivity().getFragmentManager().findFragmentByTag("PHOTO_VIEWER");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		PhotoViewerDialog photoViewer = PhotoViewerDialog.newInstance(
				photoPaths.get(position), true);

		photoViewer.show(ft, "PHOTO_VIEWER");
	}
	
	/**
	 * Adds a centred grey TextView to the grid's parent and registers it as the grid's empty view,
	 * so the AdapterView shows it while the adapter has no items.
	 */
	private void showEmptyMessage(String msg) {
		TextView tv = new TextView(getActivity());
		tv.setText(msg);
		tv.setTextColor(Color.parseColor("#8e8e93"));
		tv.setGravity(Gravity.CENTER);

		// An earlier empty view is detached first, so repeated calls do not stack several
		// messages.
		if (gridView.getEmptyView() != null) {
			((ViewGroup) gridView.getParent()).removeView(gridView
					.getEmptyView());
		}
		((ViewGroup) gridView.getParent()).addView(tv,
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		gridView.setEmptyView(tv);
	}

	@Override
	public final boolean onItemLongClick(final AdapterView<?> parent,
			final View view, final int position, long id) {
        // The item order fixes the which values below: 0 shares and 1 deletes. position is
        // captured when the long press happens.
        ChatDialogs.showItemsDialog(PhotoGridFragment.this.context, new String[]{"Share", "Delete"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which){
                    case 0:{
                        // The share intent needs a content Uri, so the file is looked up in the
                        // MediaStore and registered there if it is missing.
                        Uri uri = findOrInsertMediaUri(context, new File(photoPaths.get(position)));
                        Intent intent = new Intent("com.ralbetec.torderio.action.POST");
                        intent.setData(uri);

                        // resolveActivity returns null when no installed app handles this action.
                        // In that case a confirm dialog offers to open a web page instead.
                        if (intent.resolveActivity(PhotoGridFragment.this.context.getPackageManager()) != null) {
                            PhotoGridFragment.this.startActivity(intent);
                        } else {
                            ChatDialogs.showConfirm(PhotoGridFragment.this.context, "You have to install ExampleApp first", "Install", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    Intent intentInstall = new Intent("" +
                                            "android.intent.action.VIEW");
                                    intentInstall.setData(Uri.parse("http://www.exampleapp.example"));
                                    PhotoGridFragment.this.startActivity(intentInstall);
                                }
                            });
                        }

                        break;
                    }

                    case 1:{
                        File file = new File(photoPaths.get(position));
                        if (file.exists() ) {
                            boolean isDeleted = file.delete();

                            // The path leaves the list only if the file was really deleted. The
                            // grid is refreshed either way.
                            if (isDeleted) {
                                photoPaths.remove(position);
                            }

                            adapter.notifyDataSetChanged();
                        }

                        break;
                    }

                    default:{
                        break;
                    }
                }
            }
        });
		// Returning true consumes the long press, so onItemClick does not fire for it as well.
		return true;
	}
	
	/**
	 * The layout resource 0 is never inflated, because getView builds every cell itself.
	 */
	final class PhotoAdapter extends ArrayAdapter<String> {
		public PhotoAdapter(Context context, List<String> photos) {
			// ArrayAdapter keeps the passed list itself rather than a copy, so changes to
			// photoPaths reach the grid.
			super(context, 0, photos);
		}

		public final View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				RelativeLayout root = new RelativeLayout(context);
				root.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

				holder.thumb = new ThumbImageView(
						context);
				holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.thumb.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

				root.addView(holder.thumb);
				convertView = root;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// a recycled view may still be loading an older image
			final PhotoLoadTask oldTask = (PhotoLoadTask) holder.thumb.getTag();
			if (oldTask != null) {
				// cancel(false) lets a decode already in progress finish, but a cancelled
				// AsyncTask skips onPostExecute. The stale image is therefore never drawn here.
				oldTask.cancel(false);
			}

			// Returns 0 when the file is not yet in the MediaStore. It is the parameter passed to
			// the task.
			long bitmapId = findMediaId(context, new File(this.getItem(position)));
			Bitmap bitmap = thumbCache.get(this.getItem(position));
			if (bitmap != null) {
				holder.thumb.setImageBitmap(bitmap);
			}else {
				PhotoLoadTask task = new PhotoLoadTask(holder.thumb, this.getItem(position));
	            // The old image is cleared so a recycled cell does not show the previous photo
	            // while the new one loads. The tag is set before execute so the next recycle can
	            // find and cancel this task.
	            holder.thumb.setImageBitmap(null);
	            holder.thumb.setTag(task);
	            task.execute(new Long[] { bitmapId });
			}
			
			return convertView;
		}

		private final class ViewHolder {
			private ThumbImageView thumb;
		}
	}
	
	/**
	 * Looks up the MediaStore row whose DATA column equals the absolute path and returns the first
	 * _ID, or 0 if there is no row or no cursor. The cursor is closed on both paths.
	 */
	private static long findMediaId(Context context, File path){
		String absolutePath = path.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { absolutePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			return id;
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return 0;
	}
	
	private static Uri findOrInsertMediaUri(Context context, File path) {
	    String absolutePath = path.getAbsolutePath();
	    ContentResolver contentResolver = context.getContentResolver();

	    Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                                          new String[]{MediaStore.Images.Media._ID},
	                                          MediaStore.Images.Media.DATA + "=? ",
	                                          new String[] { absolutePath }, null);
	    if (cursor != null && cursor.moveToFirst()) {
	        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
	        cursor.close();
	        Uri baseUri = Uri.parse("content://media/external/images/media");
	        return Uri.withAppendedPath(baseUri, "" + id);
	    } else {
	        if (cursor != null) {
	            cursor.close();
	        }
	        if (path.exists()) {
	            ContentValues values = new ContentValues();
	            values.put(MediaStore.Images.Media.DATA, absolutePath);

	            return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	        } else {
	            return null;
	        }
	    }
	}
	
	/**
	 * Coordinates with getView through the ImageView tag: the tag names the task currently allowed
	 * to draw into that view.
	 */
	public final class PhotoLoadTask extends AsyncTask<Long, Void, Bitmap> {
        private final ImageView image;
        private String path = "";
        public PhotoLoadTask(ImageView image, String path) {
        	this.image = image;
            this.path = path;
        }
        
        @Override
        protected final void onPreExecute() {
            image.setTag(this);
        }

        @Override
        protected final Bitmap doInBackground(Long... longs) {
            return loadBitmap(longs);
        }
        
        @Override
        protected final void onPostExecute(Bitmap result) {
            showBitmap(result);
        }
        
        /**
         * decodeFile is called without options, so the image is decoded at full resolution. It
         * returns null for a file that cannot be decoded, and nothing is cached then.
         * AppUtils.rotateBitmapFromPath produces the bitmap that is cached and shown.
         */
        private Bitmap loadBitmap(Long... params) {
            // The bitmap is decoded from path, which is also its cache key.
            
            Bitmap originalBitmap = BitmapFactory.decodeFile(path);
            if (originalBitmap == null){
            	return null;
            }
            
            Bitmap bitmap = AppUtils.rotateBitmapFromPath(originalBitmap, path);
            if (bitmap != null) {
                thumbCache.put(path, bitmap);
            }
            return bitmap;
        }

        // only show the result if the view was not recycled for another item
        private void showBitmap(Bitmap result)
        {
            // The tag is cleared after drawing, so a later getView on this cell finds no pending
            // task to cancel.
            if (image.getTag() == this) {
                image.setImageBitmap(result);
                image.setTag(null);
            }
        }
    }
	
	/**
	 * LruCache evicts the least recently used entries once the sum of sizeOf exceeds maxSize.
	 * Because sizeOf counts bytes, the size from AppUtils.getMemoryCacheSize is treated as bytes.
	 */
	public static final class BitmapCache extends LruCache<String, Bitmap> {
	    public BitmapCache(int maxSize) {
	            super(maxSize);
	    }

	    // entry size in bytes
	    @Override
	    protected final int sizeOf(String key, Bitmap value) {
	            return bitmapSize(value);
	    }
	    
	    private static int bitmapSize(Bitmap b)
	    {
	            // Counts the pixel bytes. For example, a 1000x800 ARGB_8888 bitmap has 4000 bytes
	            // per row, so 4000 × 800 = 3,200,000.
	            return b.getRowBytes() * b.getHeight();
	    }       
		
	}
}
