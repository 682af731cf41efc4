/*
 * Shows the user's sticker packs in a dialog as a tab strip above a ViewPager, with one
 * four-column grid per pack. initViews takes one of two paths. If packs are stored, they are read
 * on a background thread and the tabs are built on the UI thread. Otherwise they are requested
 * from the server, and each pack and its stickers are stored before the tabs are built. Both paths
 * append to the shared stickerPacks list, and buildTabs adds its views to rootLayout, so
 * createContentView must have run before either path finishes.
 */
package com.torderio.android.chat.sticker;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.StickerPackDao;
import com.torderio.android.chat.widget.DynamicIconTabPageIndicator;
import com.torderio.android.core.view.PagerSlidingTabStrip;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Dialog that shows the user's sticker packs as tabs, one grid per pack. Tapping a sticker posts
 * its id on the event bus and then calls dismiss() on this panel.
 */
public class StickerPanel extends BaseDialogFragment {

	/**
	 * Used as the log tag and also passed as the request tag to getUserStickers.
	 */
	final String logTag = StickerPanel.class.getSimpleName();
	
	/**
	 * Static, so every instance shares it: each newInstance call replaces the anchor that
	 * getAnchorView returns for any panel.
	 */
	private static View anchorView;

	public static StickerPanel newInstance(View anchorView) {
		StickerPanel instance = new StickerPanel();
		StickerPanel.anchorView = anchorView;
		return instance;
	}

	/**
	 * Created in createContentView; buildTabs adds the indicator and pager here, so it must exist
	 * before packs arrive.
	 */
	LinearLayout rootLayout;

	private ApiClient apiClient;
	/**
	 * Filled by both load paths; the pager adapter keeps this same list rather than a copy made
	 * here.
	 */
	List<StickerPack> stickerPacks = new ArrayList<StickerPack>();

	/**
	 * Orientation captured once in initData; getWidth and getHeight size the dialog from this
	 * value, not from the current configuration.
	 */
	private int layoutMode;

	@Override
	protected final void initData() {
		// initViews sends its server request through apiClient, so this must be assigned before
		// initViews runs.
		apiClient = ApiClient.getInstance().init(context);
		this.layoutMode = AppUtils.getScreenOrientation(context);
	}

	@Override
	protected final void initViews() {
		// A null DAO and an empty table both fall back to the server request.
		StickerPackDao stickerPackDao = daoManager.getStickerPackDao();

		// Use the stored sticker packs when there are any, otherwise fetch them
		if (stickerPackDao != null) {

			long stickerPackSize = stickerPackDao.count();

			if (stickerPackSize > 0) {
				
				// The returned task is not kept; the tabs appear once its continuation runs.
				loadStickersTask();

			} else {
				apiClient.getUserStickers(logTag, createSuccessListener(),
						createErrorListener());
			}
		} else {
			apiClient.getUserStickers(logTag, createSuccessListener(),
					createErrorListener());
		}
	}
	
