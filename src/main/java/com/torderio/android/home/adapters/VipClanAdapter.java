/*
 * Turns a list of clans into list rows built in code, each with a round avatar, a bold clan name,
 * a line with the VIP level and member count, and an action button whose image shows whether the
 * clan is joined. The layout mirrors FollowAdapter's: views are created only when no row is
 * offered for reuse, held in a VipClanViewHolder stored as the row's tag, and rebound from the
 * clan at that position on each call. Avatars come through VolleyManager's image loader, and the
 * button image comes from DaoManager by file name.
 */
package com.torderio.android.home.adapters;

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

public final class VipClanAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list, kept without copying; getCount and getView read it directly.
     */
    private ArrayList<Clan> clans;
    private DaoManager daoManager;

    public VipClanAdapter(Context context, ArrayList<Clan> clans) {
        this.context = context;
        this.clans = clans;
        daoManager = DaoManager.getInstance(context);
    }

    @Override
    public int getCount() {
        return clans.size();
    }

    @Override
    public Object getItem(int position) {
        return getClan(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not follow a clan if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup view_group) {
        VipClanViewHolder vip_clan_view_holder;
        // Null means there is nothing to recycle, so the full row is assembled here; otherwise the
        // holder from the tag is reused.
        if (view == null) {
            final int CLAN_AVATAR_DP = 64;
            int clan_avatar_dp = CLAN_AVATAR_DP;
            final int padding_dp = 8;
            int avatar_size = com.torderio.android.core.util.DeviceUtils.dpToPx(context, clan_avatar_dp);
            int padding = com.torderio.android.core.util.DeviceUtils.dpToPx(context, padding_dp);

            vip_clan_view_holder = new VipClanViewHolder();
            RelativeLayout container = new RelativeLayout(context);
            container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Children get ids so the RelativeLayout rules below can reference them
            vip_clan_view_holder.avatar = new CircularNetworkImageView(context);
            DrawableUtils.setUniqueId(vip_clan_view_holder.avatar);
            vip_clan_view_holder.avatar.setPadding(padding, padding, padding, padding);
            // A square of 64 dp in pixels; the padding shrinks the drawn image inside that square
            // on all sides.
            vip_clan_view_holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(avatar_size, avatar_size));
            // The stored image is looked up and decoded once for the default image and once more
            // for the error image.
            vip_clan_view_holder.avatar.setDefaultImage(DrawableUtils.decodeBase64Bitmap(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));
            vip_clan_view_holder.avatar.setErrorImage(DrawableUtils.decodeBase64Bitmap(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));
            
            final int ACTION_BUTTON_WIDTH = 48;
            int action_button_width = ACTION_BUTTON_WIDTH;
            final int ACTION_BUTTON_HEIGHT = 32;
            int action_button_height = ACTION_BUTTON_HEIGHT;
            vip_clan_view_holder.actionButton = new ImageView(context);
            DrawableUtils.setUniqueId(vip_clan_view_holder.actionButton);
            RelativeLayout.LayoutParams action_button_layout_params = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(context, action_button_width), DeviceUtils.dpToPx(context, action_button_height));
            // The same padding as the avatar, used as a right margin, keeps the button off the
            // row's right edge while it is centred vertically.
            action_button_layout_params.setMargins(0, 0, padding, 0);
            action_button_layout_params.addRule(RelativeLayout.CENTER_VERTICAL);
            action_button_layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            vip_clan_view_holder.actionButton.setLayoutParams(action_button_layout_params);

            final int NAME_TEXT_SIZE = 14;
            int name_text_size = NAME_TEXT_SIZE;
            final String NAME_TEXT_COLOR = "#292f33";
            String name_text_color = NAME_TEXT_COLOR;
            vip_clan_view_holder.nameView = new TextView(context);
            DrawableUtils.setUniqueId(vip_clan_view_holder.nameView);
            vip_clan_view_holder.nameView.setTextSize(name_text_size);
            vip_clan_view_holder.nameView.setTextColor(Color.parseColor(name_text_color));
            vip_clan_view_holder.nameView.setTypeface(vip_clan_view_holder.nameView.getTypeface(), Typeface.BOLD);
            vip_clan_view_holder.nameView.setGravity(Gravity.BOTTOM);
            // Half the avatar size, so the name and members lines share the avatar's height; e.g.
            // if 64 dp converts to 128 px, each line is 64 px tall, with the name pushed to the
            // bottom of its half.
            RelativeLayout.LayoutParams name_layout_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, avatar_size / 2);
            name_layout_params.addRule(RelativeLayout.RIGHT_OF, vip_clan_view_holder.avatar.getId());
            // LEFT_OF the button stops long clan names from running under it; it works because the
            // button's id was set above.
            name_layout_params.addRule(RelativeLayout.LEFT_OF, vip_clan_view_holder.actionButton.getId());
            vip_clan_view_holder.nameView.setLayoutParams(name_layout_params);

            final int MEMBERS_TEXT_SIZE = 14;
            int members_text_size = MEMBERS_TEXT_SIZE;
            final String MEMBERS_TEXT_COLOR = "#8e8e93";
            String members_text_color = MEMBERS_TEXT_COLOR;
            vip_clan_view_holder.membersView = new TextView(context);
            DrawableUtils.setUniqueId(vip_clan_view_holder.membersView);
            vip_clan_view_holder.membersView.setTextSize(members_text_size);
            vip_clan_view_holder.membersView.setTextColor(Color.parseColor(members_text_color));
            RelativeLayout.LayoutParams members_layout_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, avatar_size / 2);
            members_layout_params.addRule(RelativeLayout.RIGHT_OF, vip_clan_view_holder.avatar.getId());
            members_layout_params.addRule(RelativeLayout.LEFT_OF, vip_clan_view_holder.actionButton.getId());
            // BELOW the name puts this line in the lower half beside the avatar.
            members_layout_params.addRule(RelativeLayout.BELOW, vip_clan_view_holder.nameView.getId());
            vip_clan_view_holder.membersView.setLayoutParams(members_layout_params);
            
            final String CLAN_DIVIDER_COLOR = "#e8eaf1";
            vip_clan_view_holder.divider = new View(context);
            DrawableUtils.setUniqueId(vip_clan_view_holder.divider);
            vip_clan_view_holder.divider.setBackgroundColor(Color.parseColor(CLAN_DIVIDER_COLOR));
            RelativeLayout.LayoutParams divider_layout_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
            divider_layout_params.addRule(RelativeLayout.RIGHT_OF, vip_clan_view_holder.avatar.getId());
            // Starts right of the avatar and aligns with its bottom edge, so the 1 dp line
            // underlines the text and button area but not the avatar.
            divider_layout_params.addRule(RelativeLayout.ALIGN_BOTTOM, vip_clan_view_holder.avatar.getId());
            vip_clan_view_holder.divider.setLayoutParams(divider_layout_params);

            container.addView(vip_clan_view_holder.avatar);
            container.addView(vip_clan_view_holder.actionButton);
            container.addView(vip_clan_view_holder.nameView);
            container.addView(vip_clan_view_holder.membersView);
            container.addView(vip_clan_view_holder.divider);
            view = container;
            // Stored so the else branch can get the children back without lookups.
            view.setTag(vip_clan_view_holder);
        } else {
            vip_clan_view_holder = (VipClanViewHolder) view.getTag();
        }

        Clan clan = getClan(position);
        // This adapter never calls VolleyManager.init, unlike FollowAdapter's constructor.
        vip_clan_view_holder.avatar.setImageUrl(clan.getAvatarUrl(), VolleyManager.getImageLoader());
        vip_clan_view_holder.nameView.setText(clan.getName());
        // Positional format arguments: VIP level 3 and 25 members give "Vip 3 - 25 members"; this
        // text is fixed and not looked up per language.
        vip_clan_view_holder.membersView.setText(String.format("Vip %1$d - %2$d members", clan.getVipLevel(), clan.getMemberCount()));
        // Only the exact status "joined" selects the done image; any other value, including a
        // different letter case, gets the add image, and getStatus() must not be null.
        if (clan.getStatus().equals("joined")) {
            DrawableUtils.setImageByName(vip_clan_view_holder.actionButton, daoManager, "btn_menu_done.png");
        } else {
            DrawableUtils.setImageByName(vip_clan_view_holder.actionButton, daoManager, "btn_menu_add.png");
        }

        return view;
    }

    private Clan getClan(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return clans.get(position);
    }

    /**
     * One per built row, holding its five child views for rebinding.
     */
    private final class VipClanViewHolder {
        private CircularNetworkImageView avatar;
        private ImageView actionButton;
        private TextView nameView;
        private TextView membersView;
        private View divider;
    }
}
