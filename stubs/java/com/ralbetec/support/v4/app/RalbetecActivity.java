// Stands in for support-v4 FragmentActivity (minified names): a platform Activity whose d() is its fragment manager.
package com.ralbetec.support.v4.app;

@SuppressWarnings("deprecation")
public class RalbetecActivity extends android.app.Activity {
	public l d() { return new l(getFragmentManager()); }
}
