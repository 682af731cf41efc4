/*
 * Shows a list of languages, each row a flag image loaded over the network beside the language
 * name, built in code and reused through a holder kept in the row's tag. The adapter keeps the
 * caller's list without copying it, and each getView call sets both the flag URL and the name, so
 * reused rows show only the current language.
 */
package com.torderio.android.home.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torderio.android.chat.model.Language;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.util.DeviceUtils;

import java.util.ArrayList;

public final class LanguageAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Language> languages;

    public LanguageAdapter(Context context, ArrayList<Language> languages) {
        this.context = context;
        this.languages = languages;
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not stay with a language if the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LanguageViewHolder language_view_holder;
        // Built only when there is no view to reuse; a LinearLayout places children in the order
        // they are added, so the flag comes first and no view ids are needed.
        if (view == null) {
            final int FLAG_SIZE_DP = 46;
            int flag_size_dp = FLAG_SIZE_DP;
            int flag_size = DeviceUtils.dpToPx(context, flag_size_dp);

            language_view_holder = new LanguageViewHolder();
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            language_view_holder.flagView = new NetworkImageView(context);
            language_view_holder.flagView.setLayoutParams(new LinearLayout.LayoutParams(flag_size, flag_size));

            final int NAME_TEXT_SIZE = 14;
            int name_text_size = NAME_TEXT_SIZE;
            final String NAME_TEXT_COLOR = "#8e8e93";
            String name_text_color = NAME_TEXT_COLOR;
            language_view_holder.nameView = new TextView(context);
            language_view_holder.nameView.setTextColor(Color.parseColor(name_text_color));
            language_view_holder.nameView.setTextSize(name_text_size);
            language_view_holder.nameView.setGravity(Gravity.CENTER);
            // Filling the parent makes the name take the width left after the flag, and centre
            // gravity places the text in the middle of that space.
            language_view_holder.nameView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            container.addView(language_view_holder.flagView);
            container.addView(language_view_holder.nameView);
            view = container;
            view.setTag(language_view_holder);
        } else {
            language_view_holder = (LanguageViewHolder) view.getTag();
        }

        Language language = languages.get(position);
        // The image loader comes from VolleyManager, which this adapter never initializes itself;
        // FollowAdapter's constructor does call VolleyManager.init.
        language_view_holder.flagView.setImageUrl(language.getFlag(), VolleyManager.getImageLoader());
        language_view_holder.nameView.setText(language.getName());

        return view;
    }

    private final class LanguageViewHolder {
        private NetworkImageView flagView;
        private TextView nameView;
    }
}
