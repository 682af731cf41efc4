/*
 * Supplies a two-page pager: index 0 is the online photo grid, and every other index gives the
 * local photo grid with its own title. getItem and getPageTitle must keep the same index mapping.
 */
package com.torderio.android.media.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.torderio.android.media.OnlinePhotoFragment;
import com.torderio.android.media.PhotoGridFragment;

/* Pager adapter for the online and local photo tabs */
public final class PhotoPagerAdapter extends FragmentPagerAdapter
{
    private static final String ONLINE_TITLE = "ONLINE PHOTOS";
    private static final String LOCAL_TITLE = "LOCAL PHOTOS";

    public PhotoPagerAdapter(FragmentManager fragmentManager)
    {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int index)
    {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the page, so each
        // page is normally created once.
        if (index == 0)
        {
            return OnlinePhotoFragment.newInstance();
        }
        else
        {
            return PhotoGridFragment.newInstance();
        }
    }

    @Override
    public int getCount()
    {
        // Fixed at two pages, so getItem and getPageTitle only ever receive 0 or 1.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int index)
    {
        if (index == 0) {
            return ONLINE_TITLE;
        }
        return LOCAL_TITLE;
    }
}
