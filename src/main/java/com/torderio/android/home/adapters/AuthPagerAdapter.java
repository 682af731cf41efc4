package com.torderio.android.home.adapters;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.l;
import com.ralbetec.support.v4.app.n;
import com.torderio.android.home.LoginFragment2;
import com.torderio.android.home.RegisterFragment2;

public final class AuthPagerAdapter extends n {

    /**
     * Tab titles are fixed English strings, not localized.
     */
    private static final String LOGIN_TITLE = "Login";
    private static final String REGISTER_TITLE = "Register";

    public AuthPagerAdapter(l fm) {
        super(fm);
    }

    @Override
    public Fragment a(int i) {
        return (i == 0 ? LoginFragment2.newInstance() : RegisterFragment2.newInstance());
    }

    @Override
    public int d() {
        // Must stay 2, because a() and b() only test for index 0 and any other index gives the
        // register page.
        return 2;
    }

    @Override
    public CharSequence b(int position) {
        return (position == 0 ? LOGIN_TITLE : REGISTER_TITLE);
    }
}
