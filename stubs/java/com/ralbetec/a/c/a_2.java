// Stands in for NineOldAndroids ViewHelper (minified): a(view, alpha) is setAlpha.
package com.ralbetec.a.c;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public final class a_2 {
	public static void a(View view, float alpha) { ViewHelper.setAlpha(view, alpha); }
}
