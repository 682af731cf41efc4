/*
 * Feeds a list view with one row per user profile, building each row in code rather than from a
 * layout resource. getView creates a RelativeLayout row with avatar, name, subtitle, action icon
 * and divider when no row is given to recycle. It keeps those child views in a holder stored as
 * the row's tag, and on recycled rows only rebinds data. The DaoManager and AppPreferences
 * instances and the language are fetched once in the constructor, while the signed-in user id is
 * read again on each bind.
 */
package com.torderio.android.chat.adapter;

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
     * Held by reference, not copied; every count and lookup reads this list directly, so its size
     * bounds the positions getView may receive.
     */
    private ArrayList<UserProfile> users;

    private DaoManager daoManager;

    private AppPreferences userSession;

    /**
     * Read once at construction, so a language change made afterwards does not reach the strings
     * this adapter looks up.
     */
    private String language;

    public FollowAdapter(Context c, ArrayList<UserProfile> users) {
        this.context = c;
        this.users = users;
        this.daoManager = DaoManager.getInstance(this.context);
        this.userSession = AppPreferences.getInstance().init(c);
        this.language = this.userSession.getLang();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    private UserProfile getItemAt(int index) {
        return users.get(index);
    }

    /**
     * The position serves as the id, so an id names a row slot rather than a particular user and
     * shifts when the list is reordered.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FollowViewHolder mHolder;
        // A null view means no row is available for recycling, so the whole row tree is built
        // here; calls with a recycled row skip straight to the binding below.
        if (view == null) {
            int imageSize = DeviceUtils.dpToPx(context, 64);
            int margin = DeviceUtils.dpToPx(context, 8);
            mHolder = new FollowViewHolder();

            RelativeLayout rl = new RelativeLayout(this.context);
            // A row placed directly in an AbsListView takes that list's own LayoutParams type.
            rl.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

            // User avatar.
            mHolder.avatarView = new CircularNetworkImageView(context);
            // Each child gets its id before any rule refers to it, because the RIGHT_OF, LEFT_OF,
            // BELOW and ALIGN_BOTTOM rules below find their anchors through getId().
            DrawableUtils.setUniqueId(mHolder.avatarView);
            mHolder.avatarView.setPadding(margin, margin, margin, margin);
            mHolder.avatarView.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
            // The same stored image is the placeholder while the avatar loads and the fallback
            // when loading fails; it is decoded separately for each of the two calls on every
            // built row.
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

            // User name.
            mHolder.nameView = new TextView(context);
            DrawableUtils.setUniqueId(mHolder.nameView);
            mHolder.nameView.setTextSize(14);
            mHolder.nameView.setTextColor(Color.parseColor("#292f33"));
            mHolder.nameView.setTypeface(mHolder.nameView.getTypeface(), Typeface.BOLD);
            mHolder.nameView.setGravity(Gravity.BOTTOM);
            // Name and subtitle each take half the avatar's height, so the two stacked lines
            // together match the 64dp avatar, with the name pushed to the bottom of its half.
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imageSize / 2);
            lp3.addRule(RelativeLayout.RIGHT_OF, mHolder.avatarView.getId()); // Avatar right
            lp3.addRule(RelativeLayout.LEFT_OF, mHolder.actionIcon.getId()); // Action left
            mHolder.nameView.setLayoutParams(lp3);

            // User subtitle.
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
            // The divider starts at the avatar's right edge and sits on its bottom line, so it
            // runs under the text and icon but not under the avatar.
            lp5.addRule(RelativeLayout.RIGHT_OF, mHolder.avatarView.getId());
            lp5.addRule(RelativeLayout.ALIGN_BOTTOM, mHolder.avatarView.getId());
            mHolder.dividerView.setLayoutParams(lp5);

            rl.addView(mHolder.avatarView);
            rl.addView(mHolder.actionIcon);
            rl.addView(mHolder.nameView);
            rl.addView(mHolder.subtitleView);
            rl.addView(mHolder.dividerView);

            view = rl;
            // The holder rides on the row's tag so the recycled branch gets the child views back
            // without building or searching for them.
            view.setTag(mHolder);
        } else {
            mHolder = (FollowViewHolder) view.getTag();
        }

        UserProfile item = getItemAt(i);
        mHolder.avatarView.loadImage(item.getAvatarUrl(), VolleyManager.getImageLoader());
        mHolder.nameView.setText(item.getName());
        // The signed-in user's own row shows the localized "me" string; any other user shows, for
        // example, "42 " followed by the localized followers word.
        if (item.getUserId().equals(userSession.getUserId())) {
            mHolder.subtitleView.setText(this.daoManager.getStringByKey("me", this.language));
        } else {
            mHolder.subtitleView.setText(item.getFollowerCount() + " " + this.daoManager.getStringByKey("followers", this.language));
        }
        // The follow button appears only when the relation status is null or empty and the row is
        // not the signed-in user; its image then depends on whether that user is already followed.
        if (TextUtils.isEmpty(item.getRelationStatus()) && !item.getUserId().equals(this.userSession.getUserId())) {
            mHolder.actionIcon.setVisibility(View.VISIBLE);
            if (item.isFollowed())
                DrawableUtils.setImageByName(mHolder.actionIcon, daoManager, "btn_followed.png");
            else
                DrawableUtils.setImageByName(mHolder.actionIcon, daoManager, "btn_follow.png");
        } else {
            // INVISIBLE keeps the icon's slot, so name and subtitle stay the same width in every
            // row, and because both branches set visibility a recycled row never carries over a
            // stale button.
            mHolder.actionIcon.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Holds references to one row's child views between getView calls; one instance is created for
     * each built row.
     */
    private final class FollowViewHolder {

        private CircularNetworkImageView avatarView;

        private TextView nameView;

        private TextView subtitleView;

        private ImageView actionIcon;

        private View dividerView;
    }
}
