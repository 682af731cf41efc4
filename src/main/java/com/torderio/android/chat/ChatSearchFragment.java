/*
 * Builds the shared pieces of a search screen: a rounded search bar holding an icon and a
 * single-line text field, and a centered grey message shown when a list is empty. onCreate must
 * run first, because it sets the context, the two managers and the language that buildSearchBar
 * reads for the icon and the localized hint. buildSearchBar also stores the field it creates in
 * searchField, so subclasses can read what was typed.
 */
package com.torderio.android.chat;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.ApiManager;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;

public class ChatSearchFragment extends Fragment {
    protected Context context;

    protected ApiManager appManager;
    protected DaoManager daoManager;

    /**
     * Stays null until buildSearchBar runs, and each call replaces it with a new field.
     */
    protected EditText searchField;

    /**
     * Set to an empty string in onCreate and not changed by the code here.
     */
    protected String keyword;
    protected String language;

    /**
     * Final, so subclasses can rely on context, both managers and language being set before their
     * own later lifecycle code runs.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        keyword = "";
        appManager = ApiManager.getInstance().init(context);
        daoManager = DaoManager.getInstance(context);

        language = AppPreferences.getInstance().init(context).getLang();
    }

    protected final View buildSearchBar() {
        // One 24dp value serves as the corner radius, the icon's width and height, and the field's
        // height, so changing it resizes all three together.
        final int radius = DeviceUtils.dpToPx(context, 24.0F);
        final int padding = DeviceUtils.dpToPx(context, 8.0F);

        final LinearLayout wrapper = new LinearLayout(context);
        // AbsListView layout params let the returned bar be added as a row or header of a
        // ListView.
        wrapper.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        LinearLayout searchBox = new LinearLayout(context);
        DrawableUtils.setBackgroundCompat(searchBox, createRoundedBackground(radius));
        searchBox.setOrientation(LinearLayout.HORIZONTAL);
        searchBox.setGravity(Gravity.CENTER);
        // Vertical padding is half the horizontal padding: 8dp gives 8dp left and right and 4dp
        // top and bottom.
        searchBox.setPadding(padding, padding / 2, padding, padding / 2);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(padding, padding, padding, padding);
        searchBox.setLayoutParams(params);

        final ImageView imageView = new ImageView(context);
        DrawableUtils.setImageByName(imageView, daoManager, "head_chat.png");
        // Square icon sized radius by radius, matching the field height.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(radius, radius));

        searchField = new EditText(context);
        searchField.setHint(daoManager.getStringByKey("search", language));
        searchField.setTextSize(13);
        searchField.setTextColor(Color.parseColor("#292f33"));
        searchField.setHintTextColor(Color.parseColor("#8e8e93"));
        // Single line plus the search IME action makes the keyboard show a search key instead of
        // inserting a line break.
        searchField.setSingleLine(true);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setPadding(padding, 0, 0, 0);
        DrawableUtils.setBackgroundCompat(searchField, null);
        searchField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, radius));

        searchBox.addView(imageView);
        searchBox.addView(searchField);

        wrapper.addView(searchBox);

        return wrapper;
    }

    /**
     * The list must already sit inside a ViewGroup parent; the message is added to that parent at
     * full size, and the list shows it in its own place while its adapter is empty.
     */
    protected final void setEmptyMessage(final ListView listView, final String text) {
        final TextView emptyMessage;
        emptyMessage = new TextView(context);
        emptyMessage.setText(text);
        emptyMessage.setTextColor(Color.parseColor("#8e8e93"));
        emptyMessage.setGravity(Gravity.CENTER);

        // Removing the previous empty view first keeps repeated calls from stacking several
        // messages in the parent.
        if (listView.getEmptyView() != null) {
            ((ViewGroup) listView.getParent()).removeView(listView.getEmptyView());
        }

        ((ViewGroup) listView.getParent()).addView(emptyMessage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyMessage);
    }

    /**
     * Draws a 1dp grey border by layering a white rounded rectangle over a grey one.
     */
    private Drawable createRoundedBackground(final int radius) {
        final int borderWidth = DeviceUtils.dpToPx(context, 1.0F);

        // The eight values are the x and y radius of each of the four corners; the null inner
        // arguments make a solid shape.
        final RoundRectShape shape1 = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);
        final ShapeDrawable shapeDrawable = new ShapeDrawable(shape1);
        shapeDrawable.getPaint().setColor(Color.parseColor("#e8eaf1"));
        // This padding insets the next layer of the LayerDrawable by borderWidth on every side,
        // which leaves the grey edge visible.
        shapeDrawable.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);

        // The inner shape is smaller by two borders so its curve stays inside the outer one; for
        // example, a 48px radius with a 2px border gives 46px.
        final int innerRadius = radius - (2 * borderWidth);
        final RoundRectShape shape2 = new RoundRectShape(new float[]{innerRadius, innerRadius, innerRadius, innerRadius, innerRadius, innerRadius, innerRadius, innerRadius}, null, null);
        final ShapeDrawable shapeDrawable2 = new ShapeDrawable(shape2);
        shapeDrawable2.getPaint().setColor(Color.WHITE);

        // Layer order matters: the grey shape is drawn first and the white one on top of it.
        return new LayerDrawable(new Drawable[]{shapeDrawable, shapeDrawable2});
    }

}
