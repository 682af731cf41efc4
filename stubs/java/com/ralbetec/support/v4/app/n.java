// Stands in for support-v4 FragmentPagerAdapter (minified names): pages are platform fragments added to the pager's container.
package com.ralbetec.support.v4.app;

import android.view.View;
import android.view.ViewGroup;

import com.ralbetec.support.v4.view.s;

@SuppressWarnings("deprecation")
public class n extends s {
	private final android.app.FragmentManager manager;
	private android.app.FragmentTransaction current;

	public n(FragmentManager manager) { this.manager = manager.m; }

	public Fragment getItem(int position) { return a(position); }
	public Fragment a(int position) { return getItem(position); }

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (current == null) current = manager.beginTransaction();
		String tag = "android:switcher:" + container.getId() + ":" + position;
		android.app.Fragment fragment = manager.findFragmentByTag(tag);
		if (fragment != null) {
			current.attach(fragment);
		} else {
			fragment = getItem(position);
			current.add(container.getId(), fragment, tag);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (current == null) current = manager.beginTransaction();
		current.detach((android.app.Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (current != null) {
			current.commitAllowingStateLoss();
			current = null;
			manager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) { return ((android.app.Fragment) object).getView() == view; }
}
