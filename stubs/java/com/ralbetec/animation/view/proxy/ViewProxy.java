// Stands in for NineOldAndroids AnimatorProxy (repackaged).
package com.ralbetec.animation.view.proxy;

import android.view.View;

import com.nineoldandroids.view.animation.AnimatorProxy;

public final class ViewProxy {
	public static final boolean NEEDS_PROXY = AnimatorProxy.NEEDS_PROXY;

	public static AnimatorProxy wrap(View view) { return AnimatorProxy.wrap(view); }
}
