package com.torderio.android.chat.adapter;

import android.content.Context;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.o;
import com.torderio.android.chat.ChatPlayersFragment;
import com.torderio.android.chat.ClanListFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.AppPreferences;

public final class ChatPagerAdapter extends o {

	private String[] titles;

	public ChatPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		DaoManager daoManager = DaoManager.getInstance(context);
		String locale = AppPreferences.getInstance().init(context).getLang();

		// Titles are localised once at construction. Their order must match a(int): index 0 is
		// players and index 1 is clans.
		this.titles = new String[] { daoManager.getStringByKey("players", locale),
				daoManager.getStringByKey("clans", locale) };
	}

	@Override
	public Fragment a(int position) {
		// Every position other than 0 gets a clan list.
		if (position == 0) {
			return ChatPlayersFragment.newInstance();
		}

		return ClanListFragment.newInstance();
	}

	@Override
	public int d() {
		return titles.length;
	}

	@Override
	public CharSequence b(int position) {
		return titles[position];
	}
}
