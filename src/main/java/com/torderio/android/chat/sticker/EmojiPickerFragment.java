/*
 * Shows a dialog with the emoji strings passed under the "emojis" argument, laid out in an
 * eight-column grid. BaseDialogFragment drives it through initData, the size getters and
 * createContentView; the getters and the grid read the fields that initData fills. The anchor is
 * held in a static field set by newInstance, so all instances share it and the latest call decides
 * which view every instance returns.
 */
package com.torderio.android.chat.sticker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torderio.android.chat.sticker.adapters.EmoticonAdapter;
import com.torderio.android.core.util.AppUtils;

import java.util.ArrayList;

public final class EmojiPickerFragment extends BaseDialogFragment {
    /**
     * Static, so it outlives any single fragment and is overwritten by each newInstance call.
     */
    private static View anchorView;
    private ArrayList<String> emojis;
    private int orientation;

    private static EmojiPickerFragment
    newInstance(View anchorView, Bundle arguments) {
        EmojiPickerFragment fragment = new EmojiPickerFragment();
        fragment.setArguments(arguments);
        EmojiPickerFragment.anchorView = anchorView;
        return fragment;
    }

    @Override
    protected final void initData() {
        // A missing "emojis" key yields null here, and that null is then handed to the adapter.
        emojis = getArguments().getStringArrayList("emojis");
        // Read once; the size getters use this stored value rather than querying the orientation
        // again.
        orientation = AppUtils.getScreenOrientation(context);
    }

    @Override
    protected final void initViews() {
    }

    @Override
    protected final View getAnchorView() {
        return anchorView;
    }

    @Override
    protected final int getWidth() {
        // Landscape gets two thirds of the width, for example 1920 * 2 / 3 = 1280. Otherwise
        // it gets the full width.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return AppUtils.getScreenWidth(context) * 2 / 3;
        }

        return AppUtils.getScreenWidth(context);
    }

    @Override
    protected final int getHeight() {
        // Landscape gets half the height, for example 1080 / 2 = 540. Otherwise it gets a
        // third.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return AppUtils.getScreenHeight(context) / 2;
        }

        return AppUtils.getScreenHeight(context) / 3;
    }

    @Override
    protected final View createContentView() {
        GridView gridView = new GridView(context);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Only left padding of 8 dp; the other sides have none.
        gridView.setPadding(AppUtils.dpToPx(context, 8), 0, 0, 0);
        gridView.setHorizontalSpacing(AppUtils.dpToPx(context, 4));
        gridView.setVerticalSpacing(AppUtils.dpToPx(context, 4));
        // Eight columns stretched across the available width.
        gridView.setNumColumns(8);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setAdapter(new EmoticonAdapter(context, emojis));
        return gridView;
    }

    @Override
    protected final String getBackgroundImageName() {
        return daoManager.getImageByName("com_torderio_black_transparent_window.9.png");
    }

    @Override
    protected final int getThemeResId() {
        return 0;
    }
}
