// Stands in for support-v4 FragmentStatePagerAdapter (minified): pages as in n.
package com.ralbetec.support.v4.app;

public class o extends n {
	public o(FragmentManager manager) { super(manager); }
}
