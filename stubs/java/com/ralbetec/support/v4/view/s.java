// Stands in for support-v4 PagerAdapter (minified names) over r7's android.support.v4.view.PagerAdapter.
package com.ralbetec.support.v4.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/** Each method is a pair: a subclass overrides the minified or the real name. */
public abstract class s extends PagerAdapter {
	public int getCount() { return d(); }
	public int d() { return getCount(); }
	public boolean isViewFromObject(View view, Object object) { return a(view, object); }
	public boolean a(View view, Object object) { return isViewFromObject(view, object); }
	public Object instantiateItem(ViewGroup container, int position) { return a(container, position); }
	public Object a(ViewGroup container, int position) { return super.instantiateItem(container, position); }
	public void destroyItem(ViewGroup container, int position, Object object) { a(container, position, object); }
	public void a(ViewGroup container, int position, Object object) { super.destroyItem(container, position, object); }
	public CharSequence getPageTitle(int position) { return b(position); }
	public CharSequence b(int position) { return super.getPageTitle(position); }
	/** getItemPosition without its parameter. */
	public int getItemPosition(Object object) { return e(); }
	public int e() { return POSITION_UNCHANGED; }
	/** Unknown no-argument member that StickerPanel overrides; nothing calls it. */
	public int f() { return 0; }
}
