// Stands in for support-v4 FragmentManager under its second minified name.
package com.ralbetec.support.v4.app;

public class l extends FragmentManager {
	l(android.app.FragmentManager m) { super(m); }
}
