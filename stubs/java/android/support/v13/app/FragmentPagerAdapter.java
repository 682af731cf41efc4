// Stands in for support-v13 FragmentPagerAdapter over the platform android.app fragments: pages are added to the pager's container.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("deprecation")
public abstract class FragmentPagerAdapter extends PagerAdapter {
	private final FragmentManager manager;
	private FragmentTransaction current;

	public FragmentPagerAdapter(FragmentManager manager) { this.manager = manager; }

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (current == null) current = manager.beginTransaction();
		// The tag holds the position, whereas the support class uses getItemId(position), which
		// subclasses may override; this class has no getItemId, so pages are told apart by
		// position only.
		String tag = "android:switcher:" + container.getId() + ":" + position;
		Fragment fragment = manager.findFragmentByTag(tag);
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
		current.detach((Fragment) object);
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
	public boolean isViewFromObject(View view, Object object) { return ((Fragment) object).getView() == view; }
}
