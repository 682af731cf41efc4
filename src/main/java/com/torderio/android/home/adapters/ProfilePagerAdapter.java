/*
 * Feeds a two-page pager with a player list at index 0 and a clan list at any other index, using
 * titles looked up in the current language at construction.
 */
package com.torderio.android.home.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.home.ClanListFragment;
import com.torderio.android.home.PlayerListFragment;

public final class ProfilePagerAdapter extends FragmentPagerAdapter {

    private String[] titles;

    public ProfilePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        DaoManager daoManager = DaoManager.getInstance(context);
        String languageCode = AppPreferences.getInstance().init(context).getLang();
        // Title order must match getItem: index 0 is players and index 1 is clans; getCount uses
        // this array's length, so its two entries set the page count.
        titles = new String[]{
            daoManager.getStringByKey("players", languageCode), daoManager.getStringByKey("clans", languageCode)
        };
    }

    @Override
    public Fragment getItem(int i) {
        return (i == 0 ? PlayerListFragment.newInstance() : ClanListFragment.newInstance());
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
