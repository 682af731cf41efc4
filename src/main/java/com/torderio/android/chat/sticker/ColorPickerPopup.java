/*
 * Builds a popup holding a three-column grid of six colour swatches; tapping one posts a
 * TextColorSelectEvent with the swatch's position and closes the popup. The grid is created by
 * createContentView, which BasePopupWindow calls from its constructor, so it is ready as soon as
 * the constructor returns. The event carries only the index, not the colour string, so the order
 * of the list is what gives that index its meaning.
 */
package com.torderio.android.chat.sticker;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.sticker.adapters.ColorAdapter;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerPopup extends BasePopupWindow {
    protected static final String TAG = ColorPickerPopup.class.getSimpleName();

    public ColorPickerPopup(Context context) {
        super(context);
    }

    @Override
    public final View createContentView(Context context, FragmentManager fragmentManager) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        GridView gridView = new GridView(context);
        gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // Gaps of 4 dp between cells in both directions, converted to pixels for the current
        // screen density.
        gridView.setHorizontalSpacing(AppUtils.dpToPx(context, 4));
        gridView.setVerticalSpacing(AppUtils.dpToPx(context, 4));
        // Three columns stretched to share the width, so the six entries fill two rows of three.
        gridView.setNumColumns(3);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // Positions reported by the grid follow the adapter built from this list, so reordering
        // entries changes what each posted index refers to.
        List<String> colors = new ArrayList();
        colors.add("000000");
        colors.add("0000cc");
        colors.add("009900");
        colors.add("d81e3d");
        colors.add("f59105");
        colors.add("9900cc");
        gridView.setAdapter(new ColorAdapter(context, colors));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Posts the grid position, 0 to 5; tapping the fourth swatch posts 3.
                EventBus.getInstance().post(new Event.TextColorSelectEvent(position));
                // Closes at once, unlike the delayed dismissal that BasePopupWindow applies to
                // outside touches.
                dismiss();
            }
        });
        layout.addView(gridView);
        return layout;
    }

    private View initWindow(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        GridView gridView = new GridView(context);
        gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        gridView.setHorizontalSpacing(AppUtils.dpToPx(context, 4));
        gridView.setVerticalSpacing(AppUtils.dpToPx(context, 4));
        gridView.setNumColumns(3);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        List<String> colors = new ArrayList();
        colors.add("000000");
        colors.add("0000cc");
        colors.add("009900");
        colors.add("d81e3d");
        colors.add("f59105");
        colors.add("9900cc");
        gridView.setAdapter(new ColorAdapter(context, colors));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                EventBus.getInstance().post(new Event.TextColorSelectEvent(position));
                dismiss();
            }
        });
        layout.addView(gridView);
        return layout;
    }
}
