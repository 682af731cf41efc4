// Stands in for support-v4 ViewPager (minified names) over r7's android.support.v4.view.ViewPager.
package com.ralbetec.support.v4.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;

public class ViewPager extends android.support.v4.view.ViewPager {
	public ViewPager(Context context) { super(context); }

	public void a(PagerAdapter adapter) { setAdapter(adapter); }
	/** Unknown no-argument call made before the adapter is set. */
	public void c() { }
}
