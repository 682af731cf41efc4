/*
 * Feeds a fragment pager with two fixed pages: the players page at position 0 and the clan list at
 * every other position, with localised titles. getCount returns the title array's length, so
 * titles and getItem must stay in step.
 */
package com.torderio.android.chat.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import com.torderio.android.chat.ChatPlayersFragment;
import com.torderio.android.chat.ClanListFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.AppPreferences;

public final class ChatPagerAdapter extends FragmentPagerAdapter {

	private String[] titles;

	public ChatPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		DaoManager daoManager = DaoManager.getInstance(context);
		String locale = AppPreferences.getInstance().init(context).getLang();

		// Titles are localised once at construction. Their order must match getItem(int): index 0 is
		// players and index 1 is clans.
		this.titles = new String[] { daoManager.getStringByKey("players", locale),
				daoManager.getStringByKey("clans", locale) };
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 yields the clan list; with two titles, only 1 reaches it.
		if (position == 0) {
			return ChatPlayersFragment.newInstance();
		}

		return ClanListFragment.newInstance();
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions come from the pager and stay below getCount, so they index titles directly.
		return titles[position];
	}
}
