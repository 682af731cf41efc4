/*
 * Checks the tab strip of the sign-in pager on the home screen, with no companion package
 * installed. It borrows SignInTest's setup to start the SDK and its helpers to open the home
 * activity and to find the strip and the pager among the dialog's views. It then counts the tabs,
 * reads their titles and taps the second tab.
 */
package com.torderio.android.home;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.view.PagerSlidingTabStrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in pager's tab strip: one tab per page title, and a tap on a tab shows its page. */
@RunWith(RobolectricTestRunner.class)
public class LoginPagerTabsTest {

    @Test
    public void oneTabPerPageTitleAndATabTapSelectsItsPage() throws Exception {
        // This class has no @Before of its own, so SignInTest's setup is called by hand; it starts
        // the backend, loads the strings and leaves the session signed out in English.
        new SignInTest().startSdk();
        TordeRioActivity activity = SignInTest.openHome();
        LoginPagerDialog dialog = (LoginPagerDialog) activity.getFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
        // The strip's first child is the container that holds one view per tab, so its child count
        // is the tab count.
        ViewGroup tabs = (ViewGroup) SignInTest.find(dialog.getView(), PagerSlidingTabStrip.class).getChildAt(0);
        ViewPager pager = SignInTest.find(dialog.getView(), ViewPager.class);

        assertEquals(2, tabs.getChildCount());
        assertEquals("Login", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Register", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        // A tap on tab 1 must move the pager to page index 1; tab views and pages are matched by
        // position.
        assertEquals(1, pager.getCurrentItem());
    }
}
