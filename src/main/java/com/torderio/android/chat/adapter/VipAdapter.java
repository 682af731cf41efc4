/*
 * Feeds a list view with one row per clan, building each row in code: avatar at left, action icon
 * at right, name and subtitle stacked between them, and a thin divider along the bottom. getView
 * builds the row tree only when no recycled row is given, stores the child views in a holder on
 * the row's tag, and on every call binds the clan at that position. Icons and the default avatar
 * are looked up by name through the DaoManager instance fetched in the constructor.
 */
package com.torderio.android.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.model.Clan;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.view.CircularNetworkImageView;

import java.util.ArrayList;

public final class VipAdapter extends BaseAdapter {

    private Context context;

    /**
     * The passed list itself, not a copy; its size is the row count and every lookup reads it
     * directly.
     */
    private ArrayList<Clan> vips;

    private DaoManager daoManager;

    public VipAdapter(Context c, ArrayList<Clan> vips) {
        this.context = c;
        this.vips = vips;
        this.daoManager = DaoManager.getInstance(this.context);
    }

    @Override
    public int getCount() {
        return vips.size();
    }

    private Clan getItemAt(int index) {
        return vips.get(index);
    }

    /**
     * Ids are positions, so they are not tied to a clan and shift whenever the list changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        VipViewHolder mHolder;
        // Built only when the list has no row to recycle; a recycled row keeps its child views and
        // only receives fresh data below.
        if (view == null) {
            int imageSize = DeviceUtils.dpToPx(context, 64);
            int margin = DeviceUtils.dpToPx(context, 8);
            mHolder = new VipViewHolder();

            RelativeLayout rl = new RelativeLayout(this.context);
            rl.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

            // Clan avatar.
            mHolder.avatarView = new CircularNetworkImageView(context);
            // Ids are set before the layout rules are built, because those rules refer to sibling
            // views by getId().
            DrawableUtils.setUniqueId(mHolder.avatarView);
            mHolder.avatarView.setPadding(margin, margin, margin, margin);
            mHolder.avatarView.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
            // One stored image is both the placeholder while the avatar loads and the fallback
            // when loading fails.
            mHolder.avatarView.setDefaultImage(DrawableUtils.decodeBase64Bitmap(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));
            mHolder.avatarView.setErrorImage(DrawableUtils.decodeBase64Bitmap(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));

            // Action icon, aligned to right and center vertical.
            mHolder.actionIcon = new ImageView(context);
            DrawableUtils.setUniqueId(mHolder.actionIcon);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(context, 48), DeviceUtils.dpToPx(context, 32));
            lp2.setMargins(0, 0, margin, 0);
            lp2.addRule(RelativeLayout.CENTER_VERTICAL);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mHolder.actionIcon.setLayoutParams(lp2);

            // Clan name.
            mHolder.nameView = new TextView(context);
            DrawableUtils.setUniqueId(mHolder.nameView);
            mHolder.nameView.setTextSize(14);
            mHolder.nameView.setTextColor(Color.parseColor("#292f33"));
            mHolder.nameView.setTypeface(mHolder.nameView.getTypeface(), Typeface.BOLD);
            mHolder.nameView.setGravity(Gravity.BOTTOM);
            // Each text line is half the avatar height, so name and subtitle together span the
            // full 64dp of the avatar.
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imageSize / 2);
            lp3.addRule(RelativeLayout.RIGHT_OF, mHolder.avatarView.getId()); // Avatar right
            lp3.addRule(RelativeLayout.LEFT_OF, mHolder.actionIcon.getId()); // Action left
            mHolder.nameView.setLayoutParams(lp3);

            // Clan subtitle.
            mHolder.subtitleView = new TextView(context);
            DrawableUtils.setUniqueId(mHolder.subtitleView);
            mHolder.subtitleView.setTextSize(14f);
            mHolder.subtitleView.setTextColor(Color.parseColor("#8e8e93"));
            RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imageSize / 2);
            lp4.addRule(RelativeLayout.RIGHT_OF, mHolder.avatarView.getId()); // Avatar right
            lp4.addRule(RelativeLayout.LEFT_OF, mHolder.actionIcon.getId()); // Action left
            lp4.addRule(RelativeLayout.BELOW, mHolder.nameView.getId()); // Below name
            mHolder.subtitleView.setLayoutParams(lp4);

            mHolder.dividerView = new View(context);
            DrawableUtils.setUniqueId(mHolder.dividerView);
            mHolder.dividerView.setBackgroundColor(Color.parseColor("#e8eaf1"));
            RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
            // Starts right of the avatar and lines up with its bottom edge, so the divider runs
            // under the text and icon only.
            lp5.addRule(RelativeLayout.RIGHT_OF, mHolder.avatarView.getId());
            lp5.addRule(RelativeLayout.ALIGN_BOTTOM, mHolder.avatarView.getId());
            mHolder.dividerView.setLayoutParams(lp5);

            rl.addView(mHolder.avatarView);
            rl.addView(mHolder.actionIcon);
            rl.addView(mHolder.nameView);
            rl.addView(mHolder.subtitleView);
            rl.addView(mHolder.dividerView);

            view = rl;
            // Stores the holder on the row so a recycled row can be rebound without rebuilding its
            // views.
            view.setTag(mHolder);
        } else {
            mHolder = (VipViewHolder) view.getTag();
        }

        Clan item = getItemAt(i);
        mHolder.avatarView.loadImage(item.getAvatarUrl(), VolleyManager.getImageLoader());
        mHolder.nameView.setText(item.getName());
        // A fixed English pattern with positional arguments, for example level 3 and 120 members
        // give "Vip 3 - 120 members".
        mHolder.subtitleView.setText(String.format("Vip %1$d - %2$d members", item.getVipLevel(), item.getMemberCount()));
        // Only an exact "joined" status shows the done icon, and any other status shows the add
        // icon; the icon's visibility is never changed here, so every row shows one.
        if (item.getStatus().equals("joined"))
            DrawableUtils.setImageByName(mHolder.actionIcon, daoManager, "btn_menu_done.png");
        else
            DrawableUtils.setImageByName(mHolder.actionIcon, daoManager, "btn_menu_add.png");
        return view;
    }

    /**
     * Keeps one row's child views so recycled rows skip view construction.
     */
    private final class VipViewHolder {

        private CircularNetworkImageView avatarView;

        private TextView nameView;

        private TextView subtitleView;

        private ImageView actionIcon;

        private View dividerView;
    }

    /**
     * Returns the Clan at that position as an Object, so callers cast the result back to Clan.
     */
    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }
}
