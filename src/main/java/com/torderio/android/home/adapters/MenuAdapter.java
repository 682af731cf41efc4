/*
 * Backs a list-type view of six fixed menu entries, each an icon above a label, with the labels
 * looked up in the current language when the adapter is constructed. Labels and icon file names
 * live in two parallel arrays indexed by position, so getView reads the same index from both. Rows
 * are built in code only when no view is offered for reuse, and they are rebound through a holder
 * kept in the view's tag.
 */
package com.torderio.android.home.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.view.SquareLinearLayout;

public final class MenuAdapter extends BaseAdapter {

    private Context context;
    private String[] labels;
    private String[] icons;
    /**
     * Read once at construction, so the labels stay in the language that was active then.
     */
    private String languageCode;
    private DaoManager daoManager;

    public MenuAdapter(Context context) {
        this.context = context;
        daoManager = DaoManager.getInstance(context);
        languageCode = AppPreferences.getInstance().init(context).getLang();
        // The order here sets the menu positions; each label must stay at the same index as its
        // icon in the icons array.
        labels = new String[]{daoManager.getStringByKey("invite_friends", languageCode),
            daoManager.getStringByKey("create_new_clan", languageCode),
            daoManager.getStringByKey("support", languageCode),
            daoManager.getStringByKey("profile", languageCode),
            daoManager.getStringByKey("game_details", languageCode),
            daoManager.getStringByKey("logout", languageCode)
        };
        // Must hold at least as many names as there are labels, since getCount uses the labels'
        // length and getView indexes both arrays with the same position.
        icons = new String[]{
            "ic_invite_friends.png",
            "ic_create_clan.png",
            "ic_support.png",
            "ic_profile.png",
            "ic_game_info.png",
            "ic_logout.png"
        };
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the localized label string, not an icon or a view.
        return getLabel(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup view_group) {
        MenuViewHolder menu_view_holder;
        if (view == null) {
            final int ICON_SIZE_DP = 48;
            int icon_size_dp = ICON_SIZE_DP;
            final int PADDING_DP = 4;
            int padding_dp = PADDING_DP;
            int icon_size = DeviceUtils.dpToPx(context, icon_size_dp);
            int padding = DeviceUtils.dpToPx(context, padding_dp);
            final SquareLinearLayout container = new SquareLinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER);
            // Transparent background that turns white when pressed
            DrawableUtils.setBackgroundCompat(container, DrawableUtils.createColorStateDrawable(Color.TRANSPARENT, Color.WHITE));
            container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            menu_view_holder = new MenuViewHolder();
            menu_view_holder.icon = new ImageView(context);
            menu_view_holder.icon.setLayoutParams(new ViewGroup.LayoutParams(icon_size, icon_size));

            final int LABEL_TEXT_SIZE = 14;
            int label_text_size = LABEL_TEXT_SIZE;
            final String LABEL_TEXT_COLOR = "#8e8e93";
            String label_text_color = LABEL_TEXT_COLOR;
            menu_view_holder.label = new TextView(context);
            menu_view_holder.label.setTextSize(label_text_size);
            menu_view_holder.label.setTextColor(Color.parseColor(label_text_color));
            // Top padding puts the converted 4 dp gap between the icon and the label.
            menu_view_holder.label.setPadding(0, padding, 0, 0);
            menu_view_holder.label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The icon is added before the label, and the vertical orientation places it on top,
            // with both centred by the container's gravity.
            container.addView(menu_view_holder.icon);
            container.addView(menu_view_holder.label);
            view = container;
            view.setTag(menu_view_holder);
        } else {
            menu_view_holder = (MenuViewHolder) view.getTag();
        }

        // The icon image is looked up by name through DaoManager on every bind, including for
        // reused rows.
        DrawableUtils.setImageByName(menu_view_holder.icon, daoManager, icons[position]);
        menu_view_holder.label.setText(labels[position]);
        return view;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a position outside 0 to 5.
     */
    private String getLabel(int position) {
        return labels[position];
    }

    /**
     * Holds the icon and label of one built row, so reuse skips view lookups.
     */
    private final class MenuViewHolder {

        private ImageView icon;
        private TextView label;
    }
}
