/*
 * Turns a list of user profiles into list rows built entirely in code, each with a round avatar, a
 * bold name, a follower line and a follow button. The constructor fetches the shared DaoManager
 * and preferences, reads the language code once and initializes VolleyManager, so localized
 * strings and the image loader are ready before getView runs. getView builds a row's views only
 * when the list offers no view to reuse, keeps them in a FollowViewHolder stored as the view's
 * tag, then fills them from the profile at that position. Every bound value and the button's
 * visibility are set on each call, so a reused row shows nothing from its previous user.
 */
package com.torderio.android.home.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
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
import com.torderio.android.core.model.UserProfile;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.view.CircularNetworkImageView;

import java.util.ArrayList;

public final class FollowAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied, so the caller's later edits to this list are what getCount
     * and getView see.
     */
    private ArrayList<UserProfile> users;
    private DaoManager daoManager;
    private AppPreferences sessionManager;
    /**
     * Read once in the constructor; a language change made later is not picked up by this adapter.
     */
    private String languageCode;

    public FollowAdapter(Context context, ArrayList<UserProfile> users) {
        this.context = context;
        this.users = users;
        daoManager = DaoManager.getInstance(context);
        sessionManager = AppPreferences.getInstance().init(context);
        languageCode = sessionManager.getLang();
        // Initialized here because getView asks VolleyManager for its image loader for every
        // avatar.
        VolleyManager.init(context);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when users are added or removed and do not identify a
        // user.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup view_group) {
        FollowViewHolder follow_view_holder;
        // A null view means the list has nothing to recycle, so the whole row is built; otherwise
        // the holder saved in the tag gives its children without lookups.
        if (view == null) {
            final int CLAN_AVATAR_DP = 64;
            int clan_avatar_dp = CLAN_AVATAR_DP;
            final int padding_dp = 8;
            int avatar_size = com.torderio.android.core.util.DeviceUtils.dpToPx(context, clan_avatar_dp);
            int padding = com.torderio.android.core.util.DeviceUtils.dpToPx(context, padding_dp);

            follow_view_holder = new FollowViewHolder();
            RelativeLayout container = new RelativeLayout(context);
            container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Children get ids so the RelativeLayout rules below can reference them
            follow_view_holder.avatar = new CircularNetworkImageView(context);
            DrawableUtils.setUniqueId(follow_view_holder.avatar);
            follow_view_holder.avatar.setPadding(padding, padding, padding, padding);
            // The avatar is a square of 64 dp converted to pixels, and its height is what the two
            // text lines below split in half.
            follow_view_holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(avatar_size, avatar_size));
            // The stored image is looked up and decoded once for the default image and again for
            // the error image.
            follow_view_holder.avatar.setDefaultImage(DrawableUtils.decodeBase64Bitmap(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));
            follow_view_holder.avatar.setErrorImage(DrawableUtils.decodeBase64Bitmap(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));
            
            final int ACTION_BUTTON_WIDTH = 48;
            int action_button_width = ACTION_BUTTON_WIDTH;
            final int ACTION_BUTTON_HEIGHT = 32;
            int action_button_height = ACTION_BUTTON_HEIGHT;
            follow_view_holder.followButton = new ImageView(context);
            DrawableUtils.setUniqueId(follow_view_holder.followButton);
            RelativeLayout.LayoutParams action_button_layout_params = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(context, action_button_width), DeviceUtils.dpToPx(context, action_button_height));
            // A right margin equal to the avatar padding keeps the button off the row's right
            // edge, while the button is centred vertically in the row.
            action_button_layout_params.setMargins(0, 0, padding, 0);
            action_button_layout_params.addRule(RelativeLayout.CENTER_VERTICAL);
            action_button_layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            follow_view_holder.followButton.setLayoutParams(action_button_layout_params);

            final int NAME_TEXT_SIZE = 14;
            int name_text_size = NAME_TEXT_SIZE;
            final String NAME_TEXT_COLOR = "#292f33";
            String name_text_color = NAME_TEXT_COLOR;
            follow_view_holder.nameView = new TextView(context);
            DrawableUtils.setUniqueId(follow_view_holder.nameView);
            follow_view_holder.nameView.setTextSize(name_text_size);
            follow_view_holder.nameView.setTextColor(Color.parseColor(name_text_color));
            follow_view_holder.nameView.setTypeface(follow_view_holder.nameView.getTypeface(), Typeface.BOLD);
            follow_view_holder.nameView.setGravity(Gravity.BOTTOM);
            // Height is half the avatar size, so the name and follower lines together match the
            // avatar; e.g. if 64 dp becomes 128 px, each line is 64 px, and bottom gravity keeps
            // the name against the line below it.
            RelativeLayout.LayoutParams name_layout_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, avatar_size / 2);
            name_layout_params.addRule(RelativeLayout.RIGHT_OF, follow_view_holder.avatar.getId());
            // LEFT_OF the button stops long names from running under it; this works because the
            // button's id was already set above.
            name_layout_params.addRule(RelativeLayout.LEFT_OF, follow_view_holder.followButton.getId());
            follow_view_holder.nameView.setLayoutParams(name_layout_params);

            final int FOLLOW_TEXT_SIZE = 14;
            int follow_text_size = FOLLOW_TEXT_SIZE;
            final String FOLLOW_TEXT_COLOR = "#8e8e93";
            String follow_text_color = FOLLOW_TEXT_COLOR;
            follow_view_holder.followersView = new TextView(context);
            DrawableUtils.setUniqueId(follow_view_holder.followersView);
            follow_view_holder.followersView.setTextSize(follow_text_size);
            follow_view_holder.followersView.setTextColor(Color.parseColor(follow_text_color));
            RelativeLayout.LayoutParams follow_layout_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, avatar_size / 2);
            follow_layout_params.addRule(RelativeLayout.RIGHT_OF, follow_view_holder.avatar.getId());
            follow_layout_params.addRule(RelativeLayout.LEFT_OF, follow_view_holder.followButton.getId());
            // BELOW the name places this line in the avatar's lower half.
            follow_layout_params.addRule(RelativeLayout.BELOW, follow_view_holder.nameView.getId());
            follow_view_holder.followersView.setLayoutParams(follow_layout_params);
            
            final String CLAN_DIVIDER_COLOR = "#e8eaf1";
            follow_view_holder.divider = new View(context);
            DrawableUtils.setUniqueId(follow_view_holder.divider);
            follow_view_holder.divider.setBackgroundColor(Color.parseColor(CLAN_DIVIDER_COLOR));
            RelativeLayout.LayoutParams divider_layout_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
            divider_layout_params.addRule(RelativeLayout.RIGHT_OF, follow_view_holder.avatar.getId());
            // Starts at the avatar's right edge and lines up with its bottom, so the 1 dp line
            // runs under the text and button but not under the avatar.
            divider_layout_params.addRule(RelativeLayout.ALIGN_BOTTOM, follow_view_holder.avatar.getId());
            follow_view_holder.divider.setLayoutParams(divider_layout_params);

            // Children are added after all rules are set; RelativeLayout resolves id references
            // when it measures, so the add order does not change placement.
            container.addView(follow_view_holder.avatar);
            container.addView(follow_view_holder.followButton);
            container.addView(follow_view_holder.nameView);
            container.addView(follow_view_holder.followersView);
            container.addView(follow_view_holder.divider);
            view = container;
            // The holder saved as the tag is what the reuse branch below reads back.
            view.setTag(follow_view_holder);
        } else {
            follow_view_holder = (FollowViewHolder) view.getTag();
        }

        UserProfile user = getUser(position);
        follow_view_holder.avatar.setImageUrl(user.getAvatarUrl(), VolleyManager.getImageLoader());
        follow_view_holder.nameView.setText(user.getName());

        // The signed-in user's own row shows the localized "me" text instead of a follower count;
        // getUserId() must not be null here, since equals is called on it.
        if (user.getUserId().equals(sessionManager.getUserId())) {
            follow_view_holder.followersView.setText(daoManager.getStringByKey("me", languageCode));
        } else {
            // e.g. a count of 12 gives "12 " followed by the text stored under the "followers" key
            // for the current language.
            follow_view_holder.followersView.setText(user.getFollowerCount() + " " + daoManager.getStringByKey("followers", languageCode));
        }

        // The follow button is only shown for other users that can be followed
        if (TextUtils.isEmpty(user.getFollowRestriction()) && !user.getUserId().equals(sessionManager.getUserId())) {
            follow_view_holder.followButton.setVisibility(View.VISIBLE);
            // Chosen on every bind, so a reused row switches image when its new user's follow
            // state differs from the last one.
            if (user.isFollowed()) {
                DrawableUtils.setImageByName(follow_view_holder.followButton, daoManager, "btn_followed.png");
            } else {
                DrawableUtils.setImageByName(follow_view_holder.followButton, daoManager, "btn_follow.png");
            }
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the text area has the same
            // width in every row; setting it here also hides a button left visible by a recycled
            // row.
            follow_view_holder.followButton.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private UserProfile getUser(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return users.get(position);
    }

    /**
     * Caches one built row's child views so that binding a reused row needs no view lookups; one
     * holder per row, stored as the row view's tag.
     */
    private final class FollowViewHolder {
        private CircularNetworkImageView avatar;
        private ImageView followButton;
        private TextView nameView;
        private TextView followersView;
        private View divider;
    }
}
