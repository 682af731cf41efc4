// Stands in for support-v4 FragmentManager (minified names): wraps the platform android.app.FragmentManager.
package com.ralbetec.support.v4.app;

@SuppressWarnings("deprecation")
public class FragmentManager {
	final android.app.FragmentManager m;

	FragmentManager(android.app.FragmentManager m) { this.m = m; }

	public FragmentTransaction a() { return beginTransaction(); }
	public FragmentTransaction beginTransaction() { return new FragmentTransaction(m.beginTransaction()); }
	public Fragment a(String tag) { return findFragmentByTag(tag); }
	public Fragment findFragmentByTag(String tag) { return (Fragment) m.findFragmentByTag(tag); }
}
