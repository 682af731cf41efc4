/*
 * Supplies a two-page pager with a login page at index 0 and a register page for every other
 * index, each page titled with a fixed English string.
 */
package com.torderio.android.home.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.torderio.android.home.LoginTabFragment;
import com.torderio.android.home.RegisterTabFragment;

public final class AuthPagerAdapter extends FragmentPagerAdapter {

    private static final String LOGIN_TITLE = "Login";
    private static final String REGISTER_TITLE = "Register";

    public AuthPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        // Builds a new fragment on each call; FragmentPagerAdapter only asks for one when it has
        // none cached for that position.
        return (i == 0 ? LoginTabFragment.newInstance() : RegisterTabFragment.newInstance());
    }

    @Override
    public int getCount() {
        // Must stay 2, because getItem() and getPageTitle() only test for index 0 and any other
        // index gives the register page.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (position == 0 ? LOGIN_TITLE : REGISTER_TITLE);
    }
}
