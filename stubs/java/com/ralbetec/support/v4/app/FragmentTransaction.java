// Stands in for support-v4 FragmentTransaction (minified names): wraps the platform android.app.FragmentTransaction.
package com.ralbetec.support.v4.app;

@SuppressWarnings("deprecation")
public class FragmentTransaction {
	final android.app.FragmentTransaction t;

	FragmentTransaction(android.app.FragmentTransaction t) { this.t = t; }

	public FragmentTransaction a(Fragment fragment) { t.remove(fragment); return this; }
	public FragmentTransaction b(Fragment fragment) { t.hide(fragment); return this; }
	public FragmentTransaction a(String name) { return addToBackStack(name); }
	public FragmentTransaction addToBackStack(String name) { t.addToBackStack(name); return this; }
	public int h() { return t.commit(); }
}