	// Reads the stored packs off the calling thread, then builds the tabs on the UI thread
	private Task<Void> loadStickersTask() {
		return Task.callInBackground(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Runs on the background thread; packs are appended to the shared list that
				// buildTabs later hands to the adapter.
				List<StickerPack> packs = daoManager
						.getAllStickers();

				for (StickerPack pack : packs) {
					stickerPacks.add(pack);
				}

				return null;
			}
		}).continueWith(new Continuation<Void, Void>() {
			@Override
			public Void then(Task<Void> task) throws Exception {
				// Runs on the UI thread executor because buildTabs creates views and adds them to
				// rootLayout.
				buildTabs();
				return null;
			};
		}, Task.UI_THREAD_EXECUTOR);
	}

	@Override
	protected final View getAnchorView() {
		return anchorView;
	}

	private Response.Listener<JSONObject> createSuccessListener() {

		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				Log.d(logTag, response.toString());

				// Parses the response into packs; an empty result returns early, leaving the panel
				// with no tabs and storing nothing.
				List<StickerPack> packs = JsonParser.parseStickerPacks(response);

				if (packs.size() == 0) {
					return;
				}

				for (StickerPack pack : packs) {
					stickerPacks.add(pack);
					// Saving each pack and its stickers, keyed by the pack id, means the next
					// panel finds a nonzero count and takes the stored path instead of the
					// network.
					daoManager.saveStickerPack(pack);
					daoManager.saveStickers(pack.getStickers(), pack.getStickerPackId());
				}
				
				buildTabs();
			}
		};
	}

	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures are only printed, so the panel stays empty with no tabs.
				error.printStackTrace();
			}
		};
	}

	private void buildTabs() {
		ViewPager pager = new ViewPager(context);
		// A height of 0 with weight 1 lets the pager fill whatever height remains below the 36dp
		// indicator.
		pager.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		StickerPagerAdapter adapter = new StickerPagerAdapter(stickerPacks);

		pager.setAdapter(adapter);

		DynamicIconTabPageIndicator indicator = new DynamicIconTabPageIndicator(
				context);
		indicator.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(
						context, 36)));
		indicator.setViewPager(pager);

		// The indicator is added first so that it sits above the pager in the vertical root.
		rootLayout.addView(indicator);
		rootLayout.addView(pager);
	}

	@Override
	protected final int getWidth() {
		// Integer arithmetic: in landscape a 1920px-wide screen gives 1920*2/3 = 1280; in portrait
		// the full width is used.
		if (this.layoutMode == Configuration.ORIENTATION_LANDSCAPE) {
			return AppUtils.getScreenWidth(context) * 2 / 3;
		} else {
			return AppUtils.getScreenWidth(context);
		}
	}

	@Override
	protected final int getHeight() {

		if (this.layoutMode == Configuration.ORIENTATION_LANDSCAPE) {
			// For example, landscape height 1080 gives 720, and portrait height 1920 gives 960.
			return AppUtils.getScreenHeight(context) * 2 / 3;
		} else {
			return AppUtils.getScreenHeight(context) / 2;
		}
	}

	@Override
	protected final String getBackgroundImageName() {
		// Looks up a stored image by file name and returns its string form as the background name.
		return daoManager.getImageByName(
				"com_torderio_black_transparent_window.9.png").toString();
	};

	@Override
	protected final int getThemeResId() {
		return 0;
	}

	@Override
	protected final View createContentView() {
		// Vertical root that fills the dialog; buildTabs appends the indicator and then the pager
		// to it.
		rootLayout = new LinearLayout(context);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		AppUtils.assignViewId(rootLayout);
		return rootLayout;
	}

	/**
	 * Supplies one sticker grid per pack and, for the tab strip, each pack's tab icon.
	 */
	private final class StickerPagerAdapter extends PagerAdapter implements
			PagerSlidingTabStrip.TabIconProvider {

		private List<StickerPack> packs;

		public StickerPagerAdapter(List<StickerPack> packs) {
			this.packs = packs;
		}

		@Override
		public String getPageIcon(int position) {
			return packs.get(position).getTabIcon();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager drop and recreate every page whenever the data set
			// changes.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return packs.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the grid view itself, as returned by instantiateItem.
			if (view == object) {
				return true;
			}

			return false;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Each page is a new grid of 4 stretched columns with 8dp left padding, backed by that
			// pack's stickers.
			GridView stickerGrid = new GridView(context);
			stickerGrid.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			stickerGrid
					.setPadding(AppUtils.dpToPx(context, 8), 0, 0, 0);
			stickerGrid
					.setNumColumns(4);
			stickerGrid
					.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			stickerGrid.setAdapter(new StickerGridAdapter(context, packs.get(
							position).getStickers()));

			container.addView(stickerGrid);
			return stickerGrid;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the grid that instantiateItem added for this page.
			container.removeView((GridView) object);
		}

		private final class StickerGridAdapter extends ArrayAdapter<Sticker> {

			public StickerGridAdapter(Context context, List<Sticker> stickers) {
				// Resource id 0 is passed because getView builds each cell in code rather than
				// inflating a layout.
				super(context, 0, stickers);
			}

			@Override
			public final View getView(int position, View convertView, ViewGroup parent) {

				final StickerViewHolder holder;

				if (convertView == null) {
					// New cell: a 48dp image centered in a wrap-content RelativeLayout, with the
					// holder kept in the tag for reuse.
					holder = new StickerViewHolder();
					RelativeLayout root = new RelativeLayout(context);
					root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

					holder.iconView = new ImageView(context);
					RelativeLayout.LayoutParams iconViewLayout = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 48), AppUtils.dpToPx(context, 48));
					iconViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
					holder.iconView.setLayoutParams(iconViewLayout);
					holder.iconView.setFocusable(false);
					
					root.addView(holder.iconView);

					root.setClickable(true);
					root.setTag(holder);
					convertView = root;
					
				} else {
					// Recycled cell: reuse the image view found through the tag.
					holder = (StickerViewHolder) convertView.getTag();
				}

				final Sticker sticker = getItem(position);
				
				// Picasso ties the load to the ImageView, so a recycled cell's earlier request is
				// replaced by this sticker's image.
				Picasso.with(context).load(sticker.getStickerUrl()).into(holder.iconView);
				
				// The listener is set again on every bind so it captures this position's sticker,
				// not the one the recycled view last showed.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						
						EventBus.getDefault().post(new Event.StickerClickEvent(sticker.getStickerId()));
						StickerPanel.this.dismiss();
					}
				});

				return convertView;
			}
		}

		private final class StickerViewHolder {
			ImageView iconView;
		}
	}
}
