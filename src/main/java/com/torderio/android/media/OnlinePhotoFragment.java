/*
 * Shows remote photos in a three-column grid, loaded one page at a time and opened full size on
 * tap. onCreate keeps the activity as context, onCreateView builds a progress bar with a hidden
 * grid over it, and onActivityCreated binds an adapter to the shared photos list and requests the
 * first page. Each successful response appends to photos and stores cursor and count, which
 * loadMore reads at scroll end to decide whether to request another page. onActivityCreated has to
 * run after onCreateView, because it uses the photoGrid created there.
 */
package com.torderio.android.media;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.RalbetecApi;
import com.torderio.android.core.listener.ListScrollListener;
import com.torderio.android.core.model.Photo;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.media.adapter.PhotoAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OnlinePhotoFragment
		extends Fragment
						implements AdapterView.OnItemClickListener, ListScrollListener.ScrollEndListener
{

	/**
	 * loadMore compares the last page's count against this, so any page shorter than 20 stops
	 * further requests.
	 */
	private static final int PAGE_SIZE = 20;

	private static final String TAG = "OnlinePhotoFragment";

	/**
	 * Photos reported by the last successful response's "count" field, not the size of photos; it
	 * stays 0 until a page arrives, so loadMore requests nothing before then.
	 */
	int count;
	/**
	 * Paging token from the last successful response, sent with the next request; it is null for
	 * the first request and becomes "" when a response has no cursor.
	 */
	String cursor;
	Context context;

	private RalbetecApi requestManager;
	
	AppPreferences localeManager;

	/**
	 * The adapter reads the same list object as photos, so appending to photos and then calling
	 * notifyDataSetChanged is enough to grow the grid.
	 */
	PhotoAdapter adapter;
	GridView photoGrid;
	ArrayList<Photo> photos;
	ProgressBar progressBar;

	public static OnlinePhotoFragment newInstance()
	{
		OnlinePhotoFragment fragment = new OnlinePhotoFragment();

		return fragment;
	}

	// Sets up the context and the api and locale managers
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getActivity();
		requestManager = RalbetecApi.getInstance().init(context);
		localeManager = AppPreferences.getInstance().init(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The 4dp gap is converted to pixels once and used for both the horizontal and the
		// vertical spacing.
		int spacing = DeviceUtils.dpToPx(context, 4);

		RelativeLayout contentView = new RelativeLayout(context);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(context, 24), DeviceUtils.dpToPx(context, 24));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(params);
		progressBar.setVisibility(View.VISIBLE);

		photoGrid = new GridView(context);
		photoGrid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		photoGrid.setNumColumns(3);
		photoGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		photoGrid.setHorizontalSpacing(spacing);
		photoGrid.setVerticalSpacing(spacing);
		// The grid stays hidden so that only the spinner shows; both response listeners hide the
		// spinner and reveal the grid.
		photoGrid.setVisibility(View.INVISIBLE);
		photoGrid.setOnItemClickListener(this);
		// Passing this registers the fragment as the listener's ScrollEndListener, whose loadMore
		// below asks for further pages.
		photoGrid.setOnScrollListener(new ListScrollListener(this));
		contentView.addView(progressBar);
		// The grid is added after the progress bar, so it is drawn above it in the RelativeLayout.
		contentView.addView(photoGrid);

		return contentView;
	}

	// Binds the adapter and requests the first page of photos
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The list is created here and not in onCreate, so each call starts from an empty grid.
		photos = new ArrayList<Photo>();
		adapter = new PhotoAdapter(context, photos);

		photoGrid.setAdapter(adapter);

		// cursor is still null on this first call.
		RalbetecApi.getPhotos(TAG, cursor, responseListener, errorListener);
	}
	
	/**
	 * Handles every page, the first one and each one that loadMore requests. Photos are parsed
	 * only when status is true and errorCode is 0; any other result just reveals the grid and
	 * shows no message.
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
    		AppLog.info(context, "get photo request success");
    		AppLog.debug(response.toString());
    		
    		progressBar.setVisibility(View.GONE);
			photoGrid.setVisibility(View.VISIBLE);
			
			final boolean status = JsonParser.optBoolean(response, "status");
	        final int errorCode = JsonParser.optInt(response, "errorCode");
	        
			if (status && (errorCode == 0))
			{
				JSONObject data = JsonParser.optJsonObject(response, "data");
				cursor = JsonParser.optString(data, "cursor", "");
				// For example, a count of 20 lets loadMore fetch again, and a count of 7 ends the
				// paging.
				count = JsonParser.optInt(data, "count");
				JSONArray array = JsonParser.optJsonArray(data, "photos");
				
				Photo item;
				
				int length = array.length();
				
				// Each entry becomes a Photo whose four string fields default to "" when missing.
				for (int i = 0; i < length; i++)
				{
					JSONObject obj = JsonParser.optJsonObject(array, i);
					
					item = new Photo();
					item.setPhotoId(JsonParser.optString(obj, "photoId", ""));
					item.setType(JsonParser.optString(obj, "type", ""));
					item.setThumb(JsonParser.optString(obj, "thumb", ""));
					item.setUrl(JsonParser.optString(obj, "url", ""));
					
		            photos.add(item);
				}
				
				// photos holds every page so far, so the message appears only when nothing has
				// loaded at all; an empty later page changes nothing.
				if (photos.isEmpty())
				{
					final String message = DaoManager.getInstance(context).getStringByKey("no_photo_found", localeManager.getLang());
                    showMessage(message);
				}
				else
				{
					adapter.notifyDataSetChanged();
				}
			}
        }
    };
    
    /**
     * On a failed request, a localized "request_error" string is shown as the grid's empty view,
     * which the GridView displays only while the adapter has no items.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
    		AppLog.info(context, "get photo request error");

    		error.printStackTrace();
    		
    		progressBar.setVisibility(View.GONE);
			photoGrid.setVisibility(View.VISIBLE);
            
            final String message = DaoManager.getInstance(context).getStringByKey("request_error", localeManager.getLang());
            showMessage(message);
        }
    };

	/**
	 * For example, after a page with count 20 the next page is requested with the stored cursor;
	 * after count 12, scrolling to the end does nothing.
	 */
	@Override
	public void loadMore()
	{
		// a full page means more photos may follow
		if (count == PAGE_SIZE)
		{
			RalbetecApi.getPhotos(TAG, cursor, responseListener, errorListener);
		}
	}
	
	/**
	 * position indexes photos directly, because the adapter reads the same list, and the viewer is
	 * told the url is not a local file.
	 */
	@Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // Any fragment already tagged PHOTO_VIEWER is removed in the same transaction that shows
        // the new viewer. The transaction is on the back stack, so Back reverses it.
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();

        Fragment prev = getActivity().getFragmentManager().findFragmentByTag("PHOTO_VIEWER");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // show the photo viewer
        PhotoViewerDialog photoViewer =
        		PhotoViewerDialog.newInstance(photos.get(position).getUrl(), false);
        photoViewer.show(ft, "PHOTO_VIEWER");
    }
	
	/**
	 * Puts a grey, centered TextView into the grid's parent and makes it the grid's empty view.
	 * Any previous empty view is removed first, so repeated calls replace the message instead of
	 * stacking views.
	 */
	private void showMessage(final String message)
    {
        TextView messageView = new TextView(getActivity());
        messageView.setText(message);
        messageView.setTextColor(Color.parseColor("#8e8e93"));
        messageView.setGravity(Gravity.CENTER);

        if (photoGrid.getEmptyView() != null)
        {
            ((ViewGroup)photoGrid.getParent()).removeView(photoGrid.getEmptyView());
        }
        ((ViewGroup)photoGrid.getParent()).addView(messageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        photoGrid.setEmptyView(messageView);
    }
}
